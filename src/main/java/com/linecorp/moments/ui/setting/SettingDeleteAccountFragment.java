/*
 * Account-deletion screen. It shows a notice that names the linked account providers, and a
 * checkbox that enables the delete button. Tapping delete while the box is checked opens a
 * confirmation dialog. Confirming shows a progress layer and calls the delete-account API. On
 * success it clears the stored account info and shared preferences, then starts MainActivity as a
 * fresh task. On error it hides the progress layer and shows the error as a toast.
 */
package com.linecorp.moments.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.ConfirmListener;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;

import java.util.Set;

public class SettingDeleteAccountFragment extends BaseNestedFragment {

    private View fBack;
    private CheckBox fCheck;
    private Button fDelete;
    private TextView fMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.setting_delete_account, container, false);
        fBack = ((ActionBar) v.findViewById(R.id.action_bar)).getLeftImage();
        fCheck = (CheckBox) v.findViewById(R.id.check);
        fDelete = (Button) v.findViewById(R.id.delete_account);
        fMessage = (TextView) v.findViewById(R.id.delete_notice_message);
        // The notice text is built once, when the view is created, from the related accounts known
        // at that moment.
        fMessage.setText(getNoticeMessage());

        addEvent();
        return v;
    }

    private String getNoticeMessage() {

        // acc_del_msg is used as a format string only when related accounts exist; otherwise it is
        // returned as is.
        String message = getResources().getString(R.string.acc_del_msg);
        Set<AccountHelper.AccountProvider> relatedAccounts = AccountHelper.getRelatedAccounts();
        // A null or empty set skips formatting, so the raw resource text is shown.
        if (relatedAccounts != null && relatedAccounts.size() > 0) {

            // Each provider name is appended followed by ", ", giving a trailing separator that is
            // removed after the loop.
            String account = "";
            for (AccountHelper.AccountProvider relatedAccount : relatedAccounts) {

                switch (relatedAccount) {
                    case Facebook:
                        account += "Timeline";
                        break;
                    case Line:
                        account += getResources().getString(R.string.acc_lint);
                        break;
                }
                account += ", ";
            }
            // The last two characters, the trailing ", ", are dropped. For two providers A and B,
            // "A, B, " becomes "A, B". The set is non-empty here, so the string has at least two
            // characters and the substring cannot fail.
            message = String.format(message, account.substring(0, account.length() - 2));
        }
        return message;
    }

    protected void addEvent() {
        fBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The checkbox controls both the delete button's enabled state and its text colour:
        // checked gives the delete colour and enables the button, unchecked gives black20 and
        // disables it.
        fCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    fDelete.setTextColor(ContextCompat.getColor(getContext(), R.color.setting_btn_text_delete));
                    fDelete.setEnabled(true);
                } else {
                    fDelete.setTextColor(ContextCompat.getColor(getContext(), R.color.black20));
                    fDelete.setEnabled(false);
                }
            }
        });

        fDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_set_deleteaccount_tap_delete);
                // The checkbox state is checked again at tap time, so the dialog opens only when
                // the box is ticked.
                if (fCheck.isChecked()) {
                    // The dialog shows the acc_del_real message with an acc_del label, and
                    // deletion runs only from onConfirm.
                    UIHelper.confirm(getActivity(), null, getResources().getString(R.string.acc_del_real),
                            getResources().getString(R.string.acc_del), null,
                            new ConfirmListener() {
                                public void onConfirm() {
                                    AnalyticsTrackers.getInstance().trackEvent(R.array.event_set_deleteaccount_tap_delete_confirm);
                                    showProgressLayer();
                                    // Captured before the asynchronous call, because the success
                                    // handler starts MainActivity from this application context.
                                    // Starting an activity from a non-Activity context requires
                                    // FLAG_ACTIVITY_NEW_TASK, which is set below.
                                    final Context appContext = getActivity().getApplicationContext();
                                    ApiHelper.deleteAccount(getActivity(),
                                            new ApiListener<ApiResponse>() {
                                                @Override
                                                public void onSuccess(ApiResponse result) {
                                                    // The progress layer is removed before the local
                                                    // state is cleared and the activity is restarted.
                                                    hideProgressLayer();

                                                    // 회원탈퇴 하면 초기화 (Account, Preference)
                                                    AccountHelper.resetAccountInfo();
                                                    // Clearing shared preferences also resets settings
                                                    // such as video quality and auto-play to their
                                                    // defaults.
                                                    PreferenceHelper.clearSharedPreference();
                                                    Intent intent = new Intent();
                                                    intent.setClass(appContext, MainActivity.class);
                                                    // CLEAR_TASK combined with NEW_TASK clears the
                                                    // existing activities in the task, so pressing back
                                                    // cannot return to the deleted account's settings.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    appContext.startActivity(intent);
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    // On failure the progress layer is removed, the error
                                                    // message is shown, and the screen stays open.
                                                    hideProgressLayer();
                                                    // The screen stays open, so the user can confirm
                                                    // again and retry.
                                                    UIHelper.toast(e);
                                                }
                                            });
                                }
                            });
                }
            }
        });
    }


}
