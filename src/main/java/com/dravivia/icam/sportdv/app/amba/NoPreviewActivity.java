/*
 * Full-screen, title-less screen kept awake while it shows a DownloadDialog built from the
 * intent's "JSBACkPARAMS" string. The screen finishes when the dialog is dismissed or the back
 * button is tapped.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.dravivia.icam.sportdv.app.ExtendComponent.DownloadDialog;
import com.dravivia.icam.sportdv.app.R;

public class NoPreviewActivity extends Activity {
    Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.no_preview_activity);

        ImageButton back = (ImageButton)findViewById(R.id.history_common_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        intent = getIntent();
        DownloadDialog dialog = new DownloadDialog(this, intent.getStringExtra("JSBACkPARAMS"));
        // Outside touches cannot close the dialog; dismissing it ends the activity through the
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });


    }
}
