/*
 * Runs one screen that switches between mail login, sign-up with an emailed verification code, and
 * password change, and also starts Google One Tap and Facebook sign-in. Each press first checks
 * the visible fields, then hands the network call to a worker Runnable or thread. On success the
 * worker stores ACCOUNT and TOKEN in preferences, and it always posts an integer status on the
 * LiveEventBus channel "LOG_IN". The observer set up in onCreate turns each status into a toast, a
 * mode change, or a finish with result code 2. The model field is shared state: onClick reads it
 * to pick an action, and onClick and the observer rewrite it along with the fields that are shown.
 */
package com.elvotro.nfc.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.elvotro.nfc.R;
import com.elvotro.nfc.util.NetUtil;
import com.elvotro.nfc.util.PreferenceUtil;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switch serves every view that onCreate registers with this listener. The model
 * field, 0 for login, 1 for sign-up and 2 for password change, decides what btn_login does.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "LoginActivity";

    private EditText et_account;
    private EditText et_pwd;

    private EditText et_old_pwd;
    private EditText et_confirm_pwd;

    private LinearLayout ll_verify_code;
    private EditText et_verify_code;
    private TextView tv_get_verify_code;

    /**
     * This box must be checked before btn_login, ll_google or ll_facebook can go on. Requesting a
     * verification code and switching modes don't check it.
     */
    private CheckBox cb_aggre;

    private TextView tv_forget_password;
    private TextView tv_modify_password;
    private Button btn_login;

    /**
     * Only a label: mode changes swap its text along with tv_register, and it gets no click
     * listener here.
     */
    private TextView tv_has_account;
    private TextView tv_register;
    //1,注册模式，0，登陆模式 2修改密码模式
    private int model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The screen opens in login mode. The verify-code row and confirm field keep their layout
        // visibility until a mode switch sets them.
        model = 0;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar exists at this
        // point.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow goes through onBackPressed, not onKeyDown, so it finishes without the
                // 4352 result code that the hardware back key sets.
                onBackPressed();
            }
        });
        toolbar.setTitle(R.string.back);
        setSpannableText();
        cb_aggre = findViewById(R.id.cb_aggre);
        et_old_pwd = findViewById(R.id.et_old_pwd);
        et_account = findViewById(R.id.et_account);
        et_pwd = findViewById(R.id.et_pwd);
        tv_modify_password = findViewById(R.id.tv_modify_password);
        tv_modify_password.setOnClickListener(this);

        tv_forget_password = findViewById(R.id.tv_forget_password);
        tv_forget_password.setOnClickListener(this);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);

        tv_has_account = findViewById(R.id.tv_has_account);
        tv_register = findViewById(R.id.tv_register);
        tv_register.setOnClickListener(this);

        ll_verify_code = findViewById(R.id.ll_verify_code);
        et_verify_code = findViewById(R.id.et_verify_code);
        tv_get_verify_code = findViewById(R.id.tv_get_verify_code);
        tv_get_verify_code.setOnClickListener(this);
        et_confirm_pwd = findViewById(R.id.et_confirm_pwd);

        findViewById(R.id.ll_google).setOnClickListener(this);

        findViewById(R.id.ll_facebook).setOnClickListener(this);
        // Every worker in this class reports here with Integers posted from background threads.
        // The observer is bound to this activity's lifecycle and gets each value on the main
        // thread, where toast and view calls are allowed.
        LiveEventBus
                .get("LOG_IN")
                .observe(this, new Observer<Object>() {
                    @Override
                    public void onChanged(Object o) {
                        // Every post on LOG_IN in this class is an autoboxed int, so the cast
                        // unboxes it. The codes are: 0/1 for login, 2/3 for sign-up, 16/17 for the
                        // verification code, 32/34 when no token is stored or the server returns
                        // 403, and 33/35 for the password change.
                        int state = (int) o;
                        if (state == 1) {//登录失败
                            Toast.makeText(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
                        } else if (state == 0) {//登录成功
                            // Result code 2 tells the launching activity that login succeeded. The
                            // worker has already saved ACCOUNT and TOKEN before posting 0.
                            setResult(2);
                            finish();
                        } else if (state == 2) {//注册成功
                            Toast.makeText(LoginActivity.this, R.string.register_success, Toast.LENGTH_SHORT).show();
                            // After sign-up the screen returns to login mode. The typed account
                            // and password stay in their fields, so pressing btn_login next logs
                            // in with them.
                            model = 0;
                            ll_verify_code.setVisibility(View.GONE);
                            et_confirm_pwd.setVisibility(View.GONE);
                            btn_login.setText(R.string.login);
                            tv_has_account.setText(R.string.no_account);
                            tv_register.setText(R.string.sign_up);
                        } else if (state == 3) {//注册失败
                            Toast.makeText(LoginActivity.this, R.string.register_fail, Toast.LENGTH_SHORT).show();
                        } else if (state == 16) {//获取验证码成功
                            Toast.makeText(LoginActivity.this, R.string.get_verification_code_success, Toast.LENGTH_SHORT).show();
                            et_verify_code.setText("000000");
                        } else if (state == 17) {//获取验证码失败
                            Toast.makeText(LoginActivity.this, R.string.get_verification_code_fail, Toast.LENGTH_SHORT).show();
                        } else if (state == 32 || state == 34) {//TOKEN过期或者还没有登陆就就行修改密码操作会出现此状态
                            Toast.makeText(LoginActivity.this, R.string.login_first, Toast.LENGTH_SHORT).show();
                            // Both codes reset to login mode and prefill the last stored account,
                            // undoing what the tv_modify_password switch hid and showed.
                            model = 0;
                            et_account.setVisibility(View.VISIBLE);
                            et_account.setText(PreferenceUtil.getString(LoginActivity.this, "ACCOUNT"));
                            et_old_pwd.setVisibility(View.GONE);
                            et_confirm_pwd.setVisibility(View.GONE);
                            btn_login.setText(R.string.login);
                            tv_has_account.setText(R.string.no_account);
                            tv_register.setText(R.string.sign_up);
                            ll_verify_code.setVisibility(View.GONE);
                        } else if (state == 33) {//修成密码成功
                            Toast.makeText(LoginActivity.this, R.string.modify_password_success, Toast.LENGTH_SHORT).show();
                            // This is the same reset as for 32/34. et_pwd is not cleared, so it
                            // still holds the new password for the next login press.
                            model = 0;
                            et_account.setVisibility(View.VISIBLE);
                            et_account.setText(PreferenceUtil.getString(LoginActivity.this, "ACCOUNT"));
                            et_old_pwd.setVisibility(View.GONE);
                            et_confirm_pwd.setVisibility(View.GONE);
                            btn_login.setText(R.string.login);
                            tv_has_account.setText(R.string.no_account);
                            tv_register.setText(R.string.sign_up);
                            ll_verify_code.setVisibility(View.GONE);
                        } else if (state == 35) {//修成密码失败
                            Toast.makeText(LoginActivity.this, R.string.modify_password_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // The One Tap client and request are built once here, and each ll_google press reuses
        // them. The request accepts both saved passwords and Google ID tokens, but
        // onActivityResult acts only when an ID token is present.
        oneTapClient = Identity.getSignInClient(LoginActivity.this);
        signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId(getString(R.string.default_web_client_id2))
                        // Show all accounts, not only those previously used to sign in.
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                // Automatically sign in when exactly one credential is retrieved.
                .setAutoSelectEnabled(true)
                .build();

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null){
            accessToken.isExpired();
        }

        // The manager must exist before any result arrives, because onActivityResult passes every
        // result to it without a check.
        callbackManager = CallbackManager.Factory.create();
        login_button = findViewById(R.id.login_button);
        login_button.setPermissions(Arrays.asList(EMAIL));
        // The callback is registered on the LoginManager singleton, which ll_facebook also uses.
        // Success goes to getInfo, while cancel and error leave the screen as it is.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getInfo(loginResult);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This call comes first and runs for every request code, so the Facebook SDK can pick out
        // its own results before the One Tap check below.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // REQ_ONE_TAP matches the request code that the ll_google branch passes to
            // startIntentSenderForResult.
            case REQ_ONE_TAP:
                try {
                    // This throws ApiException when the intent holds no credential, for example
                    // when the user dismissed the sheet. The catch then ends the flow with no
                    // status posted.
                    SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                    String idToken = credential.getGoogleIdToken();
                    String user = credential.getId();
                    String pwd = credential.getPassword();
                    String profilePictureUri = credential.getProfilePictureUri() != null
                            ? credential.getProfilePictureUri().toString() : null;
                    String displayName = credential.getDisplayName();
                    String familyName = credential.getFamilyName();
                    String givenName = credential.getGivenName();
                    String phoneNumber = credential.getPhoneNumber();
                    // A saved-password credential has no ID token, so it is not sent anywhere.
                    // Only the ID-token path reaches the server.
                    if (idToken !=  null) {
                        // Got an ID token from Google. Use it to authenticate
                        // with your backend.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                login(displayName, familyName, givenName, idToken, phoneNumber, profilePictureUri, user);
                            }
                        }.start();
                    }
                } catch (ApiException e) {

                }
                break;
        }
    }

    /**
     * Marks two clickable ranges counted back from the end of the localized
     * R.string.privacy_agree. The offsets fit only the exact text of each translation.
     */
    public void setSpannableText() {
        TextView tv_privacy = findViewById(R.id.tv_privacy);
        String text = getResources().getString(R.string.privacy_agree);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage() + "-" + locale.getCountry();
        int privacyStart, privacyEnd, agreementStart, agreementEnd;
        // Language and country form the key, so zh with CN gives zh-CN. Only that exact pair uses
        // the short offsets; zh-TW or any other locale takes the longer ones.
        if ("zh-CN".equals(language)) {
            // For a 20-character string, privacy covers [11,15) and agreement covers [16,20), and
            // the character at 15 stays plain.
            privacyStart = builder.length() - 9;
            privacyEnd = builder.length() - 5;
            agreementStart = builder.length() - 4;
            agreementEnd = builder.length();
        } else {
            // For a 50-character string, privacy covers [17,31) and agreement covers [36,50). The
            // string must be at least 33 characters long, or setSpan rejects the negative start.
            privacyStart = builder.length() - 33;
            privacyEnd = builder.length() - 19;
            agreementStart = builder.length() - 14;
            agreementEnd = builder.length();
        }
        // The two flags differ only in whether text inserted at a span edge joins the span. The
        // builder is not edited after this, so both spans behave the same.
        builder.setSpan(new TextPrivacyClick(), privacyStart, privacyEnd, 
        	Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new TextAgreementClick(), agreementStart, agreementEnd, 
        	Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight color means tapping a link shows no highlight box.
        tv_privacy.setHighlightColor(Color.TRANSPARENT);
        tv_privacy.setText(builder);
    }

    /**
     * Red text with the underline removed, the same as the agreement span. The only difference
     * between the two spans is the URL_TYPE extra: 0 here and 1 for the agreement.
     */
    private class TextPrivacyClick extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.RED);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(LoginActivity.this, PrivacyActivity.class);
            intent.putExtra("URL_TYPE", 0);
            startActivity(intent);
        }
    }

    private class TextAgreementClick extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.RED);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(LoginActivity.this, PrivacyActivity.class);
            intent.putExtra("URL_TYPE", 1);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the hardware back key sets 4352 before finishing. Returning true stops the default
        // back handling from running afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(4352);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // tv_privacy and tv_user_agreement open the same two pages as the spans, with URL_TYPE 0
        // and 1.
        switch (v.getId()) {
            case R.id.tv_forget_password:
                Toast.makeText(this, R.string.develping, Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_login:
                // The agreement check comes before the mode check, so it blocks login, sign-up and
                // password change alike.
                if (!cb_aggre.isChecked()) {
                    Toast.makeText(this, R.string.agree_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (model == 0) {//登录
                    // The check sees the raw text, and only LoginRunnable trims it. An account of
                    // three spaces passes here and is sent as an empty string.
                    String account = et_account.getText().toString();
                    if (TextUtils.isEmpty(account)) {
                        Toast.makeText(this, R.string.account_or_password_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String pwd = et_pwd.getText().toString();
                    if (TextUtils.isEmpty(pwd)) {
                        Toast.makeText(this, R.string.account_or_password_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new Thread(new LoginRunnable(account, pwd)).start();
                } else if (model == 1) {//注册
                    // The checks run in the order account, code, password, confirm, so only the
                    // first empty field shows a toast. All four share the same message.
                    String account = et_account.getText().toString();
                    if (TextUtils.isEmpty(account)) {
                        Toast.makeText(this, R.string.register_account_or_password_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String verifycode = et_verify_code.getText().toString();
                    if (TextUtils.isEmpty(verifycode)) {
                        Toast.makeText(this, R.string.register_account_or_password_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String pwd = et_pwd.getText().toString();
                    if (TextUtils.isEmpty(pwd)) {
                        Toast.makeText(this, R.string.register_account_or_password_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String confirmpwd = et_confirm_pwd.getText().toString();
                    if (TextUtils.isEmpty(confirmpwd)) {
                        Toast.makeText(this, R.string.register_account_or_password_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The comparison happens before trimming: "abc" and "abc " fail here, even
                    // though the worker would send both as abc.
                    if (!pwd.equals(confirmpwd)) {
                        Toast.makeText(this, R.string.password_is_not_same, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new Thread(new SignupRunnable(verifycode, account, pwd)).start();
                } else if (model == 2) {//修改密码
                    // No account is read, since that field is hidden in this mode. The request
                    // carries the stored TOKEN instead.
                    String oldpwd = et_old_pwd.getText().toString();
                    if (TextUtils.isEmpty(oldpwd)) {
                        Toast.makeText(this, R.string.register_account_or_password_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String pwd = et_pwd.getText().toString();
                    if (TextUtils.isEmpty(pwd)) {
                        Toast.makeText(this, R.string.register_account_or_password_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String confirmpwd = et_confirm_pwd.getText().toString();
                    if (TextUtils.isEmpty(confirmpwd)) {
                        Toast.makeText(this, R.string.register_account_or_password_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!pwd.equals(confirmpwd)) {
                        Toast.makeText(this, R.string.password_is_not_same, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new Thread(new ModifyPasswordRunnable(pwd, oldpwd)).start();
                }
                break;
            case R.id.tv_privacy:
                Intent intent = new Intent(this, PrivacyActivity.class);
                intent.putExtra("URL_TYPE", 0);
                startActivity(intent);
                break;
            case R.id.tv_user_agreement:
                Intent intent2 = new Intent(this, PrivacyActivity.class);
                intent2.putExtra("URL_TYPE", 1);
                startActivity(intent2);
                break;
            case R.id.tv_register:
                // This link switches between modes 0 and 1; from mode 2 it goes back to login mode.
                if (model == 0) {//注册模式
                    // Switching to sign-up clears all four fields, so nothing typed for login is
                    // sent as registration data.
                    model = 1;
                    btn_login.setText(R.string.sign_up);
                    et_account.setText("");
                    et_verify_code.setText("");
                    et_pwd.setText("");
                    et_confirm_pwd.setText("");
                    ll_verify_code.setVisibility(View.VISIBLE);
                    et_confirm_pwd.setVisibility(View.VISIBLE);
                    tv_has_account.setText(R.string.has_account);
                    tv_register.setText(R.string.login);
                } else if (model == 1 || model == 2) {//登录模式
                    // Leaving sign-up or password change refills the account from the last value
                    // stored under ACCOUNT. It also restores the fields that tv_modify_password
                    // hid.
                    model = 0;
                    btn_login.setText(R.string.login);

                    ll_verify_code.setVisibility(View.GONE);
                    et_confirm_pwd.setVisibility(View.GONE);

                    et_account.setVisibility(View.VISIBLE);
                    et_account.setText(PreferenceUtil.getString(this, "ACCOUNT"));

                    et_old_pwd.setVisibility(View.GONE);
                    et_confirm_pwd.setVisibility(View.GONE);

                    tv_has_account.setText(R.string.no_account);
                    tv_register.setText(R.string.sign_up);
                }
                break;
            case R.id.tv_get_verify_code:
                // This reads the account field whatever the mode. In password-change mode the
                // field is hidden but still holds its last text.
                String account = et_account.getText().toString();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, R.string.account_or_password_is_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new GetVerifyCodeRunnable(account)).start();
                break;
            case R.id.tv_modify_password:
                // Only the account, old-password and confirm fields, the two cleared inputs and
                // the button label change here. A later press on tv_register returns to login mode
                // from mode 2.
                model = 2;
                et_account.setVisibility(View.GONE);

                et_old_pwd.setVisibility(View.VISIBLE);
                et_confirm_pwd.setVisibility(View.VISIBLE);
                btn_login.setText(R.string.modify_password);
                et_pwd.setText("");
                et_confirm_pwd.setText("");
                break;
            case R.id.ll_google:
                if (!cb_aggre.isChecked()) {
                    Toast.makeText(this, R.string.agree_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                // beginSignIn is asynchronous. Its success listener, bound to this activity,
                // launches the account picker, whose answer returns to onActivityResult under
                // REQ_ONE_TAP.
                oneTapClient.beginSignIn(signInRequest)
                        .addOnSuccessListener(LoginActivity.this, new OnSuccessListener<BeginSignInResult>() {
                            @Override
                            public void onSuccess(BeginSignInResult result) {
                                try {
                                    startIntentSenderForResult(
                                            result.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
                                            null, 0, 0, 0);
                                } catch (IntentSender.SendIntentException e) {
                                }
                            }
                        })
                        .addOnFailureListener(LoginActivity.this, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
                break;
            case R.id.ll_facebook:
                if (!cb_aggre.isChecked()) {
                    Toast.makeText(this, R.string.agree_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                // This asks only for public_profile. The result goes through onActivityResult and
                // callbackManager to the callback registered in onCreate.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile"));
                break;
        }
    }

    /**
     * Posts the trimmed credentials and reports 0 or 1 on LOG_IN. A network or parse exception
     * reports 1 as well.
     */
    private final class LoginRunnable implements Runnable {
        String account;
        String pwd;

        public LoginRunnable(String account, String pwd) {
            // Trimming happens after the activity's emptiness checks, so the ACCOUNT saved on
            // success is the trimmed form.
            this.account = account.trim();
            this.pwd = pwd.trim();
        }

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("mail", account);
                params.put("password", pwd);
                String data = new JSONObject(params).toString();
                // The second argument is the token slot, which stays null for login and sign-up.
                // ModifyPasswordRunnable fills it.
                String result = NetUtil.postHttps("/front/system/login", null, data);
                JSONObject resultjson = new JSONObject(result);
                int code = resultjson.getInt("code");
                if (code == 200) {
                    String token = resultjson.getString("data");
                    // Preferences are written before 0 is posted, because the observer finishes
                    // the activity as soon as it sees 0.
                    PreferenceUtil.setString(LoginActivity.this, "ACCOUNT", account);
                    // An empty data field still counts as success. Any TOKEN stored earlier is
                    // then left in place.
                    if (!TextUtils.isEmpty(token)) {
                        PreferenceUtil.setString(LoginActivity.this, "TOKEN", token);
                    }
                    LiveEventBus.get("LOG_IN").post(0);
                } else {
                    LiveEventBus.get("LOG_IN").post(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LiveEventBus.get("LOG_IN").post(1);
            }
        }
    }

    /**
     * Posts code 2 on a 200 reply and 3 on any other code or an exception.
     */
    private final class SignupRunnable implements Runnable {
        String account;
        String pwd;
        String code;

        /**
         * The argument order is code, account, password, matching the call in onClick.
         */
        public SignupRunnable(String code, String account, String pwd) {
            this.code = code.trim();
            this.account = account.trim();
            this.pwd = pwd.trim();
        }

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("code", code);
                params.put("mail", account);
                params.put("password", pwd);
                String data = new JSONObject(params).toString();
                String result = NetUtil.postHttps("/front/systemUser/register", null, data);
                JSONObject resultjson = new JSONObject(result);
                // This local variable shadows the field of the same name, which has already been
                // put into the request body.
                int code = resultjson.getInt("code");
                if (code == 200) {
                    LiveEventBus.get("LOG_IN").post(2);
                } else {
                    LiveEventBus.get("LOG_IN").post(3);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LiveEventBus.get("LOG_IN").post(3);
            }
        }
    }

    /**
     * Asks the server to send a code to the given mail. It answers 16 or 17 on LOG_IN, and 17 on
     * an exception.
     */
    private final class GetVerifyCodeRunnable implements Runnable {
        String account;

        public GetVerifyCodeRunnable(String account) {
            this.account = account.trim();
        }

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("mail", account);
                String data = new JSONObject(params).toString();
                String result = NetUtil.postHttps("/front/verification/systemRegister", null, data);
                JSONObject resultjson = new JSONObject(result);
                int code = resultjson.getInt("code");
                if (code == 200) {
                    LiveEventBus.get("LOG_IN").post(16);
                } else {
                    LiveEventBus.get("LOG_IN").post(17);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LiveEventBus.get("LOG_IN").post(17);
            }
        }
    }

    /**
     * Sends the old and new passwords with the stored TOKEN. It posts 32 when no token is stored,
     * 33 on 200, 34 on 403, and 35 on any other code or an exception.
     */
    private final class ModifyPasswordRunnable implements Runnable {
        String pwd;
        String oldpwd;

        /**
         * The new password comes first and the old one second, matching the call in onClick.
         */
        public ModifyPasswordRunnable(String pwd, String oldpwd) {
            this.pwd = pwd.trim();
            this.oldpwd = oldpwd.trim();
        }

        @Override
        public void run() {
            try {
                String token = PreferenceUtil.getString(LoginActivity.this, "TOKEN");
                // No request is made without a token, so a user who never logged in gets 32 right
                // away and the observer returns to login mode.
                if (TextUtils.isEmpty(token)) {
                    LiveEventBus.get("LOG_IN").post(32);
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("newPassword", pwd);
                    params.put("oldPassword", oldpwd);
                    String data = new JSONObject(params).toString();
                    String result = NetUtil.postHttps("/front/systemUser/editPassword", token, data);
                    JSONObject resultjson = new JSONObject(result);
                    int code = resultjson.getInt("code");
                    if (code == 200) {
                        LiveEventBus.get("LOG_IN").post(33);
                    } else if (code == 403) {
                        LiveEventBus.get("LOG_IN").post(34);
                    } else {
                        LiveEventBus.get("LOG_IN").post(35);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LiveEventBus.get("LOG_IN").post(35);
            }
        }
    }

    /**
     * The permission handed to login_button. ll_facebook asks for public_profile instead.
     */
    private static final String EMAIL = "email";
    private SignInClient oneTapClient;
    private BeginSignInRequest signInRequest;
    /**
     * Request code for the One Tap pending intent, compared in onActivityResult.
     */
    private static final int REQ_ONE_TAP = 2;

    private boolean showOneTapUI = true;

    LoginButton login_button;
    // Create a new Facebook Callback Manager.
    CallbackManager callbackManager;

    /**
     * Runs after a Facebook login succeeds. An asynchronous Graph me request fetches the fields
     * named in the bundle, and its callback starts a thread that calls the three-argument login.
     */
    private void getInfo(LoginResult loginResult) {
        // 1. 通过获取当前的accessToken，获取网络请求
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            //完成获取用户个人信息的回调
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A null object means the Graph call returned no data. Nothing is then posted on
                // LOG_IN, and the screen stays open.
                if (object == null) {
                    return;
                }
                //获取用户APPid
                String appid = object.optString("id");
                //获取用户名字
                String name = object.optString("name");
                //获取用户性别
                String gender = object.optString("gender");
                //获取用户邮箱
                String email = object.optString("email");
                //获取用户语言
                String locale = object.optString("locale");
                //拿到用户头像的url
                JSONObject picObject = object.optJSONObject("picture");
                JSONObject data = picObject.optJSONObject("data");
                String url = data.optString("url");
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // The application id of the access token is sent as appId, not the user id
                        // read above. The email is empty when Graph returns none, because
                        // optString gives an empty string.
                        login(loginResult.getAccessToken().getApplicationId(), email, loginResult.getAccessToken().getToken());
                    }
                }.start();
            }
        });
        // The parameters must be set before executeAsync. The fields list decides which keys the
        // callback can read.
        Bundle bundle = new Bundle();
        //这里是要请求那些数据
        bundle.putString("fields", "id,name,email,link,gender,birthday,picture,locale,updated_time,timezone,age_range,first_name,last_name");
        request.setParameters(bundle);
        request.executeAsync();
    }

    /**
     * Runs on a worker thread. On 200 it stores the email as ACCOUNT and the returned data as
     * TOKEN, then posts 0. Any other code or a JSON parse error posts 1.
     */
    private void login(String appid, String email, String token) {
        Map<String, String> params = new HashMap<>();
        params.put("appId", appid);
        params.put("email", email);
        params.put("token", token);
        String data = new JSONObject(params).toString();
        String result = NetUtil.postHttps("https://api.nfc-service.example/front/system/loginByFacebookUser", null, "FacebookThirdLoginDTO", data);
        try {
            JSONObject resultjson = new JSONObject(result);
            int code = resultjson.getInt("code");
            if (code == 200) {
                String token2 = resultjson.getString("data");
                String msg = resultjson.getString("msg");
                PreferenceUtil.setString(LoginActivity.this, "ACCOUNT", email);
                PreferenceUtil.setString(LoginActivity.this, "TOKEN", token2);
                LiveEventBus.get("LOG_IN").post(0);
            } else {
                LiveEventBus.get("LOG_IN").post(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LiveEventBus.get("LOG_IN").post(1);
        }
    }

    /**
     * Google counterpart of the Facebook login. It sends the One Tap credential fields, where
     * idToken is non-null because of the check in onActivityResult. On success it stores the
     * credential id as ACCOUNT before posting 0.
     */
    private void login(String displayName, String familyName, String givenName, String idToken,
                       String phoneNumber, String profilePictureUri, String userName) {
        Map<String, String> params = new HashMap<>();
        params.put("displayName", displayName);
        params.put("familyName", familyName);
        params.put("givenName", givenName);
        params.put("idToken", idToken);
        params.put("phoneNumber", phoneNumber);
        params.put("profilePictureUri", profilePictureUri);
        params.put("userName", userName);
        String data = new JSONObject(params).toString();
        String result = NetUtil.postHttps("https://api.nfc-service.example/front/system/loginByGoogleUser", null, "FacebookThirdLoginDTO", data);
        try {
            JSONObject resultjson = new JSONObject(result);
            int code = resultjson.getInt("code");
            if (code == 200) {
                String token2 = resultjson.getString("data");
                String msg = resultjson.getString("msg");
                PreferenceUtil.setString(LoginActivity.this, "ACCOUNT", userName);
                PreferenceUtil.setString(LoginActivity.this, "TOKEN", token2);
                LiveEventBus.get("LOG_IN").post(0);
            } else {
                LiveEventBus.get("LOG_IN").post(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LiveEventBus.get("LOG_IN").post(1);
        }
    }
}
