/*
 * Builds a dialog whose title and confirm listener can be set before or after it is shown.
 * setTitleText keeps the text in a field, and onCreate applies it once the views exist, so a title
 * set early still appears. On confirm, the listener receives the dialog and can read
 * getSerialBoxText before deciding. With no listener set, the button simply dismisses.
 */
package com.britedor.learningmaterial.Component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.britedor.learningmaterial.R;

/**
 * A dialog with a title, a serial-number box and a confirm button. Type 1 shows the serial box.
 * The confirm button hands the dialog to the listener, which decides whether to dismiss it.
 */
public class jDialog extends Dialog {

    public interface OnDialogClickListener {
        void onClick(jDialog dialog);
    }

    private final int mType;
    private String mTitleText;
    private OnDialogClickListener mConfirmClickListener;
    private TextView mTitleView;
    private EditText mSerialBox;

    public jDialog(Context context, int type) {
        super(context);
        mType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.j_dialog);
        mTitleView = findViewById(R.id.j_dialog_title);
        mSerialBox = findViewById(R.id.j_dialog_serial_box);
        // Any type other than 1 hides the box and removes its space, leaving only the title and
        // the button.
        mSerialBox.setVisibility(mType == 1 ? View.VISIBLE : View.GONE);
        setTitleText(mTitleText);
        findViewById(R.id.j_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfirmClickListener != null) {
                    mConfirmClickListener.onClick(jDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    public jDialog setTitleText(String text) {
        mTitleText = text;
        // Before onCreate the view is still null, so the text waits in mTitleText.
        if (mTitleView != null) {
            mTitleView.setText(text);
        }
        return this;
    }

    public jDialog setConfirmClickListener(OnDialogClickListener listener) {
        mConfirmClickListener = listener;
        return this;
    }

    /**
     * The trimmed text of the serial box, "" before the dialog is shown.
     */
    public String getSerialBoxText() {
        return mSerialBox == null ? "" : mSerialBox.getText().toString().trim();
    }
}
