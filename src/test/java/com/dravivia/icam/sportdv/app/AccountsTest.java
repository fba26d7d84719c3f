/*
 * Robolectric tests of the account screens (register, login, password reset and profile editing)
 * against a local WebApiStub. The stub keeps accounts, devices and sessions, and records each
 * request by host and path. Each test starts a new stub and clears GlobalApp's session fields,
 * then types into EditTexts and clicks buttons on real activities. Steps that involve a request
 * are awaited with waitFor and a 10 s limit, while validation errors are checked at once. Results
 * are read back from toasts, the stub's records, AppDatabase and freshly built screens.
 */
package com.dravivia.icam.sportdv.app;

import static com.dravivia.icam.sportdv.app.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dravivia.icam.sportdv.app.activity.MyselfRegister;
import com.dravivia.icam.sportdv.app.activity.NewLoginActivity;
import com.dravivia.icam.sportdv.app.activity.PersonalInfomationActivity;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.UserInfo2;
import com.dravivia.icam.sportdv.stub.WebApiStub;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private WebApiStub stub;

    @Before
    public void startStub() throws IOException {
        // Port 8888 is fixed, so only one stub can run at a time; stopStub frees it for the next
        // test.
        stub = new WebApiStub(8888).start();
        // GlobalApp is a singleton that outlives a single test, so these fields are cleared to
        // keep one test's login out of the next.
        GlobalApp.getInstance().sessionId = "";
        GlobalApp.getInstance().loginName = "";
        GlobalApp.getInstance().iconUrl = "";
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(int id) {
        return app().getString(id);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only the latest toast is compared, so an earlier matching toast does not count. Tests that
     * expect the same toast twice reset ShadowToast in between.
     */
    private static boolean toasted(int id) {
        return text(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * setup() runs create, start and resume, so the form is live before typing. The screen is
     * returned for isFinishing checks.
     */
    private MyselfRegister register(String name, String password, String confirm, String email) {
        MyselfRegister screen = Robolectric.buildActivity(MyselfRegister.class).setup().get();
        type(screen, R.id.name, name);
        type(screen, R.id.password, password);
        type(screen, R.id.sure_password, confirm);
        type(screen, R.id.email, email);
        screen.findViewById(R.id.register).performClick();
        return screen;
    }

    private ActivityController<NewLoginActivity> logIn(String name, String password) {
        // Clicking new_login_activity_register is what submits the credentials here. The
        // controller is returned so a test can later drive the screen through pause, stop and
        // destroy.
        ActivityController<NewLoginActivity> login = Robolectric.buildActivity(NewLoginActivity.class).setup();
        type(login.get(), R.id.new_login_name, name);
        type(login.get(), R.id.new_login_password, password);
        login.get().findViewById(R.id.new_login_activity_register).performClick();
        return login;
    }

    @Test
    public void registerPostsAValidAccountAndRefusesATakenName() {
        MyselfRegister screen = register("rider1", "abc123", "abc123", "rider@example.com");
        assertTrue(waitFor(screen::isFinishing, 10000));
        assertTrue(toasted(R.string.register_ok));
        assertEquals("rider@example.com", stub.account("rider1").email);
        // The first recorded register request must have used https.
        assertEquals("https", stub.requests("camera-cloud.example", "/user_register.php").get(0).scheme);

        MyselfRegister again = register("rider1", "xyz789", "xyz789", "other@example.com");
        // Registering the same name again is refused, and the screen stays open behind the
        // usernama_occupy toast.
        assertTrue(waitFor(() -> toasted(R.string.usernama_occupy), 10000));
        assertFalse(again.isFinishing());
    }

    @Test
    public void registerNamesEachInvalidFieldAndPostsNothing() {
        // Each call breaks one rule: a 3-character name, a 5-character password, a confirmation
        // differing in the last digit, and an email whose domain has no dot. No waitFor is used,
        // since these toasts appear at once.
        register("abc", "abc123", "abc123", "rider@example.com");
        assertTrue(toasted(R.string.username_put_wrong));
        register("rider1", "abc12", "abc12", "rider@example.com");
        assertTrue(toasted(R.string.password_wrong_again));
        register("rider1", "abc123", "abc124", "rider@example.com");
        assertTrue(toasted(R.string.sure_password));
        register("rider1", "abc123", "abc123", "rider@mail");
        assertTrue(toasted(R.string.email_wrong_again));
        // Validation runs before any request, so the stub saw no register post at all.
        assertTrue(stub.requests("camera-cloud.example", "/user_register.php").isEmpty());
    }

    @Test
    public void validationRulesKeepTheirBounds() {
        GlobalApp rules = GlobalApp.getInstance();
        // Username length must be 4 to 15: "abc" (3 characters) and a 16-letter name both fail.
        assertTrue(rules.isValidUsername("abcd") && rules.isValidUsername("abcdefghijklmno"));
        assertFalse(rules.isValidUsername("abc") || rules.isValidUsername("abcdefghijklmnop"));
        // Passwords are 6 to 15 letters or digits. "abc12" is too short, "abc_123" holds an
        // underscore, and "abcdef1234567890" is 16 long.
        assertTrue(rules.isAlphanumericPassword("abc123") && rules.isAlphanumericPassword("ABCdef123456789"));
        assertFalse(rules.isAlphanumericPassword("abc12") || rules.isAlphanumericPassword("abc_123"));
        assertFalse(rules.isAlphanumericPassword("abcdef1234567890"));
        // An email needs an @ and a dot in its domain; dots and underscores before the @ are
        // accepted.
        assertTrue(rules.isValidEmail("rider.one@example.com") && rules.isValidEmail("a_b@x.co"));
        assertFalse(rules.isValidEmail("rider@mail") || rules.isValidEmail("rider.example.com"));
    }

    @Test
    public void registeredUserLogsInWithDevicesAndIsRemembered() {
        stub.addAccount("rider1", "abc123", "rider@example.com");
        // The device is linked to rider1, and after login it is stored locally under its SSID with
        // that user name.
        stub.addDevice("rider1", "H9", "iCam-Midland H9_01", "1234567890");
        ActivityController<NewLoginActivity> login = logIn("rider1", "abc123");
        // The remember box is ticked after the login click, while the request is pending. The name
        // is still prefilled on the next login screen built below.
        login.get().findViewById(R.id.cb_remember_passsword).performClick();
        assertTrue(waitFor(login.get()::isFinishing, 10000));

        // After login, the account is in the local database, and GlobalApp's session id maps back
        // to rider1 in the stub.
        UserInfo2 user = new AppDatabase().getUserInfo();
        assertEquals("rider1", user.getUsername());
        assertEquals("rider@example.com", user.getUseEmail());
        assertEquals("rider1", GlobalApp.getInstance().loginName);
        assertEquals("rider1", stub.sessionAccount(GlobalApp.getInstance().sessionId).username);
        assertEquals("https", stub.requests("camera-cloud.example", "/login.php").get(0).scheme);
        assertEquals("rider1", new AppDatabase().getDevicesBySsid("iCam-Midland H9_01").get(0).getUserName());

        // The first screen is destroyed before a new one is built, so the prefilled name must come
        // from stored data rather than from the old activity.
        login.pause().stop().destroy();
        NewLoginActivity next = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        assertEquals("rider1", shown(next, R.id.new_login_name));
    }

    @Test
    public void wrongPasswordOrUnknownUserIsRefused() {
        stub.addAccount("rider1", "abc123", "rider@example.com");
        NewLoginActivity wrong = logIn("rider1", "abc999").get();
        // A wrong password and an unknown user get the same user_not toast.
        assertTrue(waitFor(() -> toasted(R.string.user_not), 10000));
        // Cleared so the second wait cannot pass on the first toast.
        ShadowToast.reset();
        NewLoginActivity unknown = logIn("nobody", "abc123").get();
        assertTrue(waitFor(() -> toasted(R.string.user_not), 10000));
        assertFalse(wrong.isFinishing() || unknown.isFinishing());
        // Neither refused attempt leaves a session id.
        assertTrue(GlobalApp.getInstance().sessionId.isEmpty());
    }

    @Test
    public void loginScreenTogglesPasswordMailsItAndOpensRegister() {
        stub.addAccount("rider1", "abc123", "rider@example.com");
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.new_login_password);
        // The eye icon toggles: the first click shows the password as plain text, and the second
        // masks it again.
        login.findViewById(R.id.new_login_password_photo).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.new_login_password_photo).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        type(login, R.id.new_login_name, "rider1");
        // Forget uses the name typed in the field, and the stub records one mail for rider1.
        login.findViewById(R.id.new_login_forget).performClick();
        assertTrue(waitFor(() -> toasted(R.string.forget_pwd_success), 10000));
        assertEquals("rider1", stub.mailsSent().get(0));

        login.findViewById(R.id.new_login_register).performClick();
        assertEquals(MyselfRegister.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    private void loggedIn() {
        // The profile fields set on the stub account are the ones the profile screen must show
        // after login.
        WebApiStub.Account account = stub.addAccount("rider1", "abc123", "rider@example.com");
        account.nickname = "Rider";
        account.fullName = "Ann Rider";
        account.address = "1 Hill Road";
        account.phoneNumber = "555-0101";
        NewLoginActivity login = logIn("rider1", "abc123").get();
        assertTrue(waitFor(login::isFinishing, 10000));
    }

    private static File picture(String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Writes an 8x8 PNG into the external storage root and returns its file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        return file;
    }

    @Test
    public void profileEditWithNewAvatarIsSentAndShown() throws IOException {
        loggedIn();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as connected, because the profile submit refuses to send without it, as the
        // last test shows.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The avatar flow here needs WRITE_EXTERNAL_STORAGE granted in the shadow app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PersonalInfomationActivity profile = Robolectric.buildActivity(PersonalInfomationActivity.class).setup().get();
        assertEquals("rider@example.com", shown(profile, R.id.email_info));
        // number_info shows the nickname and photo_info shows the phone number.
        assertEquals("Rider", shown(profile, R.id.number_info));
        assertEquals("Ann Rider", shown(profile, R.id.name_info));
        assertEquals("1 Hill Road", shown(profile, R.id.address_info));
        assertEquals("555-0101", shown(profile, R.id.photo_info));

        profile.findViewById(R.id.eidt_all_add_devices).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.edit_layout).getVisibility());
        ImageView avatar = profile.findViewById(R.id.iv_image);
        avatar.performClick();
        ShadowActivity screen = shadowOf(profile);
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returning a picked picture makes the screen start a crop of it.
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("pick.png"))));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // No crop app runs under Robolectric, so the test writes temp_crop.jpg, the file the crop
        // result is read from. Clearing the avatar first makes the non-null check prove that this
        // file was loaded.
        picture("temp_crop.jpg");
        avatar.setImageDrawable(null);
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertNotNull(avatar.getDrawable());

        type(profile, R.id.edit_number_info, "Fast Rider");
        type(profile, R.id.edit_address_info, "2 Valley Road");
        // Submit sends the nickname and address with the new avatar as a file part named pic. On
        // success the screen finishes and GlobalApp's iconUrl takes the URL the stub stored.
        profile.findViewById(R.id.edit_set_button).performClick();
        assertTrue(waitFor(profile::isFinishing, 10000));
        assertTrue(toasted(R.string.submit_success));
        WebApiStub.Account account = stub.account("rider1");
        assertEquals("Fast Rider", account.nickname);
        assertTrue(stub.requests("profile.example", "/editUserInfo.php").get(0).files.containsKey("pic"));
        assertEquals(account.iconUrl, GlobalApp.getInstance().iconUrl);

        // A fresh profile screen shows the edited values, so they were kept locally as well as on
        // the stub.
        PersonalInfomationActivity again = Robolectric.buildActivity(PersonalInfomationActivity.class).setup().get();
        assertEquals("Fast Rider", shown(again, R.id.number_info));
        assertEquals("2 Valley Road", shown(again, R.id.address_info));
    }

    @Test
    public void profilePhotoPickIgnoresAnEmptyPickAndKeepsATurnedOriginal() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PersonalInfomationActivity profile = Robolectric.buildActivity(PersonalInfomationActivity.class).setup().get();
        ShadowActivity screen = shadowOf(profile);
        profile.findViewById(R.id.iv_image).performClick();
        // A pick result with no data starts no crop.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertNull(screen.getNextStartedActivityForResult());

        File photo = new File(Environment.getExternalStorageDirectory(), "turned.jpg");
        // A real 16x8 JPEG that carries an EXIF rotate-90 tag.
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] original = Files.readAllBytes(photo.toPath());
        profile.findViewById(R.id.iv_image).performClick();
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        // The picked file must stay byte for byte the same, and the crop must work on a different
        // file.
        assertArrayEquals(original, Files.readAllBytes(photo.toPath()));
        assertFalse(photo.getPath().equals(crop.getData().getPath()));
    }

    @Test
    public void profileSubmitsOnlyOnWifiAndItsAccountButtonOpensLogin() {
        loggedIn();
        PersonalInfomationActivity profile = Robolectric.buildActivity(PersonalInfomationActivity.class).setup().get();
        profile.findViewById(R.id.eidt_all_add_devices).performClick();
        // Wi-Fi is not set here, so submit only toasts wifi_no_connect and sends nothing.
        profile.findViewById(R.id.edit_set_button).performClick();
        assertTrue(toasted(R.string.wifi_no_connect));
        assertTrue(stub.requests("profile.example", "/editUserInfo.php").isEmpty());

        profile.findViewById(R.id.btn_account_change).performClick();
        // The account button opens the login screen and finishes the profile screen.
        assertEquals(NewLoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }
}
