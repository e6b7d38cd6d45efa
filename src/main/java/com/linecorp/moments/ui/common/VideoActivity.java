package com.linecorp.moments.ui.common;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base of the screens that record or play a clip: the screen stays on while one is shown, and the
 * volume keys set the media volume.
 */
public class VideoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
