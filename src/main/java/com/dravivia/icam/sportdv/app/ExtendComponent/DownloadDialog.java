/*
 * Builds a themed dialog that holds only a title text, set from the caller's string, and a confirm
 * button. The button only dismisses the dialog, so no result reaches the caller.
 */
package com.dravivia.icam.sportdv.app.ExtendComponent;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.R;

/**
 * Shows the text it is given (NoPreviewActivity's JSBACkPARAMS) with a confirm button that dismisses it.
 */
public class DownloadDialog extends Dialog {

    public DownloadDialog(Context context, String text) {
        super(context, R.style.amba_download_dialog);
        // Inflated with no parent, so the root's layout params are dropped and the dialog window
        // sizes the content.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_info_pop, null);
        setContentView(view);
        ((TextView) view.findViewById(R.id.amba_weishi_info_title)).setText(text);
        view.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
