/*
 * Shows a two-option setting that controls whether the current user's map is exposed, with a check
 * image marking the active option. onCreateView takes the current user from AccountHelper, binds
 * the views, draws the check marks, and then wires the click listeners. A tap changes the held
 * user at once and redraws, then sends the new value to the server. On success the held user is
 * replaced by the server's copy and stored as current; on failure the previous value is restored
 * and redrawn. The held user, fUser, is shared by the view code and the API callbacks.
 */
package com.linecorp.moments.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.UIHelper;

public class SettingContentMapFragment extends BaseNestedFragment {
    private User fUser;
    private View fBack;
    private View fOn;
    private View fOff;
    private View fOnImage;
    private View fOffImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.setting_contentmap, container, false);
        // fUser must be set here, before updateView runs, because updateView reads it without a
        // null check.
        fUser = AccountHelper
                .getCurrentUser();
        fBack = ((ActionBar) v.findViewById(R.id.action_bar)).getLeftImage();
        fOn = v.findViewById(R.id.contentmap_on);
        fOnImage = v.findViewById(R.id.contentmap_on_checked);
        fOff = v.findViewById(R.id.contentmap_off);
        fOffImage = v.findViewById(R.id.contentmap_off_checked);

        // The check images are bound above, so updateView can run now; afterward exactly one of
        // the two check images is visible.
        updateView();
        addEvent();
        return v;
    }


    private void updateView() {
        if (fUser.isExposeMap()) {
            fOffImage.setVisibility(View.GONE);
            fOnImage.setVisibility(View.VISIBLE);
        } else {
            fOnImage.setVisibility(View.GONE);
            fOffImage.setVisibility(View.VISIBLE);
        }
    }

    protected void addEvent() {
        fBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        fOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_settings_tap_contents_map_public);
                updateExposeMap(true);
            }
        });
        fOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_settings_tap_contents_map_private);
                updateExposeMap(false);
            }
        });
    }

    private void updateExposeMap(boolean state) {

        // Captured as a final local so the error callback can put back the value from before the
        // tap.
        final int orignExposeMap = fUser.getExposeMap();
        // true maps to 1 and false to 0, the same int form used by getExposeMap.
        int newExposeMap = state ? 1 : 0;
        // Tapping the option that is already selected sends no request; for example, with the
        // value at 1, tapping "on" gives 1 == 1 and nothing happens.
        if (orignExposeMap != newExposeMap) {
            fUser.setExposeMap(newExposeMap);
            // The request payload is a fresh User with only the expose-map field set, not the full
            // current user.
            User params = new User();
            params.setExposeMap(newExposeMap);
            // The view is redrawn before the request finishes, so the check moves as soon as the
            // user taps.
            updateView();
            ApiHelper.updateUser(getContext(), params,
                    new ApiListener<MyProfileResponse>() {
                        @Override
                        public void onSuccess(MyProfileResponse result) {
                            MyProfile myProfile = result.getResult();
                            // The server's user replaces the local one and becomes the app-wide
                            // current user; there is no redraw, because the view already shows the
                            // new value.
                            fUser = myProfile.getUserInfo();
                            AccountHelper.setCurrentUser(fUser);
                        }

                        @Override
                        public void onError(Exception e) {
                            UIHelper.toast(e);
                            // Rolls back the change. For example, an original value of 0 becomes 1
                            // on tapping "on" and returns to 0 here, and updateView moves the
                            // check back to "off".
                            fUser.setExposeMap(orignExposeMap);
                            updateView();
                        }
                    });
        }
    }
}
