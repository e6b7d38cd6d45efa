/*
 * Shows a dialog over a blurred background where the user picks one of six report reasons, with
 * the first preselected. Each reason row holds a switcher tagged with its index. A touch on any
 * row marks only that row's switcher as selected, and accept reports the selected index to the
 * listener before dismissing. The background bitmap comes from setBackImage, which must be called
 * before the dialog is first shown, or from a blurred built-in drawable.
 */
package com.linecorp.moments.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.util.UIHelper;

public class ReportDialog extends BaseDialog {
	private int						LAYOUT = R.layout.report_dialog;
	private ImageView		 		fBackgroundImage;
	private Bitmap					fBitmap;
	/**
	 * The order here fixes the index passed to onClickReport, from 0 for the first string to 5 for
	 * the last.
	 */
	private int[]					fReportReason = {
										R.string.rpt_reason1,
										R.string.rpt_reason2,
										R.string.rpt_reason3,
										R.string.rpt_reason4,
										R.string.rpt_reason5,
										R.string.rpt_reason6
									};

	private ReportDialogListener fListener;
	
	public interface ReportDialogListener {
		void onClickReport(int position);
	}
	
	public ReportDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public void addEventListener(ReportDialogListener listener) {
		fListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		int color = ContextCompat.getColor(getContext(), R.color.black50);
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0;
		getWindow().setAttributes(lpWindow);
		
		getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
		
		setContentView(LAYOUT);

		setView();
		addEvent();
	}
	
	private void setView() {
		fBackgroundImage = (ImageView)findViewById(R.id.back_image);
		if (fBitmap != null) {
			fBackgroundImage.setImageBitmap(fBitmap);
		} else {
			// Without a supplied bitmap, the default drawable is blurred with factor 0.1 and
			// radius 20.
			fBackgroundImage.setImageBitmap(UIHelper.blur(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.main_feed_bg_dim), 0.1f, 20));
		}
		
        final ViewGroup cellContainer = (ViewGroup)findViewById(R.id.cell_container);
		
        for (int i = 0; i < fReportReason.length; i++) {
	        View v = LayoutInflater.from(getContext()).inflate(R.layout.report_dialog_cell, null);
	        TextView textView = (TextView)v.findViewById(R.id.text);
	        textView.setText(getContext().getResources().getString(fReportReason[i]));
	        ImageSwitcher sw = (ImageSwitcher)v.findViewById(R.id.switcher_by_opt);
	        final int index = i;
	        // Each switcher is tagged with its reason index so it can be found later
	        sw.setTag(i);
	        v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					for (int j = 0; j < fReportReason.length; j++) {
						View sw = cellContainer.findViewWithTag(j);
						sw.setSelected(index == j);
					}
					// Returning false lets the row's normal touch handling continue after the
					// selection changes.
					return false;
				}
			});
	        cellContainer.addView(v);
	        if (i == 0) {
	        	sw.setSelected(true);
	        }
        }
        
        final View wrap = findViewById(R.id.wrap);
        wrap.getViewTreeObserver().addOnGlobalLayoutListener
        (new ViewTreeObserver.OnGlobalLayoutListener(){
        	@SuppressWarnings("deprecation")
			@Override
        	public void onGlobalLayout(){
        		final DisplayMetrics displaymetrics = new DisplayMetrics();
        		getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        		
            	int width = displaymetrics.widthPixels;
            	int height = displaymetrics.heightPixels;
            	int pw = fBitmap == null ? fBackgroundImage.getDrawable().getIntrinsicWidth() : fBitmap.getWidth();
            	
        		Matrix matrix = new Matrix();
        		// The image is scaled to the screen width and shifted up so that its lower part
        		// sits behind the wrap view. For example, a 1080-pixel screen and a 540-pixel
        		// image give a scale of 2, and a height of 1920 with a wrap of 800 shifts it up by
        		// 1120.
        		matrix.postScale((float)width / pw, (float) width / pw);
        		matrix.postTranslate(0, -(height - wrap.getHeight()));
        		fBackgroundImage.setImageMatrix(matrix);
        	}
        });
	}
	
	private void addEvent() {
		findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup cellContainer = (ViewGroup)findViewById(R.id.cell_container);
				for (int i = 0; i < fReportReason.length; i++) {
					View sw = cellContainer.findViewWithTag(i);
					// Since the touch handler keeps exactly one switcher selected, this reports a
					// single index, or 0 if the user never touched a row.
					if (sw.isSelected()) {
						fListener.onClickReport(i);
					}
				}
				dismiss();
			}
		});
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setBackImage(Bitmap bitmap) {
		fBitmap = bitmap;
	}
}
