/*
 * Guidance screen drawn under a transparent status bar on API 21 and later. Its start button tries
 * to launch another installed app by package name and finishes either way; the close button just
 * finishes.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.amba.base.BaseActivity;

public class ShareToWeiShiGuidanceActivity extends BaseActivity {
    Button startButton;
    ImageButton closeButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_to_wei_shi_guidance);
        // The layout flags and transparent status bar need API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        startButton = findViewById(R.id.start_wei_shi_btn);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Returns null when no launchable package of that name is installed. Any
                    // exception from launching is caught and reported with a toast.
                    Intent startWeiShiIntent = getPackageManager().getLaunchIntentForPackage("com.tencent.weishi");
                    startActivity(startWeiShiIntent);
                } catch (Exception e) {
                    Toast.makeText(ShareToWeiShiGuidanceActivity.this, R.string.ws_guide_no_ins, Toast.LENGTH_LONG).show();
                }
                // Runs whether or not the launch succeeded.
                finish();
            }
        });
        closeButton = findViewById(R.id.img_left_quan);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
