package com.elvotro.nfc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvotro.nfc.AppTest;
import com.elvotro.nfc.R;
import com.elvotro.nfc.util.PreferenceUtil;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    @Before
    public void cleanStart() {
        // Writing null clears a value that an earlier test left in the shared preferences file.
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", null);
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "ACCOUNT", null);
        // Also clears the Facebook SDK's current token, so the Facebook tests start signed out.
        AccessToken.setCurrentAccessToken(null);
    }

    private LoginActivity open(boolean agreed) {
        LoginActivity activity = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((CheckBox) activity.findViewById(R.id.cb_aggre)).setChecked(agreed);
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks with no toast on record, so awaitToast waits for the click's own toast. */
    private static void click(Activity activity, int id) {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
    }

    private static void assertLoggedIn(Activity activity, String account) {
        // A successful login shows no toast here. The activity finishing is the signal, and then
        // result code 2 and both stored values are checked.
        await(activity::isFinishing);
        assertEquals(2, shadowOf(activity).getResultCode());
        assertNotNull(PreferenceUtil.getString(activity, "TOKEN"));
        assertEquals(account, PreferenceUtil.getString(activity, "ACCOUNT"));
    }

    @Test
    public void logsInWithMailAndPassword() {
        server.addUser("login@example.com", "secret");
        LoginActivity activity = open(true);
        // Both fields empty, then only the password empty: each gives the same empty-field toast.
        click(activity, R.id.btn_login);
        awaitToast(R.string.account_or_password_is_empty);
        type(activity, R.id.et_account, "login@example.com");
        click(activity, R.id.btn_login);
        awaitToast(R.string.account_or_password_is_empty);

        type(activity, R.id.et_pwd, "wrong");
        click(activity, R.id.btn_login);
        // A wrong password gives the failure toast and the screen stays open.
        awaitToast(R.string.login_fail);
        assertFalse(activity.isFinishing());

        type(activity, R.id.et_pwd, "secret");
        click(activity, R.id.btn_login);
        assertLoggedIn(activity, "login@example.com");
    }

    @Test
    public void everyButtonWaitsForTheAgreement() {
        server.addUser("gate@example.com", "secret");
        LoginActivity activity = open(false);
        type(activity, R.id.et_account, "gate@example.com");
        type(activity, R.id.et_pwd, "secret");
        // With the box unchecked, mail login, Google and Facebook each answer with the agree-first
        // toast, start nothing and store no token.
        for (int id : new int[]{R.id.btn_login, R.id.ll_google, R.id.ll_facebook}) {
            click(activity, id);
            awaitToast(R.string.agree_first);
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(PreferenceUtil.getString(activity, "TOKEN"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registersWithTheMailedCodeAndLogsIn() {
        String mail = "new@example.com";
        LoginActivity activity = open(true);
        // The register link turns the same button into sign-up and reveals the code row.
        click(activity, R.id.tv_register);
        assertEquals(activity.getString(R.string.sign_up), text(activity, R.id.btn_login));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_verify_code).getVisibility());

        type(activity, R.id.et_account, mail);
        click(activity, R.id.tv_get_verify_code);
        awaitToast(R.string.get_verification_code_success);
        assertEquals("000000", text(activity, R.id.et_verify_code));

        type(activity, R.id.et_verify_code, server.codeFor(mail));
        type(activity, R.id.et_pwd, "secret");
        type(activity, R.id.et_confirm_pwd, "secret");
        click(activity, R.id.btn_login);
        awaitToast(R.string.register_success);
        // After registering, the screen returns to login mode with the code row hidden, and the
        // typed mail and password remain, so the next click logs in.
        assertEquals(activity.getString(R.string.login), text(activity, R.id.btn_login));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_verify_code).getVisibility());

        click(activity, R.id.btn_login);
        assertLoggedIn(activity, mail);
    }

    @Test
    public void registerErrors() {
        String mail = "typo@example.com";
        LoginActivity activity = open(true);
        click(activity, R.id.tv_register);
        // Register with nothing filled in has its own empty-field toast.
        click(activity, R.id.btn_login);
        awaitToast(R.string.register_account_or_password_is_empty);

        type(activity, R.id.et_account, mail);
        click(activity, R.id.tv_get_verify_code);
        awaitToast(R.string.get_verification_code_success);
        type(activity, R.id.et_pwd, "secret");
        // A confirmation that differs only in letter case must count as a mismatch.
        type(activity, R.id.et_confirm_pwd, "secreT");
        click(activity, R.id.btn_login);
        awaitToast(R.string.password_is_not_same);

        String code = server.codeFor(mail);
        type(activity, R.id.et_verify_code, "000000".equals(code) ? "111111" : "000000");
        type(activity, R.id.et_confirm_pwd, "secret");
        click(activity, R.id.btn_login);
        awaitToast(R.string.register_fail);
        // A failed registration must leave the issued code unchanged.
        assertEquals(code, server.codeFor(mail));
    }

    /**
     * Enters password-change mode, where the account field is hidden and the old-password field is
     * used, fills the three fields and submits.
     */
    private static void modifyPassword(Activity activity, String old, String pwd) {
        click(activity, R.id.tv_modify_password);
        assertEquals(activity.getString(R.string.modify_password), text(activity, R.id.btn_login));
        assertEquals(View.GONE, activity.findViewById(R.id.et_account).getVisibility());
        type(activity, R.id.et_old_pwd, old);
        type(activity, R.id.et_pwd, pwd);
        type(activity, R.id.et_confirm_pwd, pwd);
        click(activity, R.id.btn_login);
    }

    @Test
    public void changesThePasswordAndTheNewOneLogsIn() throws Exception {
        String mail = "change@example.com";
        LoginActivity activity = open(true);
        PreferenceUtil.setString(activity, "ACCOUNT", mail);
        PreferenceUtil.setString(activity, "TOKEN", login(mail, "old"));
        modifyPassword(activity, "old", "new");
        awaitToast(R.string.modify_password_success);
        // After the change, the stored account is shown in the account field, so one click logs in
        // with the new password still typed.
        assertEquals(mail, text(activity, R.id.et_account));
        click(activity, R.id.btn_login);
        assertLoggedIn(activity, mail);
    }

    @Test
    public void changePasswordErrors() throws Exception {
        String mail = "nochange@example.com";
        LoginActivity activity = open(true);
        // With no token stored, the screen asks for a login and drops back to login mode with the
        // old-password field hidden.
        modifyPassword(activity, "old", "new");
        awaitToast(R.string.login_first);
        assertEquals(activity.getString(R.string.login), text(activity, R.id.btn_login));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_account).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.et_old_pwd).getVisibility());

        PreferenceUtil.setString(activity, "TOKEN", "expired");
        modifyPassword(activity, "old", "new");
        awaitToast(R.string.login_first);

        PreferenceUtil.setString(activity, "TOKEN", login(mail, "old"));
        // A valid token with the wrong old password fails the change, and the screen stays in
        // change mode.
        modifyPassword(activity, "wrong", "new");
        awaitToast(R.string.modify_password_fail);
        assertEquals(activity.getString(R.string.modify_password), text(activity, R.id.btn_login));
    }

    @Test
    public void forgotPasswordIsNotThereYet() {
        LoginActivity activity = open(false);
        click(activity, R.id.tv_forget_password);
        // The forgot-password link only shows a toast and keeps the screen open.
        awaitToast(R.string.develping);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyReturns4352() {
        LoginActivity activity = open(false);
        // onKeyDown must consume the back key and finish with result code 4352.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(4352, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    private static ShadowActivity.IntentForResult started(Activity activity, String action, int requestCode) {
        // Takes the next activity started for a result and checks both its action and its request
        // code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    @Test
    public void googleAccountLogsIn() {
        LoginActivity activity = open(true);
        click(activity, R.id.ll_google);
        // The Google picker must be started with request code 2.
        Intent picker = started(activity, SignInClient.ACTION_BEGIN_SIGN_IN, 2).intent;
        // The credential extras the picker returns: mail, ID token, display name and picture
        // address. The mail must become the stored account.
        Intent data = new Intent()
                .putExtra(SignInCredential.EXTRA_ID, "g@example.com")
                .putExtra(SignInCredential.EXTRA_ID_TOKEN, "google-id-token")
                .putExtra(SignInCredential.EXTRA_DISPLAY_NAME, "G User")
                .putExtra(SignInCredential.EXTRA_PROFILE_PICTURE_URI, "https://pics.example/g.png");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        assertLoggedIn(activity, "g@example.com");
    }

    @Test
    public void googlePickerWithoutCredentialLeavesTheScreenOpen() {
        LoginActivity activity = open(true);
        click(activity, R.id.ll_google);
        Intent picker = started(activity, SignInClient.ACTION_BEGIN_SIGN_IN, 2).intent;
        // A cancelled picker with no credential must store nothing and leave the screen open.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
        idle();
        assertFalse(activity.isFinishing());
        assertNull(PreferenceUtil.getString(activity, "TOKEN"));
    }

    @Test
    public void facebookAccountLogsInWithTheProfileMail() throws Exception {
        LoginActivity activity = open(true);
        click(activity, R.id.ll_facebook);
        Intent login = started(activity, LoginManager.ACTION_LOGIN, LoginManager.LOGIN_REQUEST_CODE).intent;
        // Profile JSON with id, name, email and a nested picture URL; the email must become the
        // stored account.
        JSONObject profile = new JSONObject().put("id", "1001").put("name", "F User").put("email", "f@example.com")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://pics.example/f.png")));
        Intent data = new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-token")
                .putExtra(LoginManager.EXTRA_APP_ID, "fb-app")
                .putExtra(LoginManager.EXTRA_PROFILE, profile.toString());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, data);
        assertLoggedIn(activity, "f@example.com");
        // The SDK's current token must be the one delivered in the result.
        assertEquals("fb-token", AccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void cancelledFacebookLoginChangesNothing() {
        LoginActivity activity = open(true);
        click(activity, R.id.ll_facebook);
        Intent login = started(activity, LoginManager.ACTION_LOGIN, LoginManager.LOGIN_REQUEST_CODE).intent;
        // A cancelled result with null data.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(activity.isFinishing());
        assertNull(PreferenceUtil.getString(activity, "TOKEN"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void agreementLinksOpenPrivacyPolicyAndUserAgreement() {
        LoginActivity activity = open(false);
        TextView privacy = activity.findViewById(R.id.tv_privacy);
        Spanned text = (Spanned) privacy.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The two spans come in text order, so the first must open type 0 and the second type 1.
        String[] names = {"Privacy Policy", "User Agreement"};
        for (int type = 0; type < 2; type++) {
            assertEquals(names[type], text.subSequence(text.getSpanStart(links[type]), text.getSpanEnd(links[type])).toString());
            links[type].onClick(privacy);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(type, intent.getIntExtra("URL_TYPE", -1));
        }
    }
}
