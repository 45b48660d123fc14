/*
 * Drives the main screen for an NFC-tagged device: it reads the device's usage count, battery
 * level, lock flag and heating level from a URI string or directly from an NFC-A tag, shows them,
 * and writes lock or heating changes back to the tag. Taps on the lock icon or the vertical seek
 * bar start background Runnables that call HTTPS endpoints and report outcomes as integer codes on
 * the "GET_CLIENT_ID" LiveEventBus channel. The observer registered in onCreate turns each code
 * into a toast, a login screen, a page load or a pending tag write. A write is armed by setting
 * canWriteNfc while the bottom dialog is showing, and the next tag delivered through foreground
 * dispatch to onNewIntent performs it; otherwise a tap only reads. The old* fields hold snapshots
 * that cancel and failure paths restore, and path holds the device URI from which all Runnables
 * except ActiveRunnable derive the serial number.
 */
package com.elvotro.nfc.activity;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.elvotro.nfc.NfcUtils;
import com.elvotro.nfc.R;
import com.elvotro.nfc.UriPrefix;
import com.elvotro.nfc.customerview.MyVerticalSeekBar;
import com.elvotro.nfc.util.DensityUtil;
import com.elvotro.nfc.util.FMUtil;
import com.elvotro.nfc.util.NetUtil;
import com.elvotro.nfc.util.PreferenceUtil;
import com.elvotro.nfc.util.PrintCipher;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = MainActivity.class.getSimpleName();
    protected NfcAdapter mNfcAdapter;
    private boolean canReadNfc;
    /**
     * Arms the next tag tap as a write. It is set once a lock or heating change is ready, and
     * onNewIntent clears it before attempting the write.
     */
    private boolean canWriteNfc;
    /**
     * Intent aimed at this activity class, handed to NFC foreground dispatch so discovered tags
     * are delivered to this activity while it is resumed.
     */
    private PendingIntent mPendingIntent;
    /**
     * Device URI. The Runnables take the text after its last '/' and keep what comes before the
     * first '_' as the serial number, and parseNdefUri reads fixed character offsets from that
     * same segment.
     */
    String path;
    /**
     * Page address returned by the getClientId call; it is loaded into the WebView when code 0
     * arrives on the bus.
     */
    String url;
    /**
     * Single bottom dialog built lazily by showMsgDialog and reused. The flows hide it rather than
     * dismiss it, and whether it is showing decides if onNewIntent takes the write branch.
     */
    Dialog bottomDialog;
    private ImageView iv_head;
    MyVerticalSeekBar seekBar;
    TextView tv_msg = null;
    Button btn_cancel = null;
    ImageView iv_me;
    private ImageView iv_battery;
    /**
     * Snapshots taken before a change so cancel or failure can roll back. oldlockFlag restores
     * lockFlag and the lock icon, oldProgress restores the seek bar, and oldactiveFlag equal to 1
     * marks a pending activation that onNewIntent finishes by calling the activation endpoint.
     */
    int oldlockFlag;
    int oldactiveFlag;
    int activeFlag;
    int lockFlag;
    int oldProgress;
    /**
     * Starts at -2, so neither write branch in writeNfcA runs until a user action sets 1 or 2.
     */
    private int controlType;//1-锁 2调节温度
    /**
     * Seek bar position for the heating level. devicePowerToProgressValue clamps it to 0..9, while
     * parseNdefUri and the heating endpoint supply it directly.
     */
    private int heatingLevel;
    /**
     * Power bounds from the heating endpoint. A maxPower of 0, the default, tells initViewData
     * that the bounds are not loaded yet, and both power conversions divide by the difference
     * between the bounds.
     */
    private int maxPower;
    private int minPower;
    private TextView tv_account;
    /**
     * Raw usage count from the tag, clamped to at least 0 by initViewData. It is shown minus the
     * saved LAST_SET_ZERO_COUNT and uploaded as usageTimes.
     */
    private int count;
    /**
     * True from onCreate until an upload returns code 200; after that, initViewData and the login
     * result no longer start uploads.
     */
    private boolean canUploadCount = false;
    /**
     * Wires the seek bar, header views, WebView and bus observer, then handles the launching
     * intent. A "URL" extra or the intent's data URI is parsed as device text; otherwise the tag
     * in the intent is read directly, and its NDEF URI, if it has one, is used to look up the page
     * address.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // -2 leaves no control flow selected, and canUploadCount lets the first initViewData
        // upload the count.
        controlType = -2;
        canUploadCount = true;
        canReadNfc = false;
        canWriteNfc = false;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // From Android 12 a PendingIntent must declare its mutability. It is mutable here because
        // the NFC system adds the tag extras to it when dispatching.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()), flags);

        seekBar = findViewById(R.id.progtessBar);
        // Starting position before any tag data arrives; parseNdefUri, initViewData and bus codes
        // 8, 10 and 11 overwrite it.
        seekBar.setProgress(3);
        // Touch drives the heating flow. On press the current position is saved for Cancel, and on
        // release a heating write is armed for the next tag tap (controlType 2, dialog shown,
        // canWriteNfc set). Returning false leaves the SeekBar's own touch handling in place, so
        // the thumb still moves.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        oldProgress = seekBar.getProgress();
                        break;
                    case MotionEvent.ACTION_UP:
                        controlType = 2;
                        showMsgDialog(getResources().getString(R.string.close_to_tag),2);
                        canWriteNfc = true;
                        break;
                }
                return false;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Re-applies the bar's progress to the seekBar field and invalidates it so the
                // custom bar redraws.
                MainActivity.this.seekBar.setProgress(seekBar.getProgress());
                MainActivity.this.seekBar.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        View view_power1 = findViewById(R.id.view_power1);
        LinearLayout ll_power2 = findViewById(R.id.ll_power2);
        view_power1.setVisibility(View.VISIBLE);
        ll_power2.setVisibility(View.VISIBLE);

        LinearLayout ll_smoke_count = findViewById(R.id.ll_smoke_count);
        iv_battery = findViewById(R.id.iv_battery);
        tv_account = findViewById(R.id.tv_account);


        ll_smoke_count.setVisibility(View.VISIBLE);
        iv_battery.setVisibility(View.VISIBLE);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(R.string.main);

        iv_head = findViewById(R.id.iv_head);
        iv_head.setOnClickListener(this);
        iv_me = findViewById(R.id.iv_me);
        iv_me.setOnClickListener(this);
        ll_smoke_count.setOnClickListener(this);
        iv_me.setVisibility(View.VISIBLE);
        // JavaScript and DOM storage are enabled for the page loaded on bus code 0; the wide
        // viewport together with overview mode fits that page to the screen width.
        final WebView webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        webSettings.setSupportZoom(true);//设置可以支持缩放
        webSettings.setBuiltInZoomControls(true);//设置出现缩放工具
        webSettings.setDisplayZoomControls(false);//不显示webview缩放按钮
        webSettings.setJavaScriptEnabled(true);//启用js
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

        });
        // Every Runnable reports through this channel. The observer is bound to this activity's
        // lifecycle, so codes posted from worker threads are handled here on the main thread,
        // where touching views is allowed.
        LiveEventBus
                .get("GET_CLIENT_ID")
                .observe(this, new Observer<Object>() {
                    @Override
                    public void onChanged(Object s) {
                        // Payloads are Integer codes; a post of any other type would throw
                        // ClassCastException at this cast.
                        int status = (Integer)s;
                        // Code 1 means there is no valid token, so the login screen opens with
                        // request code 1 and the pending dialog is hidden.
                        if (status == 1) {
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivityForResult(intent, 1);
                            if (bottomDialog != null) {
                                bottomDialog.hide();
                            }
                        } else if (status == 0) {
                            // Code 0 means DomainUrlRunnable has already stored url.
                            webView.loadUrl(url);
                        } else if (status == 2) {
                            Toast.makeText(MainActivity.this, R.string.active_success, Toast.LENGTH_SHORT).show();
                        } else if (status == 3) {
                            Toast.makeText(MainActivity.this, R.string.active_fail, Toast.LENGTH_SHORT).show();
                            if (bottomDialog != null) {
                                bottomDialog.hide();
                            }
                        } else if (status == 4) {
                            // Code 4 means the status call succeeded with a token, so the account
                            // icon is shown. For device status 1, 2 or 3, a more specific code
                            // follows.
                            iv_me.setVisibility(View.VISIBLE);
                            if (bottomDialog != null) {
                                bottomDialog.hide();
                            }
                        } else if (status == 5) {
                            Toast.makeText(MainActivity.this, R.string.unknow_status, Toast.LENGTH_SHORT).show();
                            if (bottomDialog != null) {
                                bottomDialog.hide();
                            }
                        } else if (status == 6) {
                            // Code 6 is device status 2 from the server, and the lock state is
                            // toggled. The old values are captured first so that Cancel, a failed
                            // write or an exception in onNewIntent can restore them. activeFlag
                            // and oldactiveFlag are 0, so a successful write only changes the
                            // lock. Example: lockFlag 0 becomes 1 with the locked icon, and
                            // oldlockFlag keeps 0.
                            activeFlag = 0;
                            oldactiveFlag = activeFlag;
                            oldlockFlag = lockFlag;
                            if (lockFlag == 0) {
                                lockFlag = 1;
                                iv_head.setImageResource(R.drawable.child_lock);
                            } else {
                                lockFlag = 0;
                                iv_head.setImageResource(R.drawable.child_unlock);
                            }
                            showMsgDialog(getResources().getString(R.string.close_to_tag),1);
                            canWriteNfc = true;
                        } else if (status == 7) {
                                if (bottomDialog != null) {
                                    bottomDialog.hide();
                                }
                                Toast.makeText(MainActivity.this, R.string.get_device_status_fail, Toast.LENGTH_SHORT).show();
                        } else if (status == 8) {
                            // Code 8 is device status 1. With controlType 1 from the lock icon,
                            // oldactiveFlag 1 makes writeNfcA write the heating level along with
                            // the lock. After a successful write, onNewIntent then calls
                            // ActiveRunnable.
                            seekBar.setProgress(heatingLevel);
                            activeFlag = 1;
                            oldactiveFlag = activeFlag;
                            Toast.makeText(MainActivity.this, R.string.unactived, Toast.LENGTH_SHORT).show();
                            showMsgDialog(getResources().getString(R.string.close_to_tag),0);
                            canWriteNfc = true;
                        } else if (status == 9) {
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            // Code 9 opens login with the count attached under request code 145,
                            // so the upload can be retried once login succeeds.
                            intent.putExtra("EC_SMOKE_COUNT", count);
                            startActivityForResult(intent, 145);
                            if (bottomDialog != null) {
                                bottomDialog.hide();
                            }
                        } else if (status == 10) {
                            // Codes 10 and 11 return the bar to the last committed heating level.
                            seekBar.setProgress(heatingLevel);
                        } else if (status == 11) {
                            seekBar.setProgress(heatingLevel);
                        } else if (status == 12) {
                            if (bottomDialog != null) {
                                bottomDialog.hide();
                            }
                            Toast.makeText(MainActivity.this, R.string.unknow_error, Toast.LENGTH_SHORT).show();
                        } else if (status == 13) {
                            if (bottomDialog != null) {
                                bottomDialog.hide();
                            }
                            Toast.makeText(MainActivity.this, R.string.unknow_device, Toast.LENGTH_SHORT).show();
                        }



                    }
                });
        Intent tagIntent = getIntent();
        if (tagIntent == null) {
            return;
        }
        // Sources are tried in order: an explicit "URL" extra, then the intent's data URI, then
        // the raw tag. Each parse failure is only logged, so the screen still opens.
        path = tagIntent.getStringExtra("URL");
        if (!TextUtils.isEmpty(path)) {
            try {
                parseNdefUri(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Uri data = tagIntent.getData();
            if (data != null && !TextUtils.isEmpty(data.toString())) {
                try {
                    parseNdefUri(data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Reads the tag over NFC-A first so the views are filled, then looks for an
                    // NDEF URI in the same intent. Only a non-empty URI starts the page-address
                    // lookup.
                    readNfcA(tagIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                path = readNfcTag(tagIntent);
                if (!TextUtils.isEmpty(path)) {
                    new Thread(new DomainUrlRunnable()).start();
                }
            }
        }
    }

    /**
     * Foreground dispatch is kept active only between onResume and onPause, as NfcAdapter
     * requires. With null filters and tech lists, every discovered tag is routed to this activity.
     * On hardware without NFC the adapter is null and dispatch is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Maps a bar position 0..9 linearly onto minPower..maxPower, scales the result by 10, and
     * clamps it to minPower*10..maxPower*10. Example with minPower 3 and maxPower 12: the step is
     * (12-3)/9 = 1, so position 5 gives (5*1+3)*10 = 80 and position 9 gives 120. The lower clamp
     * runs last, so it wins when the bounds cross.
     */
    private int progressValueToDevicePower(int progressValue) {
        int power = (int) (((this.maxPower - this.minPower) / 9.0f * progressValue + this.minPower) * 10);
        if (power > this.maxPower * 10) {
            power = this.maxPower * 10;
        }
        if (power < (this.minPower * 10)) {
            power = this.minPower * 10;
        }
        return power;
    }

    /**
     * Inverse of progressValueToDevicePower: divides by 10, subtracts minPower, divides by the
     * step size, truncates, and clamps to 0..9. Example with minPower 3 and maxPower 12: a stored
     * 80 gives (8-3)/1 = 5, and 85 also gives 5 because the cast drops the fraction.
     */
    private int devicePowerToProgressValue(int oldPower) {
        int progressValue = (int) ((oldPower / 10.f - this.minPower) / ((this.maxPower - this.minPower) / 9.0f));
        if (progressValue > 9) {
            progressValue = 9;
        }
        if (progressValue < 0) {
            progressValue = 0;
        }
        return progressValue;
    }

    /**
     * Central view refresh after a read. It stores the count, starts the upload while
     * canUploadCount holds, shows the count relative to the saved zero point, and picks the
     * battery and lock icons. It then either applies heatingLevel to the bar or starts loading the
     * power bounds.
     */
    private void initViewData(int count, int batteryLevel, int lockFlag, byte[] power) {
        if (count < 0) {
            count = 0;
        }
        this.count = count;
        if (canUploadCount) {
            new Thread(new UploadSmokeCountRunnable()).start();
        }
        // The shown count is relative to LAST_SET_ZERO_COUNT. Example: a tag count of 300 with a
        // saved zero point of 120 shows 180.
        int lastSetZeroCount = PreferenceUtil.getInt(this, "LAST_SET_ZERO_COUNT", 0);
        tv_account.setText("" + (count - lastSetZeroCount));
        // Buckets the raw battery reading by fixed thresholds. Example: 3900 is above 3857 and at
        // most 3981, so the 75 icon is shown. Any reading below 3719 falls through to the empty
        // icon.
        if (batteryLevel > 3981) {
            iv_battery.setImageResource(R.drawable.battery100);
        } else if (batteryLevel > 3857 && batteryLevel <= 3981) {
            iv_battery.setImageResource(R.drawable.battery75);
        } else if (batteryLevel > 3742 && batteryLevel <= 3857) {
            iv_battery.setImageResource(R.drawable.battery50);
        } else if (batteryLevel >= 3719 && batteryLevel <= 3742) {
            iv_battery.setImageResource(R.drawable.battery25);
        } else {
            iv_battery.setImageResource(R.drawable.battery0);
        }
        if (lockFlag == 0) {
            iv_head.setImageResource(R.drawable.child_unlock);
        } else {
            iv_head.setImageResource(R.drawable.child_lock);
        }
        // maxPower above 0 means the bounds were already loaded. Otherwise GetPowerParaRunnable
        // loads them, and the bar is left where it is here.
        if (this.maxPower > 0) {
            seekBar.setProgress(heatingLevel);
        } else {
            new Thread(new GetPowerParaRunnable()).start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Dismissing rather than hiding the dialog releases its window together with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bottomDialog != null) {
            bottomDialog.dismiss();
            bottomDialog = null;
        }
    }

    /**
     * Handles each tag delivered by foreground dispatch. The write branch runs only when a write
     * is armed and the dialog still shows, so after Cancel hides the dialog, later taps are plain
     * reads.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (canWriteNfc && bottomDialog != null && bottomDialog.isShowing()) {
            try {
                // Cleared before writing; only the activation-failure branch sets it again.
                canWriteNfc = false;
                int writeRet = writeNfcA(intent);
                if (writeRet == 0) {
                    //设置成功，如果是激活，需要去查询激活成功还是失败。如果是其他设置项目，那么就直接提示设置成功。
                    if (oldactiveFlag == 1 && controlType != 2) {
                        Toast.makeText(MainActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                        // Cleared so the activation call runs once. The dialog text switches to
                        // the status message while ActiveRunnable waits for the server, whose
                        // answer arrives as code 2, 3, 1 or 7.
                        oldactiveFlag = 0;
                        showMsgDialog(getResources().getString(R.string.get_device_status),-1);
                        new Thread(new ActiveRunnable()).start();
                    } else {
                        // Commits the bar position, so that codes 10 and 11 later return to it.
                        heatingLevel = seekBar.getProgress();
                        Toast.makeText(MainActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A failed activation write leaves canWriteNfc set; any other failure puts
                    // lockFlag and the icon back to the snapshot.
                    if (oldactiveFlag == 1) {
                        canWriteNfc = true;
                        Toast.makeText(MainActivity.this, R.string.active_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        lockFlag = oldlockFlag;
                        if (lockFlag == 0) {
                            iv_head.setImageResource(R.drawable.child_unlock);
                        } else {
                            iv_head.setImageResource(R.drawable.child_lock);
                        }
                        Toast.makeText(MainActivity.this, R.string.set_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                // Both outcomes close the dialog, which also keeps the next tap out of the write
                // branch.
                if (bottomDialog != null) {
                    bottomDialog.hide();
                }
            } catch (Exception ex) {
                // Any exception during the write rolls the lock state back and reports it as a
                // read failure.
                lockFlag = oldlockFlag;
                if (lockFlag == 0) {
                    iv_head.setImageResource(R.drawable.child_unlock);
                } else {
                    iv_head.setImageResource(R.drawable.child_lock);
                }
                Toast.makeText(MainActivity.this, R.string.tag_read_fail, Toast.LENGTH_SHORT).show();
                if (bottomDialog != null) {
                    bottomDialog.hide();
                }
            }
        } else {
            try {
                readNfcA(intent);
            } catch (Exception ex) {
                Toast.makeText(MainActivity.this, R.string.tag_read_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the single bottom dialog on first use, then updates its text and shows it if it is
     * hidden; later calls reuse the same views. Touch outside and back do not cancel the dialog,
     * so only its Cancel button or the code paths that hide it close it.
     */
    private void showMsgDialog(String msg, int type) {
        if (bottomDialog == null) {
            bottomDialog = new Dialog(this, R.style.BottomDialog);
            bottomDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_main_content_circle, null);
            tv_msg = contentView.findViewById(R.id.tv_msg);
            btn_cancel = contentView.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel undoes the pending change for the current flow. The lock flow
                    // restores the saved flag and icon, the heating flow restores the saved bar
                    // position, and any other flow only hides the dialog.
                    if (controlType == 1) {
                        lockFlag = oldlockFlag;
                        if (lockFlag == 0) {
                            iv_head.setImageResource(R.drawable.child_unlock);
                        } else {
                            iv_head.setImageResource(R.drawable.child_lock);
                        }
                    } else if (controlType == 2) {
                        seekBar.setProgress(oldProgress);
                    }
                    bottomDialog.hide();
                }
            });
            bottomDialog.setContentView(contentView);
            // The content is the screen width minus 32dp wide and sits 16dp above the bottom edge,
            // where the window gravity places it.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(this, 32.0f);
            layoutParams.bottomMargin = DensityUtil.dp2px(this, 16.0f);
            contentView.setLayoutParams(layoutParams);
            bottomDialog.setCanceledOnTouchOutside(false);
            bottomDialog.setCancelable(false);
            bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
            bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        }
        if (btn_cancel != null) {
            btn_cancel.setVisibility(View.VISIBLE);
        }
        if (tv_msg != null) {
            tv_msg.setText(msg);
        }
        if (!bottomDialog.isShowing()) {
            bottomDialog.show();
        }
    }

    /**
     * Back is swallowed while the dialog shows, so a pending tag operation can only be left
     * through Cancel.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && bottomDialog != null && bottomDialog.isShowing()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Handles returning screens by request code, after first hiding the account icon whenever no
     * token is stored. For requests 1, 145 and 161, result 2 shows the login-success toast.
     * Request 49 needs result 34, and request 65 always refreshes the count.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (TextUtils.isEmpty(PreferenceUtil.getString(this, "TOKEN"))) {
            iv_me.setVisibility(View.GONE);
        }
        switch (requestCode) {
            case 1:
                if (resultCode == 2) {
                    Toast.makeText(MainActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    iv_me.setVisibility(View.VISIBLE);
                }
                break;
            // Request 145 is the login opened by bus code 9; on success, the upload is retried if
            // it is still pending.
            case 145:
                if (resultCode == 2) {
                    Toast.makeText(MainActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    if (canUploadCount) {
                        new Thread(new UploadSmokeCountRunnable()).start();
                    }
                }
                break;
            case 49:
                if (resultCode == 34) {
                    Toast.makeText(MainActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                }
                break;
            // Request 65 returns from CountActivity. The zero point may have changed there, so the
            // label is recomputed from the stored count.
            case 65:
                int lastSetZeroCount = PreferenceUtil.getInt(this, "LAST_SET_ZERO_COUNT", 0);
                tv_account.setText("" + (count - lastSetZeroCount));
                break;
            // After login, reloads the power bounds so later conversions use them.
            case 161:
                if (resultCode == 2) {
                    Toast.makeText(MainActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    new Thread(new GetPowerParaRunnable()).start();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_set:
                Intent setIntent = new Intent(this, SetActivity.class);
                startActivity(setIntent);
                break;
            case R.id.iv_me:
                // Without a token, the login request goes through the bus as code 1, the same path
                // as a failed status check.
                String token = PreferenceUtil.getString(this, "TOKEN");
                if (TextUtils.isEmpty(token)) {
                    LiveEventBus.get("GET_CLIENT_ID").post(1);
                } else {
                    Intent intent = new Intent(this, MeActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.btn_login:
                Intent intent2 = new Intent(this, SetActivity.class);
                startActivity(intent2);
                break;
            case R.id.btn_me:
                // Starts a status check for the known device; nothing happens until a device URI
                // has been read into path.
                canReadNfc = true;
                if (!TextUtils.isEmpty(path)) {
                    showMsgDialog(getResources().getString(R.string.get_device_status),-1);
                    new Thread(new CheckRunnable()).start();
                }
                break;
            case R.id.iv_head:
                // Lock flow. controlType 1 is set first so the bus codes, writeNfcA and the Cancel
                // button treat the later write as a lock change. The dialog stays up while
                // CheckLoginRunnable queries the server.
                controlType = 1;
                showMsgDialog(getResources().getString(R.string.get_device_status),-1);
                new Thread(new CheckLoginRunnable()).start();
                break;
            case R.id.ll_smoke_count:
                Intent countIntent = new Intent(this, CountActivity.class);
                // CountActivity receives the raw count, and request 65 refreshes the label when it
                // returns.
                countIntent.putExtra("EC_SMOKE_COUNT", count);
                startActivityForResult(countIntent, 65);
                break;
        }
    }

    //写入锁状态或加热档位
    private int writeNfcA(Intent intent) {
        // Writes the lock flag or heating level to the tag and returns 0 on success or 1 on
        // failure. It repeats readNfcA's handshake: the first reply seeds FMUtil.generateKey, and
        // the hex key must pass auth. The name and status replies are then read, with the status
        // reply refreshing the count label, before any write frame is sent. The connection is
        // closed in finally.
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcA nfca = NfcA.get(tagFromIntent);
        try {
            nfca.connect();
            if (nfca.isConnected()) {
                byte[] bytes = {};
                byte[] transceive0_10bytes = nfca.transceive(bytes);
                byte[] generateKeyChars = new byte[8];
                // The first 8 bytes of the first reply seed the key. A shorter reply throws, and
                // the method returns 1.
                System.arraycopy(transceive0_10bytes, 0, generateKeyChars, 0, 8);
                String key = NfcUtils.bytesToHexString(FMUtil.generateKey(generateKeyChars));
                if (auth(nfca, key)) {
                    byte[] transceive0_11bytes = nfca.transceive(bytes);
                    // The name reply is length-prefixed: byte 0 is the length and the name
                    // follows. For example, a reply of 3, 'A', 'B', 'C' stores "ABC".
                    int nameLength = transceive0_11bytes[0];
                    byte[] deviceName = new byte[nameLength];
                    System.arraycopy(transceive0_11bytes, 1, deviceName, 0, nameLength);
                    PreferenceUtil.setString(this, "", new String(deviceName));

                    byte[] transceive0_14bytes = nfca.transceive(bytes);
                    byte[] ecSmokeCountBytes = new byte[2];
                    byte[] batteryLevelBytes = new byte[2];
                    System.arraycopy(transceive0_14bytes, 0, ecSmokeCountBytes, 0, 2);
                    // The count is big-endian in the first two bytes. Masking with 0xFF avoids
                    // sign extension: 0x01, 0x2C gives 1*256 + 44 = 300.
                    int ecSmokeCount= (ecSmokeCountBytes[0] & 0xFF) * 256 + (ecSmokeCountBytes[1] & 0xFF);
                    tv_account.setText("" + (ecSmokeCount - PreferenceUtil.getInt(this, "LAST_SET_ZERO_COUNT", 0)));
                    System.arraycopy(transceive0_14bytes, 2, batteryLevelBytes, 0, 2);
                    byte[] tmpBytes = new byte[8];
                    System.arraycopy(transceive0_14bytes, 8, tmpBytes, 0, 8);
                    byte[] data = new byte[6];
                    // The lock write is two 6-byte frames. The first carries the raw lockFlag and
                    // the second carries its decimal digit as an ASCII character; lockFlag 1 gives
                    // '1' (0x31).
                    if (controlType == 1) {
                        //控制锁，而不是温度控制
                        data[0] = -94;
                        data[1] = 37;
                        data[2] = (byte) (lockFlag);
                        data[3] = 0;
                        nfca.transceive(data);
                        data[0] = -94;
                        data[1] = 18;
                        data[2] = 95;
                        data[3] = String.valueOf(lockFlag).getBytes()[0];
                        data[4] = 95;
                        data[5] = 95;
                        nfca.transceive(data);
                        // During activation, the heating level is written together with the lock,
                        // using the same frame sequence as the heating branch below.
                        if (oldactiveFlag == 1) {
                            tmpBytes = new byte[8];
                            int value = seekBar.getProgress();
                            for (int i = 0; i < 8; i++) {
                                tmpBytes[i] = (byte) progressValueToDevicePower(value);
                            }
                            data[0] = -94;
                            data[1] = 38;
                            System.arraycopy(tmpBytes, 0, data, 2,4);
                            nfca.transceive(data);
                            data[0] = -94;
                            data[1] = 19;
                            data[2] = String.valueOf(value).getBytes()[0];
                            data[3] = data[2];
                            data[4] = data[2];
                            data[5] = data[2];
                            nfca.transceive(data);

                            data[0] = -94;
                            data[1] = 39;
                            System.arraycopy(tmpBytes, 4, data, 2,4);
                            nfca.transceive(data);
                            data[0] = -94;
                            data[1] = 20;
                            data[2] = String.valueOf(value).getBytes()[0];
                            data[3] = data[2];
                            data[4] = data[2];
                            data[5] = data[2];
                            nfca.transceive(data);
                        }
                    }
                    if (controlType == 2) {
                        // Power is written as 8 copies of the same byte, split over two frames of
                        // 4 bytes each. Each power frame is followed by a frame that repeats the
                        // first decimal digit of the bar position as ASCII. Example with minPower
                        // 3, maxPower 12 and position 5: every power byte is 80 and every digit
                        // byte is '5' (0x35).
                        tmpBytes = new byte[8];
                        int value = seekBar.getProgress();
                        for (int i = 0; i < 8; i++) {
                            tmpBytes[i] = (byte) progressValueToDevicePower(value);
                        }
                        data[0] = -94;
                        data[1] = 38;
                        // The frame pairs differ only in their second byte: the first pair carries
                        // power bytes 0 to 3, the second pair bytes 4 to 7.
                        System.arraycopy(tmpBytes, 0, data, 2,4);
                        nfca.transceive(data);
                        data[0] = -94;
                        data[1] = 19;
                        data[2] = String.valueOf(value).getBytes()[0];
                        data[3] = data[2];
                        data[4] = data[2];
                        data[5] = data[2];
                        nfca.transceive(data);

                        data[0] = -94;
                        data[1] = 39;
                        System.arraycopy(tmpBytes, 4, data, 2,4);
                        nfca.transceive(data);
                        data[0] = -94;
                        data[1] = 20;
                        data[2] = String.valueOf(value).getBytes()[0];
                        data[3] = data[2];
                        data[4] = data[2];
                        data[5] = data[2];
                        nfca.transceive(data);
                    }
                } else {
                    return 1;
                }
                // Reaching this point counts as success, even when controlType selects neither
                // write branch.
                return 0;
            } else {
                return 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        } finally {
            try {
                nfca.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the tag state and pushes it into the views through initViewData, returning a debug
     * text of the raw replies. It uses the same generateKey and auth handshake as writeNfcA. When
     * auth fails nothing is updated, and the text holds only the first reply. Exceptions are
     * logged, and the text built so far is returned.
     */
    private String readNfcA(Intent intent) {
        StringBuffer strBuffer = new StringBuffer();

        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcA nfca = NfcA.get(tagFromIntent);
        try {
            nfca.connect();
            if (nfca.isConnected()) {
                byte[] bytes = {};
                byte[] transceive0_10bytes = nfca.transceive(bytes);
                strBuffer.append("transceive0_10: ");
                strBuffer.append(NfcUtils.bytesToHexString(transceive0_10bytes));
                strBuffer.append("\n");
                byte[] generateKeyChars = new byte[8];
                System.arraycopy(transceive0_10bytes, 0, generateKeyChars, 0, 8);
                String key = NfcUtils.bytesToHexString(FMUtil.generateKey(generateKeyChars));
                if (auth(nfca, key)) {
                    byte[] transceive0_11bytes = nfca.transceive(bytes);
                    int nameLength = transceive0_11bytes[0];
                    byte[] deviceName = new byte[nameLength];
                    System.arraycopy(transceive0_11bytes, 1, deviceName, 0, nameLength);
                    PreferenceUtil.setString(this, "", new String(deviceName));
                    strBuffer.append("");
                    strBuffer.append(NfcUtils.bytesToHexString(transceive0_11bytes));
                    strBuffer.append("\n");

                    byte[] transceive0_14bytes = nfca.transceive(bytes);
                    byte[] ecSmokeCountBytes = new byte[2];
                    byte[] batteryLevelBytes = new byte[2];
                    System.arraycopy(transceive0_14bytes, 0, ecSmokeCountBytes, 0, 2);
                    int ecSmokeCount= (ecSmokeCountBytes[0] & 0xFF) * 256 + (ecSmokeCountBytes[1] & 0xFF);
                    strBuffer.append("count: ");
                    strBuffer.append(ecSmokeCount);
                    // This label briefly shows the raw count; initViewData then overwrites it with
                    // the count relative to the zero point.
                    tv_account.setText("" + ecSmokeCount);
                    System.arraycopy(transceive0_14bytes, 2, batteryLevelBytes, 0, 2);
                    // Battery is big-endian in bytes 2 and 3, and the lock flag is in byte 4. Byte
                    // 5, the device's active flag, is only logged, and bytes 8 to 15 hold the
                    // power bytes.
                    int batteryLevel = (batteryLevelBytes[0] & 0xFF) * 256 + (batteryLevelBytes[1] & 0xFF);
                    strBuffer.append("batteryLevel: ");
                    strBuffer.append(batteryLevel);
                    lockFlag = transceive0_14bytes[4];
                    strBuffer.append("lockFlag: ");
                    strBuffer.append(lockFlag);
                    byte deviceActiveFlag = transceive0_14bytes[5];
                    strBuffer.append("activeFlag: ");
                    strBuffer.append(deviceActiveFlag);
                    byte[] tmpBytes = new byte[8];
                    System.arraycopy(transceive0_14bytes, 8, tmpBytes, 0, 8);
                    // Only the first power byte sets the level, converted with the bounds held at
                    // this moment.
                    heatingLevel = devicePowerToProgressValue(tmpBytes[0]);
                    strBuffer.append("power: ");
                    strBuffer.append(NfcUtils.bytesToHexString(tmpBytes));
                    initViewData(ecSmokeCount, batteryLevel, lockFlag, tmpBytes);
                    if (bottomDialog != null) {
                        bottomDialog.hide();
                    }
                    strBuffer.append("\n");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                nfca.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return strBuffer.toString();
    }
    /**
     * Turns a URI-bearing NDEF record into a Uri. Well-known records go to parseWellKnown and
     * absolute-URI records to parseAbsolute; any other TNF throws IllegalArgumentException.
     */
    public static Uri parse(NdefRecord record) {
        short tnf = record.getTnf();
        if (tnf == NdefRecord.TNF_WELL_KNOWN) {
            return parseWellKnown(record);
        } else if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
            return parseAbsolute(record);
        }
        throw new IllegalArgumentException("Unknown TNF " + tnf);
    }

    /**
     * Absolute-URI records carry the whole URI as UTF-8 in the payload.
     */
    private static Uri parseAbsolute(NdefRecord record) {
        byte[] payload = record.getPayload();
        return Uri.parse(new String(payload, Charset.forName("UTF-8")));
    }

    /**
     * Only well-known URI records are expanded; any other well-known type gives null. The first
     * payload byte selects a prefix from UriPrefix.URI_PREFIX_MAP, and the remaining bytes are
     * appended: with prefix P and payload code, 'a', '/', 'b', the result is P + "a/b". A code
     * missing from the map throws NullPointerException, and an empty payload throws on payload[0].
     */
    private static Uri parseWellKnown(NdefRecord record) {
        if (!Arrays.equals(record.getType(), NdefRecord.RTD_URI)) return null;
        byte[] payload = record.getPayload();
        byte[] prefix = UriPrefix.URI_PREFIX_MAP.get(payload[0]).getBytes(Charset.forName("UTF-8"));
        byte[] fullUri = new byte[prefix.length + payload.length - 1];
        System.arraycopy(prefix, 0, fullUri, 0, prefix.length);
        System.arraycopy(payload, 1, fullUri, prefix.length, payload.length - 1);
        return Uri.parse(new String(fullUri, Charset.forName("UTF-8")));
    }
    /**
     * Challenge-response with the tag. It sends a one-byte challenge request, passes the reply
     * through FMUtil.reverseByte, and copies its first 4 bytes into a 6-byte SecureRandom block
     * whose last 2 bytes stay random. That block is read as a hex number, and the key bytes, after
     * reverseByte, are split by FMUtil.subByteArray at (0, 6) and (6, 4). PrintCipher.decrypt
     * combines the three values, and its 6-byte result follows a second command byte. Auth
     * succeeds only when the reply's hex equals the fixed expected string.
     */
    private boolean auth(NfcA nfca, String key) throws IOException {
        byte[] challenge = FMUtil.reverseByte(nfca.transceive(new byte[] { (byte) 0xB0 }));
        SecureRandom rd = new SecureRandom();
        byte[] challengeBlock = new byte[6];
        rd.nextBytes(challengeBlock);
        System.arraycopy(challenge, 0, challengeBlock, 0, 4);
        long challengeValue = Long.parseLong(FMUtil.byteToHex(challengeBlock),  16);
        byte[] reversedKey = FMUtil.reverseByte(FMUtil.hexToByte(key));
        byte[] longKey = FMUtil.subByteArray(reversedKey, 0, 6);
        byte[] shortKey = FMUtil.subByteArray(reversedKey, 6, 4);
        long longKeyValue = Long.parseLong(FMUtil.byteToHex(longKey),  16);
        long shortKeyValue = Long.parseLong(FMUtil.byteToHex(shortKey),  16);
        long result = PrintCipher.decrypt(challengeValue,  longKeyValue, shortKeyValue);
        byte[] resultBytes = FMUtil.longToBytes(result, false, 6);
        byte[] cmd = new byte[7];
        System.arraycopy(resultBytes, 0, cmd, 1,6);
        cmd[0] = (byte) 0xB1;
        byte[] reply = nfca.transceive(cmd);
        String replyHex = FMUtil.byteToHex(reply);
        if ("AAAA".equals(replyHex)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the URI from the first record of the first NDEF message. It gives null when the
     * action is not ACTION_NDEF_DISCOVERED, when the message array is empty, or when parsing
     * fails; parse errors are only logged.
     */
    private String readNfcTag(Intent intent) {
        String uriStr = null;
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMessages =
                    intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage ndefMessage = null;
            if (rawMessages != null) {
                if (rawMessages.length <= 0) {
                    return null;
                }
                ndefMessage = (NdefMessage) rawMessages[0];
            }
            try {
                NdefRecord record = ndefMessage.getRecords()[0];
                Log.e(TAG, record.toString());
                Uri uri = parse(record);
                Log.e(TAG, "uri" + ":" + uri.toString());
                uriStr = uri.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return uriStr;
    }

    /**
     * Reads device state from fixed character positions of the URI's last path segment. Characters
     * 20-23 and 24-27 are hex for count and battery, character 29 is the lock digit, and 32-39 are
     * the power status, whose first character is the heating level. Example: a count field "012C"
     * gives 300. The lock digit is also copied into activeFlag and oldactiveFlag, and the page
     * lookup starts afterwards. A segment shorter than 40 characters throws, and onCreate only
     * logs it.
     */
    private void parseNdefUri(String uri) {
        path = uri;
        String devicePath = uri.trim().substring(path.lastIndexOf("/") + 1);
        byte[] ecSmokeCountBytes = FMUtil.hexStringToBytes(devicePath.substring(20, 24));
        byte[] batteryLevelBytes = FMUtil.hexStringToBytes(devicePath.substring(24, 28));
        String lockFlagStr =  devicePath.substring(29, 30);
        String powerStatus = devicePath.substring(32, 40);
        int ecSmokeCount= (ecSmokeCountBytes[0] & 0xFF) * 256 + (ecSmokeCountBytes[1] & 0xFF);
        int batteryLevel = (batteryLevelBytes[0] & 0xFF) * 256 + (batteryLevelBytes[1] & 0xFF);
        lockFlag = Integer.valueOf(lockFlagStr);
        activeFlag = lockFlag;
        byte[] tmpBytes = new byte[8];
        heatingLevel = Integer.valueOf(powerStatus.substring(0, 1));
        seekBar.setProgress(heatingLevel);
        oldactiveFlag = activeFlag;
        initViewData(ecSmokeCount, batteryLevel, lockFlag, tmpBytes);
        if (!TextUtils.isEmpty(path)) {
            new Thread(new DomainUrlRunnable()).start();
        }
    }

    /**
     * Builds a two-record NDEF message, the URI record plus an Android application record naming
     * this package, and passes it to writeTag for the tag in the intent.
     */
    private void writeNdef(Intent intent, String uri) throws Exception {
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NdefRecord record = NdefRecord.createUri(Uri.parse(uri));
        writeTag(new NdefMessage(new NdefRecord[] {record,
                NdefRecord.createApplicationRecord(MainActivity.this.getPackageName())
        }), tagFromIntent);
    }

    /**
     * Writes only when the tag is NDEF-formatted, writable and large enough for the serialized
     * message. It returns false in each of those cases and whenever a call throws, and it closes
     * the connection whenever an Ndef was obtained.
     */
    public static boolean writeTag(NdefMessage message, Tag tag) {
        int size = message.toByteArray().length;
        Ndef ndef = null;
        try {
            ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                if (!ndef.isWritable()) {
                    return false;
                }
                if (ndef.getMaxSize() < size) {
                    return false;
                }
                ndef.writeNdefMessage(message);
                return true;
            } else {
                /**
                 *  if the tag is not formated ,get ndef will return null
                 */
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ndef != null)
                    ndef.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Looks up the page address for the device. The serial is the text before the first '_' in the
     * last path segment, so ".../ABC123_x" gives "ABC123"; it is stored in preferences and posted
     * without a token. Only code 200 sets url and posts 0; other replies and exceptions end
     * silently.
     */
    private final class DomainUrlRunnable implements Runnable {

        public void run() {
            try {

                String trimmedPath = path.trim();
                String devicePath = trimmedPath.substring(path.lastIndexOf("/") + 1);
                String[] devicePathParts = devicePath.split("_");
                String deviceSn = devicePathParts[0];
                PreferenceUtil.setString(MainActivity.this, "", deviceSn);
                Map<String, Object> map = new HashMap<>();
                map.put("", deviceSn);
                String body = new JSONObject(map).toString();
                String resultStr = NetUtil.postHttps("/front/device/getClientId", null, body);
                JSONObject jsonObject = new JSONObject(resultStr);
                if (jsonObject.getInt("code") == 200) {
                    String data = jsonObject.getString("data");
                    JSONObject dataJsonObject = new JSONObject(data);
                    url = dataJsonObject.getString("path");
                    LiveEventBus.get("GET_CLIENT_ID").post(0);
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Status check for the lock icon. It needs a stored token; without one it posts 1. With code
     * 200 it posts 4, then acts on the device status: 1 fetches heating level and power bounds and
     * posts 8, 2 posts 6, and 3 posts 5. 403 clears the token and posts 1, 500 posts 13, other
     * codes post 12, and any exception posts 7.
     */
    private final class CheckLoginRunnable implements Runnable {

        public void run() {
            try {
                String trimmedPath = path.trim();
                String devicePath = trimmedPath.substring(path.lastIndexOf("/") + 1);
                String[] devicePathParts = devicePath.split("_");
                String deviceSn = devicePathParts[0];
                PreferenceUtil.setString(MainActivity.this, "", deviceSn);
                Map<String, Object> map = new HashMap<>();
                map.put("", deviceSn);
                String body = new JSONObject(map).toString();
                String token = PreferenceUtil.getString(MainActivity.this, "TOKEN");
                if (!TextUtils.isEmpty(token)) {
                    String resultStr = NetUtil.postHttps("/front/device/status", token, body);
                    JSONObject jsonObject = new JSONObject(resultStr);
                    int ret = jsonObject.getInt("code");
                    if (ret == 200) {
                        LiveEventBus.get("GET_CLIENT_ID").post(4);
                        int status = jsonObject.getInt("data");
                        if (status == 1) {
                            String heatingLevelResult = NetUtil.postHttps("/front/device/heating/getBySn", token, body);
                            JSONObject heatingLevelJSONObject = new JSONObject(heatingLevelResult);
                            if (heatingLevelJSONObject.getInt("code") == 200) {
                                String data = heatingLevelJSONObject.getString("data");
                                JSONObject dataJsonObject = new JSONObject(data);
                                dataJsonObject.getInt("");
                                // These fields are written on this worker thread and read on the
                                // main thread once code 8 arrives.
                                heatingLevel = dataJsonObject.getInt("heatingLevel");
                                maxPower = dataJsonObject.getInt("maxPower");
                                minPower = dataJsonObject.getInt("minPower");
                                LiveEventBus.get("GET_CLIENT_ID").post(8);
                            }
                        }else if (status == 2) {
                            LiveEventBus.get("GET_CLIENT_ID").post(6);
                        } else if (status == 3) {
                            LiveEventBus.get("GET_CLIENT_ID").post(5);
                        }
                    } else if (ret == 403) {
                        PreferenceUtil.setString(MainActivity.this, "TOKEN", null);
                        LiveEventBus.get("GET_CLIENT_ID").post(1);
                    } else if (ret == 500) {
                        LiveEventBus.get("GET_CLIENT_ID").post(13);
                    } else {
                        LiveEventBus.get("GET_CLIENT_ID").post(12);
                    }
                } else {
                    LiveEventBus.get("GET_CLIENT_ID").post(1);
                }
            }catch (Exception ex) {
                ex.printStackTrace();
                LiveEventBus.get("GET_CLIENT_ID").post(7);
            }
        }
    }

    /**
     * Reports a completed activation for the serial stored in preferences by an earlier lookup.
     * Code 200 posts 2, 403 clears the token and posts 1, any other code posts 3, and an exception
     * posts 7. The stored token is sent as it is, with no emptiness check.
     */
    private final class ActiveRunnable implements Runnable {

        public void run() {
            try {
                String deviceSn = PreferenceUtil.getString(MainActivity.this, "");
                PreferenceUtil.setString(MainActivity.this, "", deviceSn);
                Map<String, Object> map = new HashMap<>();
                map.put("", deviceSn);
                String body = new JSONObject(map).toString();
                String token = PreferenceUtil.getString(MainActivity.this, "TOKEN");
                String resultStr = NetUtil.postHttps("/front/device/activation", token, body);
                JSONObject jsonObject = new JSONObject(resultStr);
                int ret = jsonObject.getInt("code");
                if (ret == 200) {
                    LiveEventBus.get("GET_CLIENT_ID").post(2);
                } else if (ret == 403) {
                    PreferenceUtil.setString(MainActivity.this, "TOKEN", null);
                    LiveEventBus.get("GET_CLIENT_ID").post(1);
                } else {
                    LiveEventBus.get("GET_CLIENT_ID").post(3);
                }
            }catch (Exception ex) {
                ex.printStackTrace();
                LiveEventBus.get("GET_CLIENT_ID").post(7);
            }
        }
    }

    /**
     * Status check started from btn_me. It uses the same code mapping as CheckLoginRunnable,
     * except that status 1 posts 8 without refreshing the heating level or power bounds.
     */
    private final class CheckRunnable implements Runnable {

        public void run() {
            try {
                String trimmedPath = path.trim();
                String devicePath = trimmedPath.substring(path.lastIndexOf("/") + 1);
                String[] devicePathParts = devicePath.split("_");
                String deviceSn = devicePathParts[0];
                PreferenceUtil.setString(MainActivity.this, "", deviceSn);
                Map<String, Object> map = new HashMap<>();
                map.put("", deviceSn);
                String body = new JSONObject(map).toString();
                if (TextUtils.isEmpty(PreferenceUtil.getString(MainActivity.this, "TOKEN"))) {
                    LiveEventBus.get("GET_CLIENT_ID").post(1);
                } else {
                    String resultStr = NetUtil.postHttps("/front/device/status", PreferenceUtil.getString(MainActivity.this, "TOKEN"), body);
                    JSONObject jsonObject = new JSONObject(resultStr);
                    int ret = jsonObject.getInt("code");
                    if (ret == 200) {
                        LiveEventBus.get("GET_CLIENT_ID").post(4);
                        int status = jsonObject.getInt("data");
                        if (status == 1) {
                            LiveEventBus.get("GET_CLIENT_ID").post(8);
                        } else if (status == 2) {
                            LiveEventBus.get("GET_CLIENT_ID").post(6);
                        } else if (status == 3) {
                            LiveEventBus.get("GET_CLIENT_ID").post(5);
                        }
                    } else if (ret == 403) {
                        PreferenceUtil.setString(MainActivity.this, "TOKEN", null);
                        LiveEventBus.get("GET_CLIENT_ID").post(1);
                    } else if (ret == 500) {
                        LiveEventBus.get("GET_CLIENT_ID").post(13);
                    } else {
                        LiveEventBus.get("GET_CLIENT_ID").post(12);
                    }
                }
            }catch (Exception ex) {
                ex.printStackTrace();
                LiveEventBus.get("GET_CLIENT_ID").post(7);
            }
        }
    }

    /**
     * Loads maxPower and minPower. Success posts nothing, so the bar moves only on the next
     * initViewData. 403 clears the token and posts 10, which returns the bar to heatingLevel; 500
     * posts 13, other codes post 12, and exceptions post 7.
     */
    private final class GetPowerParaRunnable implements Runnable {

        public void run() {
            try {

                String trimmedPath = path.trim();
                String devicePath = trimmedPath.substring(path.lastIndexOf("/") + 1);
                String[] devicePathParts = devicePath.split("_");
                String deviceSn = devicePathParts[0];
                PreferenceUtil.setString(MainActivity.this, "", deviceSn);
                Map<String, Object> map = new HashMap<>();
                map.put("", deviceSn);
                String body = new JSONObject(map).toString();
                String resultStr = NetUtil.postHttps("/front/device/heating/getBySn", PreferenceUtil.getString(MainActivity.this, "TOKEN"), body);
                JSONObject jsonObject = new JSONObject(resultStr);
                int ret = jsonObject.getInt("code");
                if (ret == 200) {
                    String data = jsonObject.getString("data");
                    JSONObject dataJsonObject = new JSONObject(data);
                    dataJsonObject.getInt("");
                    maxPower = dataJsonObject.getInt("maxPower");
                    minPower = dataJsonObject.getInt("minPower");
                }  else if (ret == 403) {
                    PreferenceUtil.setString(MainActivity.this, "TOKEN", null);
                    LiveEventBus.get("GET_CLIENT_ID").post(10);
                } else if (ret == 500) {
                    LiveEventBus.get("GET_CLIENT_ID").post(13);
                } else {
                    LiveEventBus.get("GET_CLIENT_ID").post(12);
                }
            }catch (Exception ex) {
                ex.printStackTrace();
                LiveEventBus.get("GET_CLIENT_ID").post(7);
            }
        }
    }

    /**
     * Uploads the count as usageTimes for the device, with an empty deviceParameters value, but
     * only when a token exists. Code 200 clears canUploadCount, 403 clears the token without
     * notifying the UI, and an exception posts 7.
     */
    private final class UploadSmokeCountRunnable implements Runnable {

        public void run() {
            try {

                String trimmedPath = path.trim();
                String devicePath = trimmedPath.substring(path.lastIndexOf("/") + 1);
                String[] devicePathParts = devicePath.split("_");
                String deviceSn = devicePathParts[0];
                PreferenceUtil.setString(MainActivity.this, "", deviceSn);
                Map<String, Object> map = new HashMap<>();
                map.put("", deviceSn);
                String body = new JSONObject(map).toString();
                String token = PreferenceUtil.getString(MainActivity.this, "TOKEN");
                if (!TextUtils.isEmpty(token)) {
                    Map<String, Object> map1 = new HashMap<>();
                    map1.put("deviceParameters", "");
                    map1.put("", deviceSn);
                    map1.put("usageTimes", count);
                    String uploadBody = new JSONObject(map1).toString();
                    String resultStr = NetUtil.postHttps("/front/device/uploadDeviceUsedInfo", token, uploadBody);
                    JSONObject jsonObject = new JSONObject(resultStr);
                    int ret = jsonObject.getInt("code");
                    if (ret == 200) {
                        // Written from this worker thread; later initViewData calls on the main
                        // thread read it to skip further uploads.
                        canUploadCount = false;
                    } else if (ret == 403) {
                        PreferenceUtil.setString(MainActivity.this, "TOKEN", null);
                    }
                }
            }catch (Exception ex) {
                ex.printStackTrace();
                LiveEventBus.get("GET_CLIENT_ID").post(7);
            }
        }
    }
}
