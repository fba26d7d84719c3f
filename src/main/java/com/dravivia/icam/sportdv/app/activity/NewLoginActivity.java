/*
 * Signs a user in to a camera cloud service and offers password reset, registration and back
 * navigation from one screen. onCreate binds the views, masks the password and, when the stored
 * "CheckBox" preference is true, fills the username from the user record in AppDatabase. onDestroy
 * writes the checkbox state back to that preference for the next launch. A login tap trims and
 * checks both fields, shows a spinner the user cannot cancel, then login() posts the credentials
 * and device identity as JSON. A 200 reply stores the session in GlobalApp, saves the user and the
 * returned devices through AppDatabase, and closes the screen; other replies show a toast and
 * leave it open.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.DeviceInfo;
import com.dravivia.icam.sportdv.app.database.UserInfo2;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Serves as its own click listener: onClick switches on the view id over the five views wired in
 * initViews.
 */
public class NewLoginActivity extends Activity implements View.OnClickListener {
    TextView forgetPasswordView;
    TextView registerView;
    ImageButton backButton;
    ImageView passwordToggle;

    EditText usernameInput;
    EditText passwordInput;
    CheckBox rememberCheckBox;

    UserInfo2 userInfo;
    private ProgressDialog loginProgress;
    private ProgressDialog forgetProgress;

