/*
 * Registration form. A tap on the register button shows a non-cancellable spinner, trims the four
 * fields, and checks the username, the password, the password match and the email in that order,
 * stopping with a toast at the first failure. When all four pass, registerUser posts the fields to
 * user_register.php under the app's base URL. The callback turns resultCode 200 into a success
 * toast and closes the screen, turns 10002 into a name-taken toast, and turns anything else, a
 * parse error or a failed request into a failure toast; the error and success paths dismiss the
 * spinner.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.common.GlobalApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MyselfRegister extends Activity {
	private EditText nameInput;
	private EditText passwordInput;
	private EditText emailInput;
	private EditText surePasswordInput;
	private Button registerButton;
	private TextView titleView;
	private ImageButton backButton;
	String username;
	/**
	 * Trimmed copies of the form inputs, refreshed on each register tap.
	 */
	String password;
	String confirmPassword;
	String email;
	/**
	 * Replaced with a new dialog on each tap; dismissed by a failed check or by the request's
	 * error or success callback.
	 */
	private ProgressDialog progressDialog;

	public void registerUser(String name, String password, String email) {
		String httpurl = GlobalApp.getInstance().NET_URL + "user_register.php";
		RequestParams rp = new RequestParams(httpurl);
		JSONObject json = new JSONObject();
		try {
			json.put("password", password);
			json.put("username", name);
			json.put("email", email);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The server receives the whole JSON object as text in one form field named data, with the
		// keys password, username and email.
		rp.addBodyParameter("data", String.valueOf(json));

		x.http().post(rp, new Callback.CommonCallback<String>() {
			@Override
			public void onCancelled(Callback.CancelledException arg0) {

			}

			@Override
			public void onError(Throwable ex, boolean arg1) {

				// An HttpException means the server answered with an error status, which shows
				// register_fail; any other throwable, such as a failed connection, shows
				// network_fail.
				if (ex instanceof HttpException) { // 网络错误
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					HttpException httpEx = (HttpException) ex;
					int responseCode = httpEx.getCode();
					String responseMsg = httpEx.getMessage();
					String errorResult = httpEx.getResult();
					Toast.makeText(MyselfRegister.this, R.string.register_fail,
							Toast.LENGTH_LONG).show();

				} else { // 其他错误
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Toast.makeText(MyselfRegister.this, R.string.network_fail,
							Toast.LENGTH_LONG).show();

				}

			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onSuccess(String json) {
				try {
					JSONObject jsonTemp;
					jsonTemp = new JSONObject(json);
					// getInt throws JSONException when resultCode is missing or not a number,
					// which falls into the catch below and shows register_fail.
					int retStatus = jsonTemp.getInt("resultCode");
					if (retStatus == 200) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Toast.makeText(MyselfRegister.this, R.string.register_ok,
								Toast.LENGTH_LONG).show();
						// Closes the form only on success; every other branch leaves the fields
						// for the user to correct.
						MyselfRegister.this.finish();
					} else if (retStatus == 10002) { // 已經存在
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Toast.makeText(MyselfRegister.this,
								R.string.usernama_occupy, Toast.LENGTH_LONG).show();
	
					}  else {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Toast.makeText(MyselfRegister.this,
								R.string.register_fail, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Toast.makeText(MyselfRegister.this,
							R.string.register_fail, Toast.LENGTH_LONG).show();
				}
			
			}

		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myself_register_activity);

		nameInput = (EditText) findViewById(R.id.name);
		passwordInput = (EditText) findViewById(R.id.password);
		emailInput = (EditText) findViewById(R.id.email);
		surePasswordInput = (EditText) findViewById(R.id.sure_password);
		registerButton = (Button) this.findViewById(R.id.register);
		titleView = (TextView) this.findViewById(R.id.activity_title);
		titleView.setText(R.string.register_username);
		backButton = (ImageButton) this.findViewById(R.id.img_left_quan);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The spinner is shown before validation, so each failing branch below must
				// dismiss it.
				MyselfRegister.this.progressDialog = new ProgressDialog(MyselfRegister.this);
				MyselfRegister.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				MyselfRegister.this.progressDialog.setMessage(MyselfRegister.this.getString(R.string.register_now));
				MyselfRegister.this.progressDialog.setCancelable(false);
				MyselfRegister.this.progressDialog.show();

				username = nameInput.getText().toString().trim();
				password = passwordInput.getText().toString().trim();
				email = emailInput.getText().toString().trim();
				confirmPassword = surePasswordInput.getText().toString().trim();

				if (!GlobalApp.getInstance().isValidUsername(username)) {
					if (MyselfRegister.this.progressDialog != null) {
						MyselfRegister.this.progressDialog.dismiss();
					}
					Toast.makeText(MyselfRegister.this, R.string.username_put_wrong, Toast.LENGTH_SHORT)
					.show();
				}	else if (!GlobalApp.getInstance().isAlphanumericPassword(password)) {
					if (MyselfRegister.this.progressDialog != null) {
						MyselfRegister.this.progressDialog.dismiss();
					}
					Toast.makeText(MyselfRegister.this, R.string.password_wrong_again, Toast.LENGTH_SHORT)
					.show();
				}	else if (!confirmPassword.equals(password)) {
					if (MyselfRegister.this.progressDialog != null) {
						MyselfRegister.this.progressDialog.dismiss();
					}
					Toast.makeText(MyselfRegister.this, R.string.sure_password, Toast.LENGTH_SHORT)
							.show();
				} else if (!GlobalApp.getInstance().isValidEmail(email)) {
					if (MyselfRegister.this.progressDialog != null) {
						MyselfRegister.this.progressDialog.dismiss();
					}
					Toast.makeText(MyselfRegister.this, R.string.email_wrong_again, Toast.LENGTH_SHORT)
					.show();
				} else if (GlobalApp.getInstance().isValidUsername(username) && GlobalApp.getInstance().isValidEmail(email) && GlobalApp.getInstance().isAlphanumericPassword(password)) {
					registerUser(username, password, email);
				} 
		
			}
		});
		
	}
}
