/*
 * Shows the signed-in user's stored profile and lets them edit it and upload it, with an optional
 * new avatar. onCreate builds the repository and the views. refreshUserInfo fills the read-only
 * fields from the repository and the cached icon URL, and runs again on every resume. The edit
 * button switches between the read-only and edit layouts. The save button works only on Wi-Fi:
 * submitForm checks the form, writes it into the shared userInfo object and posts it through
 * submitUserInfo. Tapping the round avatar runs a permission check, the system picker (request
 * 444), an optional EXIF rotation and a square crop (request 0x12e), and leaves the file to upload
 * in picturePath.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.database.UserInfo;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.UserInfo2;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.fuction.RoundImageView;
import com.dravivia.icam.sportdv.app.fuction.NetworkChecker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class PersonalInfomationActivity extends Activity implements View.OnClickListener {

    ImageView avatarView;
    private ImageButton backButton;
    private LinearLayout personalInfoLayout;
    private TextView titleView;
    private TextView emailInfo;
    private TextView nicknameInfo;
    private TextView nameInfo;
    private TextView addressInfo;
    private TextView phoneInfo;
    private LinearLayout editLayout;
    private ImageButton editButton;
    private EditText editNicknameInfo;
    private EditText editNameInfo;
    private EditText editEmailInfo;
    private EditText editAddressInfo;
    private EditText editPhoneInfo;
    private Button setButton;
    private Button accountChangeButton;
    private AppDatabase userRepository;
    private ProgressDialog progressDialog;
    /**
     * Profile loaded by refreshUserInfo. submitForm changes this same object in place, and onClick
     * reads its type, so it must be loaded before any button is used.
     */
    UserInfo2 userInfo;
    private RelativeLayout pwdLayout;
    private EditText editPwdInfo;
    private RelativeLayout newEmailLayout;
    private RoundImageView roundAvatarView;
    /**
     * Target size in pixels for the longer side of a decoded picked image. decodeSampledBitmap
     * divides each dimension by this to get the sample factor.
     */
    private int maxSampleSize = 90;
    /**
     * Decodes a file scaled down so that its larger side ends up near maxSampleSize pixels. It
     * reads the dimensions first and then decodes again with the sample factor. For example, a
     * 4000x3000 photo gives wRatio 44 and hRatio 33, so inSampleSize is 44. An image smaller than
     * 90 pixels gives a ratio of 0, which the decoder treats as full size. Returns null if the
     * file cannot be decoded.
     */
    private Bitmap decodeSampledBitmap(String pathName) {

        Bitmap bm = null;

        // First decode with inJustDecodeBounds=true to check dimensions

        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
        // bitmap, so bm is replaced below.
        bm = BitmapFactory.decodeFile(pathName, options);



        // Calculate inSampleSize

        int w = options.outWidth;

        int h = options.outHeight;

        int wRatio = w / maxSampleSize;

        int hRatio = h / maxSampleSize;



        // Sample by the larger of the two ratios

        if (wRatio > hRatio) {

            options.inSampleSize = wRatio;

        } else {

            options.inSampleSize = hRatio;

        }

        // Decode bitmap with inSampleSize set

        options.inJustDecodeBounds = false;

        bm = BitmapFactory.decodeFile(pathName, options);

        return bm;

    }

    /**
     * Maps the EXIF orientation tag to a clockwise angle of 0, 90, 180 or 270. It returns 0 when
     * the file cannot be read, when the tag is missing (-1), or when the tag holds any other
     * orientation, such as a mirrored one.
     */
    private int readExifRotation(String path) {
        int result = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
        }
        if(exif != null) {
            // Read the rotation angle in EXIF
            int exifRotation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                -1);

            if (exifRotation != -1) {
                // Calculate the actual rotation angle.
                // Set the rotation angle to 0, 90, 180, or 270.
                switch (exifRotation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        result = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        result = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        result = 270;
                        break;
                    default:
                        result = 0;
                }
            }
        }

        return result;
    }
    /**
     * Path of the image to upload as "pic". onActivityResult sets it first to the picked file,
     * then to the rotated copy if the photo needed turning, and then to the cropped file.
     * submitUserInfo sends it only if it is non-empty.
     */
    String picturePath = null;
    /**
     * Finds the SD card mount point by scanning the output of "cat /proc/mounts" for a line that
     * mentions both "sdcard" and ".android_secure". The second space-separated field of that line
     * is the mount point, with the "/.android_secure" suffix removed. For a line "dev
     * /mnt/sdcard/.android_secure vfat rw 0 0", the result is "/mnt/sdcard". If no line matches,
     * or any exception is thrown, it falls back to the external storage directory.
     */
    public static String getSdcardPath(){
        Runtime runtime = Runtime.getRuntime();
        try {
            Process process = runtime.exec("cat /proc/mounts");
            InputStream is = process.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            InputStreamReader isr = new InputStreamReader(bis);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                if(line.contains("sdcard") && line.contains(".android_secure")) {
                    String[] strArray = line.split(" ");
                    // At least five fields are required before the second field is taken as the
                    // mount path.
                    if(strArray != null && strArray.length >= 5){
                        String result = strArray[1];
                        return result.replace("/.android_secure","");
                    }
                }

                if (process.waitFor() != 0
                        && process.exitValue() == 1)
                    continue;
            }
            br.close();
            bis.close();
        }
        catch (Exception ex) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        return Environment.getExternalStorageDirectory().getPath();
    }
    /**
     * Binds all views and wires the click handlers. It must run after setContentView, and after
     * userRepository exists, because it calls refreshUserInfo.
     */
    private void initViews() {
        avatarView=(ImageView)this.findViewById(R.id.edit_photo_see);
        backButton = (ImageButton) this.findViewById(R.id.img_left_quan);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersonalInfomationActivity.this.finish();
            }
        });
        personalInfoLayout=(LinearLayout)this.findViewById(R.id.personal_infomation_layout);
        titleView = (TextView) this.findViewById(R.id.activity_title);
        emailInfo = (TextView) this.findViewById(R.id.email_info);
        nicknameInfo = (TextView) this.findViewById(R.id.number_info);
        nameInfo = (TextView) this.findViewById(R.id.name_info);
        addressInfo = (TextView) this.findViewById(R.id.address_info);
        phoneInfo = (TextView) this.findViewById(R.id.photo_info);
        editLayout = (LinearLayout) this.findViewById(R.id.edit_layout);
        editButton = (ImageButton) this.findViewById(R.id.eidt_all_add_devices);
        editButton.setImageResource(R.drawable.ic_mode_edit_white_36dp);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);
        editNicknameInfo = (EditText) this.findViewById(R.id.edit_number_info);
        editNameInfo = (EditText) this.findViewById(R.id.edit_name_info);
        editEmailInfo = (EditText) this.findViewById(R.id.editemail_info);
        editAddressInfo = (EditText) this.findViewById(R.id.edit_address_info);
        editPhoneInfo = (EditText) this.findViewById(R.id.edit_photo_info);
        setButton = (Button) this.findViewById(R.id.edit_set_button);
        setButton.setOnClickListener(this);
        titleView.setText(R.string.person_info);
        accountChangeButton = (Button) this.findViewById(R.id.btn_account_change);
        accountChangeButton.setOnClickListener(this);
        pwdLayout = (RelativeLayout) this.findViewById(R.id.layout_change_pwd);
        editPwdInfo = (EditText) this.findViewById(R.id.edit_pwd_info);
        // refreshUserInfo only touches avatarView and the read-only text views, which are all
        // bound above this call.
        refreshUserInfo();
        newEmailLayout = (RelativeLayout) this.findViewById(R.id.layout_new_edit_email);
        roundAvatarView = (RoundImageView) this.findViewById(R.id.iv_image);
        roundAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android 6 onward, storage permission is checked at run time before the
                // picker opens. On older versions the picker opens directly. Request code 11
                // routes the answer to onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasStoragePermission = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                    if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {// 没有权限
                        // 如果应用之前请求过此权限但用户拒绝了请求，此方法将返回 true。
                        if (ActivityCompat.shouldShowRequestPermissionRationale(PersonalInfomationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(PersonalInfomationActivity.this)
                                    .setMessage(R.string.need_external_storage)
                                    .setPositiveButton(R.string.setting_yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ActivityCompat
                                                            .requestPermissions(
                                                                    PersonalInfomationActivity.this,
                                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                    11);

                                                }
                                            }).setNegativeButton(R.string.setting_no, null).create().show();

                        } else {// 没有权限，申请权限。
                            ActivityCompat.requestPermissions(PersonalInfomationActivity.this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE},
                                    11);
                        }
                    } else {// 有权限

                        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        photoPickerIntent.setType("image/*");
                        // Request code 444 makes onActivityResult treat the returned Uri as the
                        // picked photo.
                        startActivityForResult(photoPickerIntent, 444);
                    }
                } else {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, 444);
                }
            }
        });
    }

    /**
     * Path where the crop activity writes its output. cropImage passes it as EXTRA_OUTPUT, and the
     * 0x12e branch of onActivityResult reads it back, so both must resolve to the same file.
     */
    private File getTempCropFile() {
        File image = null;
        try {
            image = new File(getSdcardPath() + "/temp_crop.jpg");
        } catch (Exception e) {
            Log.d("cropdemo", e.getMessage());
        }
        return image;
    }
    /**
     * Reads the trimmed edit fields and checks them by account type. Type "0" needs a valid email
     * and a non-empty password. Type "1" needs a valid email and sets the password only if one was
     * typed. Other types skip validation. Any failed check shows a toast and returns before
     * anything is changed or sent.
     */
    public void submitForm() {
        String nickname =editNicknameInfo.getText().toString().trim();
        String email=editEmailInfo.getText().toString().trim();
        String address=editAddressInfo.getText().toString().trim();
        String phone=editPhoneInfo.getText().toString().trim();
        String fullName=editNameInfo.getText().toString().trim();
        String password = editPwdInfo.getText().toString().trim();
        if(userInfo.getType().equals("0")) {
            if (!GlobalApp.getInstance().isValidEmail(email)) {
                Toast.makeText(this, R.string.please_edit_email, Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.please_edit_pwd, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!GlobalApp.getInstance().isValidEmail(email)) {
                Toast.makeText(this, R.string.email_wrong_again, Toast.LENGTH_SHORT).show();
                return;
            }
            userInfo.setPassword(password);
        }
        if (userInfo.getType().equals("1")) {
            if (password != null && password.length() > 0) {
                userInfo.setPassword(password);
            }
            if(!GlobalApp.getInstance().isValidEmail(email)){
                Toast.makeText(this, R.string.please_edit_email, Toast.LENGTH_SHORT).show();
                return;
            }

        }
        // These setters change the cached userInfo before the server answers. The screen therefore
        // shows the edited values even if the upload fails.
        userInfo.setFullName(fullName);
                userInfo.setAddress(address);
                userInfo.setNickname(nickname);
                userInfo.setUseEmail(email);
                userInfo.setPhoneNumber(phone);
                /**
                 * 提交到 服务器
                 */
                progressDialog=new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.submit_now));
                // The dialog cannot be cancelled, so it stays up until a network callback in
                // submitUserInfo dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                submitUserInfo(userInfo);
    }
    /**
     * Writes the bitmap as PNG to fileName, deleting any existing file first. I/O errors are only
     * printed, so a failed write leaves no file at that path.
     */
    public void saveBitmap(Bitmap bm,String fileName) {
        File file=new File(fileName);
        if(file.exists()){
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts the system crop activity on the given image. It asks for a 1:1 frame scaled to
     * 200x200, written to getTempCropFile() instead of being returned in the Intent. The result
     * comes back to onActivityResult with request code 0x12e.
     */
    public void cropImage(Uri uri) {
        File headImageFile = getTempCropFile();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200); // 输出图片大小
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(headImageFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // 取消人脸识别
        startActivityForResult(intent, 0x12e);
    }
    /**
     * Posts the profile as a JSON string in the "data" body field. That object holds the sessionId
     * and a "userInfo" object built from userInfo2. If picturePath is set, the file is attached as
     * "pic" and the request becomes multipart. The request is sent only when GlobalApp holds a
     * sessionId.
     */
    public void submitUserInfo(final UserInfo2 userInfo2) {
        String urlString=new StringBuilder().append("https://").append("profile.example/").append("editUserInfo.php").toString();
        RequestParams params = new RequestParams(urlString);
        try {
            JSONObject userObject = new JSONObject();
            userObject.put("email", userInfo2.getUseEmail());
            userObject.put("address", userInfo2.getAddress());
            userObject.put("fullName", userInfo2.getFullName());
            userObject.put("phoneNumber", userInfo2.getPhoneNumber());
            userObject.put("nickname", userInfo2.getNickname());
            userObject.put("password", userInfo2.getPassword());
            userObject.put("type", userInfo2.getType());
            JSONObject dataObject=new JSONObject();
            String sessionId=GlobalApp.getInstance().sessionId;
            if(sessionId!=null) {
                /**加载用户信息 */
                dataObject.put("sessionId", sessionId);
                dataObject.put("userInfo", userObject);
                params.addBodyParameter("data", dataObject.toString());

                if (picturePath != null && picturePath.length() > 0) {
                    File dlFile = new File(this.picturePath);
                    params.addBodyParameter("pic", dlFile);
                    params.setMultipart(true);
                }
                x.http().post(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onCancelled(CancelledException arg0) {
                    }

                    @Override
                    public void onError(Throwable e, boolean arg1) {
                        // Every failure path, HTTP or otherwise, dismisses the progress dialog and
                        // shows the same generic failure toast.
                        if (e instanceof HttpException) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            HttpException httpEx = (HttpException) e;
                            int responseCode = httpEx.getCode();
                            String responseMsg = httpEx.getMessage();
                            String errorResult = httpEx.getResult();
                            Toast.makeText(PersonalInfomationActivity.this, R.string.submit_fail, Toast.LENGTH_LONG).show();
                        } else {// 其他错误
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(PersonalInfomationActivity.this, R.string.submit_fail, Toast.LENGTH_LONG).show();
                            System.out.println("dddddddd");
                        }
                    }

                    @Override
                    public void onFinished() {
                    }

                    // Parses the response and branches on resultCode. "200" means success. "10006"
                    // is a session failure, "10011" a wrong password and "10010" a username
                    // rejected by the server. Any other code, or a missing key that makes
                    // getString throw, shows the generic failure.
                    @Override
                    public void onSuccess(String result) {
                        AppDatabase repository = new AppDatabase();
                        Log.d("yyyyyyyyyyyyyyyy个人信息", result);
                        //结果分析
                        try {
                            JSONObject mJson = new JSONObject(result);
                            String resultCode = mJson.getString("resultCode");
                            // On success the returned icon URL is cached globally, so the next
                            // refreshUserInfo loads the new avatar. The server's type overwrites
                            // the local one, the profile and the uploaded image path are saved
                            // locally, and the screen closes.
                            if (resultCode.equals("200")) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                String iconURL = mJson.getString("iconUrl");
                                if (iconURL != null && iconURL.length() > 0) {
                                    /**
                                     * 缓存
                                     */
                                    GlobalApp.getInstance().iconUrl = iconURL;
                                }
                                // getString throws if "type" is absent. That JSONException is
                                // caught below and reported as a failure, even though the dialog
                                // was already dismissed.
                                String type = mJson.getString("type");
                                if (iconURL != null && iconURL.length() > 0) {
                                    userInfo2.setIconUrl(iconURL);
                                }
                                userInfo2.setType(type);
                                repository.saveUserInfo(userInfo2);
                                Toast.makeText(PersonalInfomationActivity.this, R.string.submit_success, Toast.LENGTH_LONG).show();
                                UserInfo headPhoto = new UserInfo();
                                headPhoto.setHeadPhotoUrl(picturePath);
                                headPhoto.setUsername(userInfo2.getUsername());
                                repository.saveHeadPhoto(headPhoto);
                                finish();
                            } else if (resultCode.equals("10006")) {// session错误
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(PersonalInfomationActivity.this, R.string.submit_session_fail, Toast.LENGTH_LONG).show();
                            } else if (resultCode.equals("10011")) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(PersonalInfomationActivity.this, R.string.password_wrong, Toast.LENGTH_LONG).show();
                            } else if (resultCode.equals("10010")) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(PersonalInfomationActivity.this, "用户名不符合规范", Toast.LENGTH_LONG).show();
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(PersonalInfomationActivity.this, R.string.submit_fail, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(PersonalInfomationActivity.this, R.string.submit_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void showGoToSettingsDialog(String msg) {

        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(R.string.setting_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GlobalApp.openAppSettings(PersonalInfomationActivity.this);
                    }
                }).setNegativeButton(R.string.setting_no, null).create().show();
    }

    /**
     * Loads the stored profile into userInfo and the read-only text views, leaving them untouched
     * if no profile is stored. The avatar is loaded from GlobalApp's cached iconUrl as a circle,
     * with the default drawable shown while loading and on failure. Without a URL, the default
     * drawable is shown directly.
     */
    public void refreshUserInfo() {

         userInfo = userRepository.getUserInfo();
        if (userInfo != null) {
            emailInfo.setText(userInfo.getUseEmail());
            nicknameInfo.setText(userInfo.getNickname());
            nameInfo.setText(userInfo.getFullName());
            addressInfo.setText(userInfo.getAddress());
            phoneInfo.setText(userInfo.getPhoneNumber());
        }
        String iconURL = GlobalApp.getInstance().iconUrl;
        userRepository.getHeadPhoto();
        if (iconURL != null && iconURL.length() > 0) {
            ImageOptions imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.myself_vip_photo)
                .setFailureDrawableId(R.drawable.myself_vip_photo)
                .setCircular(true).build();
            x.image().bind(avatarView, iconURL, imageOptions);
        }else{
            avatarView.setImageResource(R.drawable.myself_vip_photo);
        }
    }

    /**
     * Handles two results in sequence. Request 444 (the picker) turns the returned Uri into a file
     * path, decodes it scaled, writes a rotated copy if EXIF asks for one, and then starts the
     * crop. Request 0x12e (the crop) shows the cropped file in the round avatar and makes it the
     * upload file. Results that are not RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 444 && resultCode == this.RESULT_OK) {
            if (data != null) {
                Uri selectedImage = data.getData();
                Bitmap bitmap = null;
                if (selectedImage != null) {
                    ContentResolver contentResolver = getContentResolver();
                    String[] projection = {MediaStore.Images.Media.DATA};
                    //查询我们需要的数据
                    Cursor cursor = null;
                    // If the Uri cannot be queried as a content Uri, the image is reported as not
                    // a local photo and the flow stops.
                    try {
                        cursor = contentResolver.query(selectedImage, projection, null, null, null);
                    }catch (Exception e){
                        Toast.makeText(this,"不是本地照片",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // From Android 4.4 onward, picker Uris can be document Uris whose path ends in
                    // "type:id". The part after the colon is used as the MediaStore _ID. For a
                    // path "/document/image:42", the lookup uses id "42". If the path has no
                    // colon, picturePath stays as the raw Uri path and the first query is used.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        picturePath = selectedImage.getPath();
                        if (!TextUtils.isEmpty(picturePath) && picturePath.contains(":")) {
                            String wholeID = picturePath.split(":")[1];
                            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media._ID + "=?", new String[]{wholeID}, null);
                        }
                    }
                    // If a row is found, its DATA column replaces picturePath with the real file
                    // path. Otherwise picturePath keeps whatever value it already had.
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(projection[0]);
                        picturePath = cursor.getString(columnIndex);
                        cursor.close();
                    }
                    if (!TextUtils.isEmpty(picturePath)) {
                        bitmap = decodeSampledBitmap(picturePath);
                    }
                }
                //查询到 bitmap--可以用来显示
                if(bitmap!=null) {
                    // Only a successfully decoded bitmap is rotated. The rotated copy is saved as
                    // a PNG, and picturePath is pointed at it, so the crop and the upload use the
                    // upright image.
                    int rotation = readExifRotation(picturePath);
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        Bitmap mRotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        picturePath = getSdcardPath() + "/temp_rotate.png";
                        saveBitmap(mRotateBitmap, picturePath);
                    }
                }
                // The crop starts whenever a path is known, even if decoding failed above.
                if (!TextUtils.isEmpty(picturePath)) {
                    cropImage(Uri.fromFile(new File(picturePath)));
                }
            }
        } else if (requestCode == 0x12e && resultCode == this.RESULT_OK) {
            File headImageFile = getTempCropFile();
            if (headImageFile != null) {
                // The crop activity writes to the temp file. If that file cannot be decoded, the
                // avatar view and picturePath stay unchanged.
                Bitmap bitmapFromFile = BitmapFactory.decodeFile(headImageFile.getAbsolutePath(), null);
                if (bitmapFromFile != null) {
                    //显示 头像
                    roundAvatarView.setImageBitmap(bitmapFromFile);
                    picturePath = headImageFile.getAbsolutePath();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The edit button needs a non-empty sessionId. The save button needs Wi-Fi. The account
        // button opens the login screen and closes this one.
        switch (v.getId()) {
            case R.id.eidt_all_add_devices:
                if(GlobalApp.getInstance().sessionId!=null&&GlobalApp.getInstance().sessionId.length()>0) {
                    // userInfo is read here without a null check, so a profile must already be
                    // loaded. Type "0" accounts also get the password row, which submitForm
                    // requires them to fill in.
                    if(userInfo.getType().equals("0")){
                        pwdLayout.setVisibility(View.VISIBLE);
                    }
                    // Each press toggles between the layouts. Entering edit mode copies the
                    // current profile into the edit fields and switches the title and icon.
                    // Leaving it only restores the read-only view and saves nothing.
                    if (editLayout.getVisibility() == View.GONE) {
                        personalInfoLayout.setVisibility(View.GONE);
                        editLayout.setVisibility(View.VISIBLE);
                        titleView.setText(R.string.edit_person_info);
                        editButton.setImageResource(R.drawable.personal_info_save);
                        if (userInfo != null) {
                            editEmailInfo.setText(userInfo.getUseEmail());
                            editNicknameInfo.setText(userInfo.getNickname());
                            editNameInfo.setText(userInfo.getFullName());
                            editAddressInfo.setText(userInfo.getAddress());
                            editPhoneInfo.setText(userInfo.getPhoneNumber());
                        }
                    } else {
                        editLayout.setVisibility(View.GONE);
                        personalInfoLayout.setVisibility(View.VISIBLE);
                        titleView.setText(R.string.person_info);
                        editButton.setImageResource(R.drawable.personal_info_edit);
                    }
                }else{
                    Toast.makeText(this,R.string.no_login,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.edit_set_button:
                NetworkChecker networkChecker=new NetworkChecker();
                if(networkChecker.isWifiConnected(PersonalInfomationActivity.this)){
                    submitForm();
                }else{
                    Toast.makeText(PersonalInfomationActivity.this,R.string.wifi_no_connect,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_account_change:
                startActivity(new Intent(this,NewLoginActivity.class));
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_information);
        // The repository must exist before initViews, because initViews calls refreshUserInfo,
        // which reads from it.
        userRepository = new AppDatabase();
        initViews();
        // Only log whether a session exists, never the session id itself
        Log.d("sessionId",String.valueOf(GlobalApp.getInstance().sessionId != null));
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only grantResults[0] is checked. In the two-permission request, that entry is write
        // access. If it was granted, the picker opens as in the avatar click handler. Otherwise a
        // dialog offers to open the app settings.
        if (requestCode == 11) {
            // 如果取消权限，则permissions为空，而grantResult也为空
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 同意权限

                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 444);
            } else {// 拒绝权限
                showGoToSettingsDialog(getResources().getString(
                    R.string.get_permission_by_settings));

            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {

        Log.d("yyyyyyyyyyyyyyyyyyyyyy","onresume 看看");
        // Reloading on every resume shows any profile or icon change made while another screen was
        // in front, for example after a save elsewhere.
        refreshUserInfo();
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d("yyyyyyyyyyyyyyyyyyyyyy"," onstart看看");
        super.onStart();
    }
}
