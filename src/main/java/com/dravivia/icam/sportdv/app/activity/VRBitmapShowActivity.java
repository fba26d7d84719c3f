/*
 * Shows one image file, named by the download_video_play_path extra, in a GLView and lets the user
 * switch its projection through a single-choice dialog. onCreate decodes the file to a Bitmap,
 * hands it to the GLView and starts in sphere mode. That mode is index 2, which matches the
 * starting selectedModel, so the dialog first opens with that item checked. Each choice records
 * its index, swaps the mode button icon, calls the matching GLView show method and closes the
 * dialog.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.sytalia.GL.GLView;

import com.dravivia.icam.sportdv.app.R;

public class VRBitmapShowActivity extends Activity implements View.OnClickListener {

    private GLView glView;
    private ImageView backButton;
    private ImageView modelButton;
    private String filePath = "";
    private AlertDialog modelDialog;
    private String[] modelNames = new String[] {
            "全景视图",
            "环形",
            "环形外",
            "球体",
            "球体外",
            "小行星",
            "VR眼镜",
    };
    /**
     * Dialog index of the current mode; it is reused as the checked item the next time the dialog
     * opens.
     */
    private int selectedModel = 2;


    public void setupViews() {
        glView = (GLView) findViewById(R.id.surface);
        backButton = (ImageView) findViewById(R.id.vr_back);
        backButton.setOnClickListener(this);
        modelButton = (ImageView) findViewById(R.id.change_model);
        modelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vr_back:
                finish();
                break;
            case R.id.change_model:
                showPhotoModelsDialog(view);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = getIntent().getStringExtra("download_video_play_path");
        // BitmapFactory returns null when the file is missing or cannot be decoded; the result is
        // passed on to the GLView as is.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        setContentView(R.layout.vr_bitmap_show_layout);
        // setupViews must follow setContentView because it looks up views in that layout.
        setupViews();
        glView.setBitmapDataSource(bitmap);
        glView.showSphere720();

    }

    public void showPhotoModelsDialog(View view) {
        // The order of these labels fixes the indices handled in the switch below, each index
        // calling its own GLView show method.
        final String[] models = new String[] {
                getResources().getString(R.string.modele_360_showplan),
                getResources().getString(R.string.modele_360_showring),
                getResources().getString(R.string.modele_360_showsphere720),
                getResources().getString(R.string.modele_360_showringouter),
                getResources().getString(R.string.modele_360_showsphere720outer),
                getResources().getString(R.string.modele_360_showplanet),
                getResources().getString(R.string.modele_360_showglass),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(models, selectedModel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int checkedId) {
                selectedModel = checkedId;
                switch (checkedId) {
                    case 0:
                        modelButton.setImageResource(R.drawable.vr_mode_planr);
                        glView.showPlan();
                        break;
                    case 1:
                        modelButton.setImageResource(R.drawable.vr_mode_ring);
                        glView.showRing();
                        break;
                    case 2:
                        modelButton.setImageResource(R.drawable.vr_mode_sphere);
                        glView.showSphere720();
                        break;
                    case 3:
                        modelButton.setImageResource(R.drawable.vr_mode_planr_ringouter);
                        glView.showRingOuter();
                        break;
                    case 4:
                        modelButton.setImageResource(R.drawable.vr_mode_change);
                        glView.showSphere720Outer();
                        break;
                    case 5:
                        modelButton.setImageResource(R.drawable.vr_mode_planet);
                        glView.showPlanet();
                        break;
                    case 6:
                        modelButton.setImageResource(R.drawable.vr_mode_glass);
                        glView.showGlass();
                        break;
                }
                // modelDialog is assigned before the dialog is shown, so it is set by the time a
                // choice is clicked.
                modelDialog.dismiss();
            }
        });
        modelDialog = builder.create();
        modelDialog.show();

    }
}