    private RelativeLayout loginButton;
    private TextView titleView;
    /**
     * Set from the trimmed inputs in onClick, and username also in forgetPassword. login() and its
     * callback read them later to build the request and fill UserInfo2 and GlobalApp.
     */
    private String username = "";
    private String password = "";
    /**
     * True while the password field masks its text. It starts true to match the transformation set
     * in initViews and flips on each tap of the eye icon.
     */
    private boolean passwordHidden = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newloginactivity);
        initViews();
    }

    /**
     * 根据的ViewID 进行绑定
     */
    private void initViews() {
        // Used here only to load the remembered user when the checkbox preference is set.
        AppDatabase db =  new AppDatabase();
        titleView = (TextView) findViewById(R.id.activity_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getResources().getString(R.string.login_btn));
        titleView.setTextColor(getResources().getColor(R.color.white));

        backButton = (ImageButton) findViewById(R.id.img_left_quan);
        backButton.setVisibility(View.VISIBLE);
        usernameInput = (EditText) findViewById(R.id.new_login_name);
        passwordInput = (EditText) findViewById(R.id.new_login_password);
        // Sets the default typeface explicitly so the password field keeps the normal font while
        // masked.
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());//设置内容不可见
        registerView = (TextView) findViewById(R.id.new_login_register);
        forgetPasswordView = (TextView) findViewById(R.id.new_login_forget);
        passwordToggle = (ImageView) findViewById(R.id.new_login_password_photo);
        rememberCheckBox = (CheckBox) findViewById(R.id.cb_remember_passsword);
        loginButton = (RelativeLayout) findViewById(R.id.new_login_activity_register); //登录

        passwordToggle.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        registerView.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Reads the flag onDestroy wrote on the last exit and defaults to false, so on first
        // launch the fields stay empty. Only the username is restored; the password field is
        // always left blank.
        if(PreferencesUtils.getValue(this,"CheckBox",false)){
            userInfo = db.getUserInfo();
            usernameInput.setText(userInfo.getUsername());
            rememberCheckBox.setChecked(true);
        }

    }

    /**
     * 进行登录操作
     */
    private void login() {
        // Disabled so a second tap cannot start a parallel request while this one runs; onSuccess
        // and onError both enable it again as their first step.
        loginButton.setEnabled(false);
        StringBuilder sb = new StringBuilder().append("https://camera-cloud.example/").append("login.php");
        RequestParams params = new RequestParams(sb.toString());
        JSONObject loginJson = new JSONObject();
        try {
            loginJson.put("password", password);
            loginJson.put("username", username);
            // Besides the credentials, the body carries the phone name and unique id held in the
            // GlobalApp singleton.
            loginJson.put("mName", GlobalApp.getInstance().phoneName);
            loginJson.put("unique", GlobalApp.getInstance().uniqueId);

        } catch (JSONException e) {
            // If a put fails, whatever was added so far is still sent.
            e.printStackTrace();
        }
        // The server receives the whole object as one JSON string in a single form field named
        // data, not as separate fields.
        params.addBodyParameter("data", String.valueOf(loginJson));
        x.http().post(params, new Callback.CommonCallback<String>() {
            /**
             * 登录结果，成功后保存用户信息和已经绑定的设备
             * @param result
             */
            @Override
            public void onSuccess(String result) {
                loginButton.setEnabled(true);
                try {
                    AppDatabase db = new AppDatabase();
                    UserInfo2 ui = new UserInfo2();

                    JSONObject jsonObject = new JSONObject(result); // json解析 最外层 数据
                    // Any code other than 200 stops here with a toast and leaves the screen open.
                    // 10005 and 10004 both show the user_not message; every other non-200 code
                    // shows dialog_failed.
                    String resultCode = jsonObject.getString("resultCode");
                    if(resultCode.equals("10005")){
                        if(loginProgress != null) {
                            loginProgress.dismiss();
                        }
                        Toast.makeText(NewLoginActivity.this, R.string.user_not,Toast.LENGTH_SHORT).show();
                        return;
                    }else if(resultCode.equals("10004")){
                        if(loginProgress != null) {
                            loginProgress.dismiss();
                        }

                        Toast.makeText(NewLoginActivity.this, R.string.user_not,Toast.LENGTH_SHORT).show();
                        return;
                    }else if(!resultCode.equals("200")){
                        if(loginProgress != null) {
                            loginProgress.dismiss();
                        }
                        Toast.makeText(NewLoginActivity.this, R.string.dialog_failed,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // getString throws JSONException when a key is missing, so a 200 reply without
                    // any of these fields goes to the catch below.
                    String sessionId  = jsonObject.getString("sessionId");         //成功登录后获取服务器分配的sessionId 和 seesionTime
                    String seesionTime = jsonObject.getString("seesionTime");
                    // Kept in the GlobalApp singleton so other screens can read the session id,
                    // login name and icon URL after this activity has finished.
                    GlobalApp.getInstance().sessionId = sessionId;
                    GlobalApp.getInstance().loginName = username;
                    JSONObject userJson = jsonObject.getJSONObject("userInfo"); //userInfo 信息
                    ui.setFullName(userJson.getString("fullName"));//全名
                    ui.setUseEmail(userJson.getString("email"));
                    ui.setAddress(userJson.getString("address"));
                    ui.setPhoneNumber(userJson.getString("phoneNumber"));
                    ui.setPassword(password);
                    ui.setNickname(userJson.getString("nickname"));
                    ui.setType(userJson.getString("type"));               //类型
                    ui.setIconUrl(userJson.getString("iconUrl"));        //图标
                    GlobalApp.getInstance().iconUrl = userJson.getString("iconUrl");
                    ui.setUid(userJson.getString("uid"));                //uid
                    ui.setUsername(username);
                    ui.setPassword(password);
                    // The stored unique value is this fixed literal, not the GlobalApp uniqueId
                    // sent in the request.
                    ui.setUnique("设备唯一值");
                    ui.setSessionID(sessionId);
                    ui.setSeesionTime(seesionTime);
                    // The user record and device ownership are written before the device array is
                    // read. If deviceInfo is missing, the catch shows a failure toast, but these
                    // writes have already happened.
                    db.saveUserInfo(ui);
                    db.updateDeviceOwner(ui);
                    JSONArray jsonArray = jsonObject.getJSONArray("deviceInfo");//获取设备信息
                    if(jsonArray != null && jsonArray.length() > 0){
                        List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
                        // Each entry maps dName to the device name, unique to the SSID and wifiPwd
                        // to the Wi-Fi password, and the device is marked as synced.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject deviceObj = jsonArray.getJSONObject(i);
                            DeviceInfo di = new DeviceInfo ();
                            di.setDeviceName(deviceObj.getString("dName"));
                            di.setDeviceSSID(deviceObj.getString("unique"));
                            di.setDevicePWD(deviceObj.getString("wifiPwd"));
                            di.setSEC(8);
                            di.setHasSYNC(DeviceInfo.HASSYNCTRUE);
                            // The owner is recorded only for devices with a non-empty unique
                            // value; devices without one are still saved, but with no user name.
                            if (!TextUtils.isEmpty(di.getDeviceSSID())) {
                                di.setUserName(username);
                            }
                            deviceInfos.add(di);

                        }
                        // replaceDevices runs only when the server sent at least one device, so an
                        // empty array leaves the stored devices unchanged.
                        if (deviceInfos.size() > 0) {
                            db.replaceDevices(deviceInfos);
                        }

                        if(resultCode.equals("200")){
                            if(loginProgress != null) {
                                loginProgress.dismiss();
                            }
                            // The dialog is dismissed before finish so it does not outlive the
                            // activity's window.
                            finish();
                        }
                    }else{
                        // With an empty or absent-length device list, the screen closes the same
                        // way without touching stored devices.
                        if(resultCode.equals("200")){
                            if(loginProgress != null) {
                                loginProgress.dismiss();
                            }
                            finish();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Covers both an unparsable reply and a 200 reply with missing keys: the
                    // spinner is closed and the screen stays open for another try.
                    if(loginProgress != null) {
                        loginProgress.dismiss();
                    }
                    Toast.makeText(NewLoginActivity.this, R.string.dialog_failed,Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

                loginButton.setEnabled(true);
                // An HttpException shows only its numeric status code, so a 500 reply shows the
                // toast "500". Any other throwable shows network_fail for the longer duration.
                if(ex instanceof HttpException) { // 网络错误
                    if(loginProgress != null) {
                        loginProgress.dismiss();
                    }
                    HttpException httpEx = (HttpException)ex;
                    int responseCode = httpEx.getCode();
                    Toast.makeText(NewLoginActivity.this, responseCode+"",Toast.LENGTH_SHORT).show();

                    //服务器失败返回的内容
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                }
                else { // 其他错误
                    if(loginProgress != null) {
                        loginProgress.dismiss();
                    }
                    Toast.makeText(NewLoginActivity.this, R.string.network_fail,Toast.LENGTH_LONG).show();
                    loginButton.setEnabled(true);
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 忘记密码
     */
    public void forgetPassword() {

        // Only the username is needed. trim makes a whitespace-only entry count as empty, which
        // stops before any dialog or request is created.
        username = usernameInput.getText().toString().trim();
        if(username == null || username.length() == 0){
            Toast.makeText(this, R.string.username_is_null, Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept in a field so the callbacks can reach it. Because it cannot be cancelled, it stays
        // on screen until a callback dismisses it.
        forgetProgress = new ProgressDialog(this);
        forgetProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        forgetProgress.setMessage(getString(R.string.now_doing));
        forgetProgress.setCancelable(false);
        forgetProgress.show();
        StringBuilder sb = new StringBuilder().append("http://camera-cloud.example/").append("sendMail.php");
        RequestParams params = new RequestParams(sb.toString());
        JSONObject loginJson = new JSONObject();
        try {
            loginJson.put("username", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the same single data field format as login, with only the username inside.
        params.addBodyParameter("data", String.valueOf(loginJson));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Dismissed before parsing, so an unparsable reply still closes the spinner, but
                // then no toast appears.
                if(forgetProgress != null && forgetProgress.isShowing()) {
                    forgetProgress.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String resultCode = jsonObject.getString("resultCode");
                    // Only the exact string 200 counts as success; any other code gives the
                    // failure toast.
                    if(resultCode.equals("200")) {
                        Toast.makeText(NewLoginActivity.this, R.string.forget_pwd_success, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(NewLoginActivity.this, R.string.forget_pwd_fail, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Both branches end in the same forget_pwd_fail toast. The status code and body
                // read from the HttpException are not shown to the user.
                if(ex instanceof HttpException) { // 网络错误
                    if(forgetProgress != null && forgetProgress.isShowing()) {
                        forgetProgress.dismiss();
                    }
                    HttpException httpEx = (HttpException)ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                    Toast.makeText(NewLoginActivity.this, R.string.forget_pwd_fail, Toast.LENGTH_SHORT).show();
                }
                else { // 其他错误
                    if(forgetProgress != null && forgetProgress.isShowing()) {
                        forgetProgress.dismiss();
                    }
                    Toast.makeText(NewLoginActivity.this, R.string.forget_pwd_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * Treats null and length 0 as empty. Callers trim first, so an input of three spaces also
     * counts as empty.
     */
    public boolean isEmpty(String str){
        return (str==null || str.length()<=0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_left_quan:// 后退
                finish();
                break;
            case R.id.new_login_register:
                // Opens the registration screen on top of this one, which stays on the back stack.
                Intent intent = new Intent(NewLoginActivity.this, com.dravivia.icam.sportdv.app.activity.MyselfRegister.class);
                startActivity(intent);
                break;

            case R.id.new_login_forget:// 忘记密码
                forgetPassword();
                break;
            case R.id.new_login_password_photo:// 改变密码输入框的显示和隐藏
                // While hidden, switching to HideReturnsTransformationMethod shows the plain text;
                // otherwise the shared password transformation masks it again.
                if (passwordHidden) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordHidden = !passwordHidden;
                // Requests a redraw so the new transformation shows at once.
                passwordInput.postInvalidate();//重新绘制
                //focus on text
                CharSequence text = passwordInput.getText();
                // Moves the cursor after the last character so typing continues at the end of the
                // visible or masked text.
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
                break;
            case R.id.new_login_activity_register:// 登录
                // Both values are trimmed, so " bob " is sent as "bob". A password with leading or
                // trailing spaces is sent without them.
                username = usernameInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();
                if(isEmpty(username)){
                    Toast.makeText(this, R.string.username_is_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(isEmpty(password)){
                    Toast.makeText(this, R.string.wifi_password_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A new dialog is created on each tap and stored before login() runs, so the
                // callback dismisses this one.
                loginProgress = new ProgressDialog(this);
                loginProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loginProgress.setMessage(getString(R.string.logining));
                loginProgress.setCancelable(false);
                loginProgress.show();

               login();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Persists whether to remember the user; initViews reads this flag the next time the
        // screen is created.
        if(rememberCheckBox.isChecked()){
            PreferencesUtils.saveValue(this,"CheckBox",true);
        }else{
            PreferencesUtils.saveValue(this,"CheckBox",false);
        }
        super.onDestroy();
    }
}
