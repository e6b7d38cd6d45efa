/*
 * Shows a looping intro video with sound and a start button. The button saves "show.intro" as
 * false in shared preferences and opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP. Playback is
 * turned on in onCreate and onResume and off in onPause, so the video plays only while the screen
 * is in the foreground.
 */
package com.linecorp.moments.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvivan.avf.AVFMediaPlayer;
import com.linecorp.moments.R;
import com.linecorp.moments.ui.common.VideoActivity;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;

public class IntroActivity extends VideoActivity {

    private AVFMediaPlayer fPlayer;
    private View fStartButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen view is tracked once per creation, not on each resume.
        AnalyticsTrackers.getInstance().trackScreenView(R.string.screen_service_guide);
        setContentView(R.layout.activity_intro);
        fPlayer = (AVFMediaPlayer) findViewById(R.id.player);
        fPlayer.setLoop(true);
        fPlayer.setPlayAudio(true);
        fPlayer.setDatasource(UIHelper.INTRO_VIDEO);
        fPlayer.setPlayWhenReady(true);
        fStartButton = findViewById(R.id.start);
        fStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.setSharedPreference("show.intro", false);
                startMainActivity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        fPlayer.setPlayWhenReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fPlayer.setPlayWhenReady(false);
    }

    public void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a MainActivity already in the task and removes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
