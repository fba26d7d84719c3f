/*
 * Collects a feedback message, an optional email and a feedback type, and posts them to the
 * server's feedback endpoint. A click on the submit button shows a non-cancelable progress dialog
 * and then calls submitFeedback. submitFeedback appends OS, app version, stored camera network and
 * model values, and phone maker and model to the message, then posts the JSON in the form field
 * "data". The server's resultCode decides between a success toast that finishes the activity, a
 * silent dismiss and a failure toast. The type row opens a single-choice dialog that sets the type
 * code sent with the next submission.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FeedbackActivity extends Activity implements View.OnClickListener {
    private ImageButton backButton;

    private ImageButton submitButton;

    private TextView titleView;

    private EditText emailEdit;

    private EditText messageEdit;

    private RelativeLayout feedbackTypeLayout;

    private ProgressDialog progressDialog;

    private TextView feedbackTypeView;

    /**
     * Type code sent to the server: 1 for the first dialog option, 2 for the second. The default 1
     * matches the preselected index 0.
     */
    private int feedbackType = 1;

    /**
     * Index checked when the type dialog opens, so the dialog reopens on the last choice.
     */
    private int selectedTypeIndex = 0;

    private AlertDialog typeDialog;

    /**
     * Only a non-empty message is sent. Otherwise the dialog is dismissed and R.string.no_thing is
     * shown.
     */
    private void submitFeedback(String email, String message, int type) {
        if (message != null && message.length() > 0) {
            String ssid = PreferencesUtils.getValue(this,
                    "CONFIG_SID", "");
            String bssid = PreferencesUtils.getValue(this,
                    "CONFIG_BSID", "");
            String modelName = PreferencesUtils.getValue(this,
                    "CONFIG_MODELNAME", "");
            String model = android.os.Build.MODEL; // 手机型号
            String factory = android.os.Build.MANUFACTURER;// 手机厂商
            String versionName = GlobalApp.getVersionName(this);
            String sysVersion = "" + android.os.Build.VERSION.SDK_INT;
            // The appended info uses labelled, semicolon-separated fields. For example "app
            // freezes" becomes "app freezes; os 30; appVersion …; ssid …; mac …; modelname …;
            // factory …; photoInfo …". Stored values that are missing appear as empty strings.
            message = message + "; os " + sysVersion + "; appVersion "
                    + versionName + "; ssid " + ssid + "; mac " + bssid
                    + "; modelname " + modelName + "; factory " + factory
                    + "; photoInfo " + model;
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("http://api.camserver.example/");
            urlBuilder.append("feedback.php");
            RequestParams mRequestParams = new RequestParams(
                    urlBuilder.toString());
            try {
                // sessionId in the body is always the empty string, and the email is sent as
                // typed, without validation.
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("sessionId", "");
                jsonObj.put("type", type);
                jsonObj.put("email", email);
                jsonObj.put("message", message);
                // The request is posted only when GlobalApp holds a non-null sessionId. Otherwise
                // the else branch shows a failure toast without any network call.
                if (GlobalApp.getInstance().sessionId != null) {
                    // 添加jsonObject参数的方式
                    mRequestParams.addBodyParameter("data", jsonObj.toString());
                    // Asynchronous: the progress dialog stays up until one of the callbacks below
                    // dismisses it.
                    x.http().post(mRequestParams,
                            new Callback.CommonCallback<String>() {
                                public void onCancelled(Callback.CancelledException arg0) {
                                }

                                public void onError(Throwable ex,
                                                    boolean isOnCallback) {
                                    // HTTP and other errors are handled the same way, by
                                    // dismissing the dialog and showing a failure toast.
                                    if (ex instanceof HttpException) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        HttpException httpEx = (HttpException) ex;
                                        int code = httpEx.getCode();
                                        String msg = httpEx
                                                .getMessage();
                                        String result = httpEx
                                                .getResult();
                                        Toast.makeText(FeedbackActivity.this,
                                                R.string.submit_fail, Toast.LENGTH_LONG)
                                                .show();
                                    } else {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        Toast.makeText(FeedbackActivity.this,
                                                R.string.submit_fail, Toast.LENGTH_LONG)
                                                .show();
                                        System.out.println("dddddddd");
                                    }
                                }

                                public void onFinished() {
                                }

                                public void onSuccess(String result) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(
                                                result);
                                        String resultCode = jsonObject
                                                .getString("resultCode");
                                        // resultCode is compared as a string. "200" shows success
                                        // and closes the screen, "10006" only dismisses the dialog
                                        // without a message, any other code shows a failure toast,
                                        // and an unparsable reply is caught below with the same
                                        // failure toast.
                                        if (resultCode.equals("200")) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            Toast.makeText(FeedbackActivity.this,
                                                    R.string.submit_success, Toast.LENGTH_LONG)
                                                    .show();
                                            finish();
                                        } else if (resultCode.equals("10006")) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                        } else {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            Toast.makeText(FeedbackActivity.this,
                                                    R.string.submit_fail, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        Toast.makeText(FeedbackActivity.this,
                                                R.string.submit_fail, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            });
            } else {
                    // Without a session, the dialog shown by onClick is dismissed here along with
                    // the failure toast.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(this, R.string.submit_fail, Toast.LENGTH_LONG).show();
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, R.string.no_thing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The submit and back buttons share this listener with the type row, and the view id chooses
     * the action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_left_quan:
                finish();
                break;
            case R.id.eidt_all_add_devices:
                // The email is trimmed but the message is not, so only a zero-length message
                // counts as empty in submitFeedback.
                String email = emailEdit.getText().toString().trim();
                String message = messageEdit.getText().toString();
                // editable对象顺其自然。ok。他的toString方法就是实际的内容

                progressDialog = new ProgressDialog(this);
                // A new dialog is created for each submit click. Because it is non-cancelable, it
                // stays until submitFeedback or its callbacks dismiss it.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.submit_now));
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The type code passed is whatever the type dialog last set, 1 by default.
                submitFeedback(email, message, feedbackType);
                break;
            case R.id.feedback_type:
                showSingleAlertDialog(v);
                break;
        }
    }

    /**
     * Binds the header, inputs and type row. The submit button is shown with a check icon, and the
     * back, submit and type views all route to onClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedbackactivity);
        backButton = (ImageButton) findViewById(R.id.img_left_quan);
        backButton.setVisibility(View.VISIBLE);
        emailEdit = (EditText) findViewById(R.id.bg_edit_email);
        messageEdit = (EditText) findViewById(R.id.feedback_et);
        feedbackTypeView = (TextView) findViewById(R.id.fb_text);
        titleView = (TextView) findViewById(R.id.activity_title);
        titleView.setText(R.string.retroaction);
        feedbackTypeLayout = (RelativeLayout) findViewById(R.id.feedback_type);
        submitButton = (ImageButton) findViewById(R.id.eidt_all_add_devices);
        submitButton.setImageResource(R.drawable.ic_check_circle_white_36dp);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        feedbackTypeLayout.setOnClickListener(this);
    }

    /**
     * The item order fixes the codes: index 0 maps to type 1 and any other index to type 2.
     */
    public void showSingleAlertDialog(View v) {
        final String[] items = {
                getResources().getString(R.string.feedback_dialog_something),
                getResources().getString(R.string.feedback_dialog_no_connect),};
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
        singleChoiceDialog.setTitle(getResources().getString(
                R.string.feedback_dialog_type));
        // A tap on an item applies the choice at once and closes the dialog, so there is no OK
        // button.
        singleChoiceDialog.setSingleChoiceItems(items, selectedTypeIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // typeDialog is assigned below before show, so it is set by the time any
                        // item can be tapped.
                        selectedTypeIndex = which;
                        if (which == 0) {
                            feedbackTypeView.setText(getResources().getString(
                                    R.string.feedback_dialog_something));
                            feedbackType = 1;
                        } else {
                            feedbackTypeView.setText(getResources().getString(
                                    R.string.feedback_dialog_no_connect));
                            feedbackType = 2;
                        }
                        typeDialog.dismiss();
                    }
                });
        typeDialog = singleChoiceDialog.create();
        typeDialog.show();
    }
}
