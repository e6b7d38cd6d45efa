/*
 * Bottom sheet that lists string resources in a RecyclerView and reports which row was tapped. On
 * create it dims the window behind, inflates its layout through BaseDialog, builds the list, wires
 * the cancel button and slides the list wrapper up from 150dp below over 300 ms. Tapping a row
 * dismisses the dialog, then passes the row position to the listener. The cancel button acts like
 * the back key.
 */
package com.linecorp.moments.ui.common;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.ui.common.adapter.SimpleViewHolder;
import com.linecorp.moments.util.UIHelper;

public class CommonSlideDialog extends BaseDialog {

    private int LAYOUT = R.layout.common_slide_dialog;
    /**
     * Holds string resource IDs, not text; each one is resolved when its row is bound.
     */
    private int[] fItemText;
    private RecyclerView fRv;
    private View fCancel;
    private CommonSlideDialogListener fListener;

    public CommonSlideDialog(Context context, int... itemText) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.fItemText = itemText;
    }

    /**
     * Appends in order, so {a, b} plus {c} gives {a, b, c}. When nothing is stored yet, the given
     * varargs array becomes the list as it is.
     */
    public void addItem(int... itemText) {
        if(fItemText != null && fItemText.length > 0) {
            int[] tmp = new int[fItemText.length + itemText.length];
            System.arraycopy(fItemText, 0, tmp, 0, fItemText.length);
            System.arraycopy(itemText, 0, tmp, fItemText.length, itemText.length);

            fItemText = tmp;
        } else {
            fItemText = itemText;
        }
    }

    public void setDialogListener(CommonSlideDialogListener listener) {
        fListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window attributes. The dim amount comes from the alpha
        // of the black60 color, so an alpha of 153 would give 0.6.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        int color = ContextCompat.getColor(getContext(), R.color.black60);
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = Color.alpha(color) / 255f;
        getWindow().setAttributes(lpWindow);

        // Must come before the findViewById calls. It also stores the root view that BaseDialog
        // needs for the tap-outside check and the toast view.
        setContentView(LAYOUT);
        setView();
        addEvent();

        View rvWrapView = findViewById(R.id.rv_wrap);
        // Slides the list wrapper from 150dp below its resting place up to 0.
        ObjectAnimator transitionY = ObjectAnimator.ofFloat(rvWrapView, "translationY", UIHelper.dp2px(150f), 0f);
        transitionY.setInterpolator(new AccelerateDecelerateInterpolator());
        transitionY.setDuration(300);
        transitionY.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void setView() {
        fCancel = findViewById(R.id.btn_cancel);
        // The list is set up only if items exist when the dialog is created; otherwise no adapter
        // is attached.
        if(fItemText != null && fItemText.length > 0) {
            fRv = (RecyclerView) findViewById(R.id.rv);
            fRv.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            fRv.setLayoutManager(layoutManager);
            fRv.setAdapter(new RecyclerView.Adapter<SimpleViewHolder>() {
                @Override
                public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_slide_dialog_cell, parent, false);
                    return new SimpleViewHolder(v);
                }

                @Override
                public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
                    View view = holder.itemView;
                    TextView textView = (TextView) view.findViewById(R.id.item_cell);
                    // The row position indexes straight into the resource ID array.
                    textView.setText(getContext().getString(fItemText[position]));

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismisses before reporting, so the listener runs after onDismiss. A
                            // listener must already be set when a row is tapped.
                            dismiss();

                            fListener.onClick(position);
                        }
                    });
                }

                @Override
                public int getItemCount() {
                    return fItemText.length;
                }
            });
        }
    }

    private void addEvent() {
        fCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the dialog's back-key handling instead of calling dismiss directly.
                onBackPressed();
            }
        });
    }

    /**
     * Gets the zero-based index of the tapped row in the order the items were added.
     */
    public interface CommonSlideDialogListener {
        void onClick(int position);
    }
}
