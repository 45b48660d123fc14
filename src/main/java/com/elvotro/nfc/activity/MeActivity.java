/*
 * Shows the signed-in user's profile screen: it fills in the stored account, serial number and app
 * version, sizes the header to the screen width, and routes taps on its rows to the privacy pages
 * or to logout. Logout runs on a worker thread in LogoutRunnable, which reports a status code on
 * the "LOG_IN" event channel. The observer registered in onCreate turns each code into a toast
 * and, for codes 32 to 34, a jump to LoginActivity that closes this screen.
 */
package com.elvotro.nfc.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.elvotro.nfc.R;
import com.elvotro.nfc.util.NetUtil;
import com.elvotro.nfc.util.PreferenceUtil;
import com.elvotro.nfc.util.ScreenUtil;
import com.jeremyliao.liveeventbus.LiveEventBus;

import org.json.JSONObject;

public class MeActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "MeActivity";
    private Button btn_active;
    private TextView tv_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.back);

        // The layout's default text stays in place when no account has been saved, and the same
        // holds for the serial number below.
        TextView tv_account = findViewById(R.id.tv_account);
        String account = PreferenceUtil.getString(this, "ACCOUNT");
        if (!TextUtils.isEmpty(account)) {
            tv_account.setText(account);
        }

        TextView tv_sn = findViewById(R.id.tv_sn);
        String authCode = PreferenceUtil.getString(this, "EC_SN");
        if (!TextUtils.isEmpty(authCode)) {
            tv_sn.setText("SN " + authCode);
        }

        LinearLayout ll_head_bg = findViewById(R.id.ll_head_bg);
        float screenW = ScreenUtil.getScreenWidth(this);
        // The header keeps a 1082:683 width-to-height ratio. For example, a 1080-pixel-wide screen
        // gives 1080 * 683 / 1082 ≈ 681.7, which the int cast below truncates to 681 pixels.
        float headH = screenW * 683 / 1082f;
        LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) headH);
        ll_head_bg.setLayoutParams(headLp);

        RelativeLayout rl_log_out = findViewById(R.id.rl_log_out);
        rl_log_out.setOnClickListener(this);

        RelativeLayout rl_privacy = findViewById(R.id.rl_privacy);
        rl_privacy.setOnClickListener(this);

        RelativeLayout rl_user_protocol = findViewById(R.id.rl_user_protocol);
        rl_user_protocol.setOnClickListener(this);

        TextView tv_version = findViewById(R.id.tv_version);
        // If getVersion fails, it returns an empty string, so only the version label is shown.
        String version = getResources().getString(R.string.version) + getVersion();
        tv_version.setText(version);

        // Status codes posted by LogoutRunnable
        LiveEventBus.get("LOG_IN").observe(this, new Observer<Object>() {
            @Override
            public void onChanged(@Nullable Object o) {
                // Unboxing assumes every value posted on "LOG_IN" is an Integer; any other type
                // would throw here on the main thread.
                int status = (Integer) o;
                switch (status) {
                    // No stored token (32) and a 403 reply (34) both send the user to log in, but
                    // neither clears the saved token, unlike a successful logout.
                    case 32:
                    case 34:
                        Toast.makeText(MeActivity.this, R.string.login_first, Toast.LENGTH_SHORT).show();
                        Intent login = new Intent(MeActivity.this, LoginActivity.class);
                        startActivity(login);
                        finish();
                        break;
                    case 33:
                        // The token is cleared before LoginActivity starts, so a later
                        // LogoutRunnable run would post 32 instead of calling the server again.
                        PreferenceUtil.setString(MeActivity.this, "TOKEN", null);
                        Toast.makeText(MeActivity.this, R.string.logout_success, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MeActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    // A failed logout leaves the user on this screen with the token unchanged, so
                    // they can tap the row again.
                    case 35:
                        Toast.makeText(MeActivity.this, R.string.logout_fail, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key finishes the activity with result code 0x1100 and consumes the event.
            // The toolbar arrow goes through onBackPressed instead, so it does not set this
            // result.
            setResult(0x1100);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_active:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_log_out:
                // The network call must stay off the main thread. Each tap starts a separate
                // thread, and each thread posts its own status.
                new Thread(new LogoutRunnable()).start();
                break;
            case R.id.rl_privacy: {
                Intent privacy = new Intent(MeActivity.this, PrivacyActivity.class);
                // The two policy rows open the same activity and differ only in this extra: 0 for
                // the privacy row and 1 for the user protocol row.
                privacy.putExtra("URL_TYPE", 0);
                startActivity(privacy);
                break;
            }
            case R.id.rl_user_protocol: {
                Intent privacyActivity = new Intent(MeActivity.this, PrivacyActivity.class);
                privacyActivity.putExtra("URL_TYPE", 1);
                startActivity(privacyActivity);
                break;
            }
        }
    }

    /**
     * Runs off the main thread because it does a network call. Results go back only through
     * "LOG_IN": 32 means no stored token, 33 means code 200, 34 means code 403, and 35 means any
     * other code or a failed request.
     */
    private final class LogoutRunnable implements Runnable {
        @Override
        public void run() {
            try {
                String token = PreferenceUtil.getString(MeActivity.this, "TOKEN");
                if (TextUtils.isEmpty(token)) {
                    LiveEventBus.get("LOG_IN").post(32);
                } else {
                    // The request sends the stored token with an empty body. If the reply has no
                    // integer "code" field or is not valid JSON, the code jumps to the catch below
                    // and posts 35.
                    String result = NetUtil.postHttps("/front/system/logout", token, "");
                    JSONObject response = new JSONObject(result);
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                            LiveEventBus.get("LOG_IN").post(33);
                            break;
                        case 403:
                            LiveEventBus.get("LOG_IN").post(34);
                            break;
                        default:
                            LiveEventBus.get("LOG_IN").post(35);
                            break;
                    }
                }
            } catch (Exception e) {
                // Network and JSON failures count as a failed logout.
                e.printStackTrace();
                LiveEventBus.get("LOG_IN").post(35);
            }

        }
    }

    /**
     * Reads versionName from the package's own PackageInfo. Any lookup failure is logged and
     * leaves the initial empty string as the result.
     */
    private String getVersion() {
        String version = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
}
