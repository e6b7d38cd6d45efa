/*
 * Shows a two-button confirmation dialog built with MaterialDialog and reports the user's choice
 * to an optional ConfirmListener. Callers set the title, message, button labels and listener
 * through the setters before the fragment creates its dialog, because onCreateDialog reads the
 * fields only at that moment. The positive button calls onConfirm. The negative button and a
 * cancel of the dialog both call onCancel.
 */
package com.linecorp.moments.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.linecorp.moments.R;

import jp.naver.common.android.notice.commons.StringUtils;

public class CommonConfirmDialog extends DialogFragment {

	private String fTitle;
	private String fMessage;
	private String fOkText;
	private String fCancelText;
    private ConfirmListener fConfirmListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		// Colors are resolved through UIHelper.CONTEXT, while the builder itself is created on the
		// hosting activity.
		Context context = UIHelper.CONTEXT;

		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.theme(Theme.LIGHT);
		builder.titleColor(ContextCompat.getColor(context, R.color.black_02));
		builder.contentColor(ContextCompat.getColor(context, R.color.black50));
		builder.negativeColor(ContextCompat.getColor(context, R.color.black40));
        builder.positiveColor(ContextCompat.getColor(context, R.color.blue_05));

		// A null or blank title or message is left out of the dialog instead of being shown empty.
		if (StringUtils.isNotBlank(fTitle)) {
			builder.title(fTitle);
		}

		if (StringUtils.isNotBlank(fMessage)) {
	        builder.content(fMessage);
		}

        // Blank labels fall back to the shared OK and Cancel strings, so the dialog always has
        // both buttons.
        builder.positiveText(StringUtils.isNotBlank(fOkText) ? fOkText : getResources().getString(R.string.com_ok));
        builder.negativeText(StringUtils.isNotBlank(fCancelText) ? fCancelText : getResources().getString(R.string.com_cancel));
		builder.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				if (fConfirmListener != null) {
					fConfirmListener.onConfirm();
				}
                dialog.dismiss();
			}
		});

		builder.onNegative(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				if (fConfirmListener != null) {
					fConfirmListener.onCancel();
				}
                dialog.dismiss();
			}
		});

		return builder.build();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (fConfirmListener != null) {
			fConfirmListener.onCancel();
		}
		super.onCancel(dialog);
	}

	public void setTitle(String title) {
		fTitle = title;
	}

	public void setMessage(String message) {
		fMessage = message;
	}

	public void setOkText(String okText) {
		fOkText = okText;
	}

	public void setCancelText(String cancelText) {
		fCancelText = cancelText;
	}

	public void setConfirmListener(ConfirmListener confirmListener) {
		fConfirmListener = confirmListener;
	}
}
