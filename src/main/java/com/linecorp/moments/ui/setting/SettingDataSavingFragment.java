/*
 * Manages two independent radio-style choices, video quality (high or low) and auto-play mode
 * (Wi-Fi, always or off), each kept in shared preferences. onCreateView reads each stored value,
 * or its default, and passes it to the matching toggle method. Each toggle method writes the value
 * back to preferences and shows only the check image for that value. Click listeners log an
 * analytics event and call the same toggle methods with a constant, so the stored value and the
 * visible check always change together. Auto-play changes also call
 * PreferenceHelper.updateAutoPlay after saving.
 */
package com.linecorp.moments.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.moments.R;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.Constants;
import com.linecorp.moments.util.PreferenceHelper;

public class SettingDataSavingFragment extends BaseNestedFragment {
    private View fBack;
    private View fHigh;
    private View fLow;
    private View fHighImage;
    private View fLowImage;

    private View fWifi;
    private View fAlways;
    private View fOff;
    private View fWifiImage;
    private View fAlwaysImage;
    private View fOffImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.setting_data_saving, container, false);
        fBack = ((ActionBar) v.findViewById(R.id.action_bar)).getLeftImage();

        fHigh = v.findViewById(R.id.video_high);
        fHighImage = v.findViewById(R.id.video_high_checked);
        fLow = v.findViewById(R.id.video_low);
        fLowImage = v.findViewById(R.id.video_low_checked);
        fWifi = v.findViewById(R.id.play_type_wifi);
        fAlways = v.findViewById(R.id.play_type_always);
        fOff = v.findViewById(R.id.play_type_off);
        fWifiImage = v.findViewById(R.id.play_type_wifi_checked);
        fAlwaysImage = v.findViewById(R.id.play_type_always_checked);
        fOffImage = v.findViewById(R.id.play_type_off_checked);

        // The same toggle methods handle both the first draw and taps, so at start-up the value
        // just read is written back unchanged; if nothing was stored, the default is written.
        toggleCheckedImage(PreferenceHelper.getSharedPreference(Constants.PROPERTY_VIDEO_QUALITY, Constants.VIDEO_QUALITY_DEFAULT));
        togglePlayTypeCheckedImage(PreferenceHelper.getSharedPreference(Constants.PROPERTY_AUTO_PLAY, Constants.AUTO_PLAY_DEFAULT));

        addEvent();
        return v;
    }

    private void togglePlayTypeCheckedImage(int autoPlayType) {

        // The preference is saved before updateAutoPlay is called, so that call runs after the new
        // mode is stored.
        PreferenceHelper.setSharedPreference(Constants.PROPERTY_AUTO_PLAY, autoPlayType);
        PreferenceHelper.updateAutoPlay();

        // All three checks are hidden first so the switch below only has to show one of them.
        fWifiImage.setVisibility(View.GONE);
        fAlwaysImage.setVisibility(View.GONE);
        fOffImage.setVisibility(View.GONE);

        // 0: Wi-Fi only, 1: always, anything else: off
        switch (autoPlayType) {
            case Constants.AUTO_PLAY_WIFI:
                fWifiImage.setVisibility(View.VISIBLE);
                break;
            case Constants.AUTO_PLAY_ALWAYS:
                fAlwaysImage.setVisibility(View.VISIBLE);
                break;
            // AUTO_PLAY_OFF shares its branch with default, so any stored value other than the
            // Wi-Fi or always constants shows the "off" check.
            case Constants.AUTO_PLAY_OFF:
            default:
                fOffImage.setVisibility(View.VISIBLE);
                break;
        }
    }

    // 0: high quality, 1: low quality
    private void toggleCheckedImage(int quality) {
        // The value is persisted before the images change, whether it came from preferences at
        // start-up or from a tap.
        PreferenceHelper.setSharedPreference(Constants.PROPERTY_VIDEO_QUALITY, quality);
        // Only VIDEO_QUALITY_LOW shows the low check; every other value, including the high
        // constant, shows the high check.
        if (quality == Constants.VIDEO_QUALITY_LOW) {
            fHighImage.setVisibility(View.GONE);
            fLowImage.setVisibility(View.VISIBLE);
        } else {
            fLowImage.setVisibility(View.GONE);
            fHighImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each option's listener logs its own analytics event before it changes the setting.
     */
    protected void addEvent() {
        fBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        fLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_settings_tap_saving_data_low);
                toggleCheckedImage(Constants.VIDEO_QUALITY_LOW);
            }
        });
        fHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_settings_tap_saving_data_high);
                toggleCheckedImage(Constants.VIDEO_QUALITY_HIGH);
            }
        });
        fWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_settings_tap_autoplay_wifi);
                togglePlayTypeCheckedImage(Constants.AUTO_PLAY_WIFI);
            }
        });
        fAlways.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_settings_tap_autoplay_always);
                togglePlayTypeCheckedImage(Constants.AUTO_PLAY_ALWAYS);
            }
        });
        fOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_settings_tap_autoplay_off);
                togglePlayTypeCheckedImage(Constants.AUTO_PLAY_OFF);
            }
        });
    }
}
