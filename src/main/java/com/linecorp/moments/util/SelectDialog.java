/*
 * Shows a light-themed list dialog of the strings passed to setButtons, with centered stacked
 * items and a cancel button. The setters only store fields that onCreateDialog reads later, so
 * they must be called before the dialog is shown. Tapping an item calls the OK listener with the
 * item's index and then dismisses the dialog. The cancel button and an ordinary cancel both go to
 * the optional cancel listener.
 */
package com.linecorp.moments.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.linecorp.moments.R;

public class SelectDialog extends DialogFragment {

    private String[] fButtons;
    private OnClickListener fClickListener;
    private OnCancelListener fCancelListener;

    public void setButtons(String[] buttons) {
        fButtons = buttons;
    }

    public void setOkListener(OnClickListener clickListener) {
        fClickListener = clickListener;
    }

    public void setCancelListener(OnCancelListener cancelListener) {
        fCancelListener = cancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Colors are resolved from UIHelper's context, while the builder itself uses the hosting
        // activity.
        Context context = UIHelper.CONTEXT;
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.titleColor(ContextCompat.getColor(context, R.color.black_02));
        dialogBuilder.contentColor(ContextCompat.getColor(context, R.color.black50));
        dialogBuilder.negativeColor(ContextCompat.getColor(context, R.color.black40));
        dialogBuilder.positiveColor(ContextCompat.getColor(context, R.color.blue_05));
        dialogBuilder.theme(Theme.LIGHT);
        dialogBuilder.forceStacking(true);
        dialogBuilder.btnStackedGravity(GravityEnum.CENTER);
        dialogBuilder.items(fButtons);
        dialogBuilder.itemsGravity(GravityEnum.CENTER);
        dialogBuilder.negativeText(R.string.com_cancel);
        dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                if (fCancelListener != null) {
                    fCancelListener.onCancel(dialog);
                }
                super.onNegative(dialog);
            }
        });
        dialogBuilder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                // position is the index into the array given to setButtons, e.g. 1 for the second
                // string. Unlike the cancel listener, this one is called without a null check, so
                // setOkListener is required before any item is tapped.
                fClickListener.onClick(dialog, position);
                dialog.dismiss();
            }
        });
        return dialogBuilder.build();
    }

    /**
     * Handles cancellations that don't go through the negative button, such as a back press.
     */
    @Override public void onCancel(DialogInterface dialog) {
        if (fCancelListener != null) {
            fCancelListener.onCancel(dialog);
        }
        super.onCancel(dialog);
    }
}
