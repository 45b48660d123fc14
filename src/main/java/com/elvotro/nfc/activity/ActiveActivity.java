/*
 * Runs a consent gate, then an NFC reading screen. onCreate shows the privacy dialog until it has
 * been accepted once; init then builds the layout and calls check, which gets the NFC adapter and
 * the PendingIntent that onResume and onPause use to turn foreground dispatch on and off. Tapping
 * btn_active sets canReadNfc and shows the bottom prompt, and onNewIntent then hands the tag to
 * readNfcTag, which decodes the first NDEF URI record and forwards it to MainActivity. readNfcA
 * and readNfcA0 instead talk to an NfcA tag directly, passing auth's challenge–response before
 * reading raw blocks.
 */
package com.elvotro.nfc.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.elvotro.nfc.NfcUtils;
import com.elvotro.nfc.R;
import com.elvotro.nfc.UriPrefix;
import com.elvotro.nfc.util.DensityUtil;
import com.elvotro.nfc.util.FMUtil;
import com.elvotro.nfc.util.PreferenceUtil;
import com.elvotro.nfc.util.PrintCipher;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class ActiveActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "ActiveActivity";
    private Button btn_active;

    private TextView tv_msg;

    /**
     * Bottom prompt shared by several methods: showMsgDialog creates it once and reuses it, the
     * read paths hide it, onDestroy dismisses it, and while it is showing onNewIntent accepts
     * tags.
     */
    Dialog bottomDialog;

    /**
     * Replaced by the URI string that readNfcTag decodes from a tag.
     */
    private String url = "https://nfc.tagvendor.example/0B1720000000001";

    protected NfcAdapter mNfcAdapter;
    /**
     * Set only when showMsgDialog builds bottomDialog, so it stays null until the first prompt.
     */
    TextView tv_dialogmsg = null;

    Button btn_cancel = null;

    /**
     * Stays null until check finds NFC switched on; onResume treats null as "check has not
     * completed yet".
     */
    private PendingIntent mPendingIntent;

    // READ NFC operation
    private boolean canReadNfc;

    /**
     * Carries the values read from a tag to MainActivity as extras; each read builds a new
     * instance.
     */
    Intent netIntent = null;

    /**
     * FIRST_USE defaults to true, so a fresh install shows the consent dialog; only init writes
     * false, so declining leaves the flag set and the dialog appears again on the next launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceUtil.getBoolean(this, "FIRST_USE", true)) {
            showPrivacyDialog();
        } else {
            init();
        }
    }

    /**
     * Until a button is chosen, the activity has no content view of its own, because
     * setContentView runs only in init.
     */
    private void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textView = new TextView(builder.getContext());
        textView.setTextColor(getResources().getColor(android.R.color.black));
        textView.setTextSize(16f);

        textView.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));

        builder.setView(textView);

        // The last characters of this text become the tappable span that setSpannableText
        // attaches.
        setSpannableText(textView, "1\u3001\u60a8\u9700\u8981\u540c\u610f\u672c\u9690\u79c1\u653f\u7b56\u624d\u80fd\u4f7f\u7528\u672c\u5e94\u7528;\n2\u3001\u5e94\u7528\u6240\u9700\u8981\u7684\u6743\u9650\u548c\u4e2a\u4eba\u4fe1\u606f\u6536\u96c6\u4f7f\u7528\u5df2\u5728\u9690\u79c1\u653f\u7b56\u4e2d\u58f0\u660e;\n3\u3001\u9605\u8bfb\u300a\u9690\u79c1\u653f\u7b56\u300b;");

        // Not cancelable, so back or an outside tap cannot close it; the user must accept (init)
        // or decline (finish).
        builder.setTitle("")
                .setCancelable(false)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        init();
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Shown by check when an adapter exists but is switched off.
     */
    private void showNFCDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textView = new TextView(builder.getContext());
        textView.setTextColor(getResources().getColor(android.R.color.black));
        textView.setTextSize(16f);

        textView.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));

        builder.setView(textView);


        // Unlike the consent dialog this one can be cancelled; then nothing else runs, and
        // mPendingIntent stays null until onResume sees NFC enabled.
        builder.setTitle("").
                setMessage("\u4f7f\u7528\u672c\u5e94\u7528\u9700\u8981\u6253\u5f00NFC\uff0c\u540c\u610f\u6253\u5f00\u8bf7\u70b9\u51fb\u540c\u610f\u8fdb\u5165\u8bbe\u7f6e\u6253\u5f00NFC\u5f00\u5173\uff0c\u4e0d\u540c\u610f\u5219\u9000\u51fa\u5e94\u7528")
                .setCancelable(true)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        // On return from settings, onResume calls check again if NFC is now on.
                        startActivity(intent);
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Marks four characters of tips as a red, non-underlined link to PrivacyActivity.
     */
    public void setSpannableText(TextView tv_spannable, String tips) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(tips);
        int begin, end;

        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage() + "-" + locale.getCountry();
        // Both branches yield the same range: for a 50-character text, begin = 44 and end = 48, so
        // the span stops two characters before the end.
        if ("".equals(lang)) {
            begin = spannableStringBuilder.length() - 6;
            end = spannableStringBuilder.length() - 2;
        } else {
            begin = spannableStringBuilder.length() - 6;
            end = spannableStringBuilder.length() - 2;
        }

        spannableStringBuilder.setSpan(new TextPrivacyClick(), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // ClickableSpan receives taps only with LinkMovementMethod set; the transparent highlight
        // removes the press colour on the link.
        tv_spannable.setMovementMethod(LinkMovementMethod.getInstance());
        tv_spannable.setHighlightColor(Color.TRANSPARENT);
        tv_spannable.setText(spannableStringBuilder);
    }

    /**
     * Styles the privacy link and opens PrivacyActivity with URL_TYPE 0 when it is tapped.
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
            Intent intent = new Intent(ActiveActivity.this, PrivacyActivity.class);
            intent.putExtra("URL_TYPE", 0);
            startActivity(intent);
        }

    }

    /**
     * Runs after consent, either at once or from the dialog's accept button; writing FIRST_USE
     * false here is what skips the dialog on later launches.
     */
    private void init() {
        PreferenceUtil.setBoolean(this, "FIRST_USE", false);
        setContentView(R.layout.activity_active);

        // Reads stay off until btn_active is pressed.
        canReadNfc = false;

        tv_msg = findViewById(R.id.tv_msg);

        Button btn_test = findViewById(R.id.btn_test);
        btn_test.setOnClickListener(this);

        btn_active = findViewById(R.id.btn_active);
        btn_active.setOnClickListener(this);

        check();

        final String hex_key = "";

        byte[] key = FMUtil.hexStringToBytes(hex_key);

        FMUtil.generateKey(key);
    }

    /**
     * Gets the adapter and builds the dispatch PendingIntent only when NFC exists and is on;
     * either early return leaves mPendingIntent null, so onResume will not enable dispatch.
     */
    private void check() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mNfcAdapter == null) {
            Toast.makeText(this, R.string.do_not_support_nfc, Toast.LENGTH_SHORT).show();

            return;
        } else if (!mNfcAdapter.isEnabled()) {
            // Stops here; onResume repeats the check once the user has enabled NFC.
            showNFCDialog();
            return;
        }

        // From Android 12 the PendingIntent must be mutable so the system can add the tag extras;
        // older versions take no flag.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }

        // Tag intents are aimed back at this activity class, so discovered tags reach onNewIntent.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()),
                flags);
    }

    /**
     * Foreground dispatch is enabled only while resumed; null filters and tech lists let any tag
     * through.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // NFC may have been switched on in the settings that the NFC dialog opened
        if (mNfcAdapter != null && mPendingIntent == null && mNfcAdapter.isEnabled())
            check();
        // Skipped when there is no adapter or NFC is still off, so the app does not claim tags in
        // that state.
        if (mNfcAdapter != null && mPendingIntent != null)
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
    }

    /**
     * Pairs with onResume: dispatch must be turned off before the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }



    /**
     * Expects every new intent to carry EXTRA_TAG, since getTechList is called without a null
     * check.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        String[] techList = tag.getTechList();

        for (String tech : techList) {

        }

        // Tags are handled only after btn_active set canReadNfc, or while the prompt dialog is
        // still showing; any other tap is ignored.
        if (!canReadNfc && (!(bottomDialog != null && bottomDialog.isShowing()))) {
            return;
        }
        // Clearing the flag means later taps are read only while the prompt stays visible.
        canReadNfc = false;

        // Runtime failures in the read show the failure toast rather than ending the activity.
        try {
            readNfcTag(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.tag_read_fail, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }


    }

    /**
     * Builds the dialog on the first call only; later calls just replace the message and show it
     * again if it is hidden.
     */
    private void showMsgDialog(String msg) {
        if (bottomDialog == null) {
            bottomDialog = new Dialog(this, R.style.BottomDialog);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_main_content_circle, null);
            tv_dialogmsg = contentView.findViewById(R.id.tv_msg);
            btn_cancel = contentView.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides rather than dismisses, so the same instance and its views can be shown
                    // again.
                    bottomDialog.hide();
                }
            });
            bottomDialog.setContentView(contentView);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();

            // The dialog is the screen width less 32 dp: if dp2px gives 96 px on a 1080 px screen,
            // the width is 984 px.
            int windowWidth = DensityUtil.dp2px(this, 32);
            layoutParams.width = getResources().getDisplayMetrics().widthPixels - windowWidth;
            layoutParams.bottomMargin = DensityUtil.dp2px(this, 16);
            contentView.setLayoutParams(layoutParams);

            // Outside taps and back cannot close it; only btn_cancel or the read paths hide it.
            bottomDialog.setCanceledOnTouchOutside(false);
            bottomDialog.setCancelable(false);
            Window window = bottomDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        }

        if (tv_dialogmsg != null) {
            tv_dialogmsg.setText(msg);
        }

        // Avoids calling show again on a dialog that is already visible.
        if (!bottomDialog.isShowing()) {
            bottomDialog.show();
        }
    }

    /**
     * Click handler for the buttons wired in init; iv_me and iv_battery both open LoginActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_me:
                Intent intent_me = new Intent(ActiveActivity.this, LoginActivity.class);
                startActivity(intent_me);

                break;
            case R.id.btn_test:
                Intent intent_test = new Intent(ActiveActivity.this, MainActivity2.class);
                startActivity(intent_test);
                break;
            case R.id.iv_battery:
                Intent intent_battery = new Intent(ActiveActivity.this, LoginActivity.class);
                startActivity(intent_battery);

                break;
            case R.id.btn_active:
                // Arms one read and shows the close_to_tag prompt, which also keeps reads allowed
                // until it is hidden.
                canReadNfc = true;
                showMsgDialog(getResources().getString(R.string.close_to_tag));
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses the dialog so its window does not outlive the activity.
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
     * Reads an NfcA tag in order: an ID block, auth, then data blocks, returning a text log; any
     * failure shows the read-fail toast and the tag is closed in every case.
     */
    private String readNfcA(@NonNull Intent intent) {
        StringBuffer sb = new StringBuffer();

        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        final NfcA nfca = NfcA.get(tagFromIntent);
        try {
            nfca.connect();
            if (nfca.isConnected()) {
                try {
                    byte[] tagId = null;
                    byte[] transceive0_10 = nfca.transceive(new byte[]{});

                    sb.append("transceive0_10: " + NfcUtils.bytesToHexString(transceive0_10) + "\n");


                    // The first 8 bytes of the first reply form the tag ID fed to
                    // FMUtil.generateKey; a shorter reply makes arraycopy throw into the catch
                    // below.
                    tagId = new byte[8];
                    System.arraycopy(transceive0_10, 0, tagId, 0, 8);

                    boolean authResult = auth(nfca, NfcUtils.bytesToHexString(FMUtil.generateKey(tagId)));

                    if (authResult) {
                        byte[] transceive12 = nfca.transceive(new byte[]{});

                        // first byte is the length of the stored string
                        int length = transceive12[0];
                        // The length byte is signed: 0x80 or more gives a negative size, new
                        // byte[length] throws, and the catch shows the failure toast.
                        byte[] subByte = new byte[length];


                        System.arraycopy(transceive12, 1, subByte, 0, length);
                        // Decoded with the platform default charset and stored in preferences.
                        String uidString = new String(subByte);

                        PreferenceUtil.setString(this, "", uidString);
                        sb.append("" + NfcUtils.bytesToHexString(transceive12) + "\n");
                        byte[] transceive134 = nfca.transceive(new byte[]{});

                        byte[] countBytes = new byte[2];
                        System.arraycopy(transceive134, 0, countBytes, 0, 2);

                        // Bytes 0–1 form a big-endian count: 0x01, 0x2C gives 1*256 + 44 = 300.
                        int smokeCount = (countBytes[0] & 0xff) * 256 + (countBytes[1] & 0xff);

                        sb.append("count: " + smokeCount);
                        netIntent = new Intent(ActiveActivity.this, MainActivity.class);
                        netIntent.putExtra("EC_SMOKE_COUNT", smokeCount);


                        // Bytes 2–3 are read the same big-endian way as the count.
                        byte[] batteryBytes = new byte[2];
                        System.arraycopy(transceive134, 2, batteryBytes, 0, 2);
                        int batteryLevel = (batteryBytes[0] & 0xff) * 256 + (batteryBytes[1] & 0xff);
                        sb.append("batteryLevel: " + batteryLevel);
                        netIntent.putExtra("EC_BATTERY_LEVEL", batteryLevel);

                        // Bytes 4 and 5 are copied as signed bytes, so 0xFF becomes -1.
                        int activeFlag = transceive134[4];
                        sb.append("activeFlag: " + activeFlag);
                        netIntent.putExtra("EC_ACTIVE_FLAG", activeFlag);


                        int lockFlag = transceive134[5];
                        sb.append("lockFlag: " + lockFlag);
                        netIntent.putExtra("EC_LOCK_FLAG", lockFlag);

                        // Bytes 8–15 are copied raw, so the reply must hold at least 16 bytes or
                        // arraycopy throws.
                        byte[] power = new byte[8];
                        System.arraycopy(transceive134, 8, power, 0, 8);
                        sb.append("power: " + NfcUtils.bytesToHexString(power));
                        netIntent.putExtra("EC_POWER", power);

                        // Hidden only on success; on failure the prompt stays up and further taps
                        // are still read.
                        if (bottomDialog != null) {
                            bottomDialog.hide();
                        }
                        sb.append("\n");
                    }


                } catch (Exception e1) {
                    e1.printStackTrace();
                    Toast.makeText(this, R.string.tag_read_fail, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Reached when connect fails; the inner catch handles errors after a successful
            // connect, and the finally closes the tag either way.
            e.printStackTrace();
            Toast.makeText(this, R.string.tag_read_fail, Toast.LENGTH_SHORT).show();
        } finally {
            try {
                nfca.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Empty when the tag was not connected or auth failed.
        return sb.toString();
    }

    /**
     * Acts only on NDEF-discovered intents; on success it forwards the first record's URI to
     * MainActivity and finishes this activity.
     */
    private void readNfcTag(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {


            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            NdefMessage ndef = null;
            int size = 0;


            if (rawMsgs != null) {
                // An empty message array hides the prompt and returns with no toast.
                if (rawMsgs.length <= 0) {
                    if (bottomDialog != null) {
                        bottomDialog.hide();
                    }
                    return;
                }
                // Only the first message and its first record are used; size is the byte length of
                // the whole message.
                ndef = ((NdefMessage) rawMsgs[0]);
                size = ndef.toByteArray().length;
            }

            try {
                // When rawMsgs is null, ndef is still null, so this line throws and the catch
                // shows the failure toast.
                NdefRecord record = ndef.getRecords()[0];
                Log.e(TAG, ndef.getRecords()[0].toString());


                // parse returns null for a well-known record that is not a URI, and the toString
                // calls below then throw into the same catch.
                Uri uri = parse(record);
                Log.e(TAG, "uri:" + uri.toString());
                String tip = uri.toString() + "" + size + " bytes";
                tv_msg.setText(tip);
                this.url = uri.toString();

                if (bottomDialog != null) {
                    bottomDialog.hide();
                }

                // The decoded URI goes to MainActivity as the URL extra.
                netIntent = new Intent(this, MainActivity.class);
                netIntent.putExtra("URL", uri.toString());

                startActivity(netIntent);
                // Finishing means a new launch starts at onCreate again.
                finish();
            } catch (Exception e) {
                e.printStackTrace();

                // Failures also hide the prompt, so the next tap is read only if btn_active is
                // pressed again.
                if (bottomDialog != null) {
                    bottomDialog.hide();
                }
                Toast.makeText(this, R.string.tag_read_fail, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Only well-known and absolute-URI records are decoded; every other TNF throws
     * IllegalArgumentException.
     */
    public static Uri parse(NdefRecord ndef) {
        short tnf = ndef.getTnf();
        if (tnf == NdefRecord.TNF_WELL_KNOWN) {
            return parseWellKnown(ndef);
        } else if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
            return parseAbsolute(ndef);
        }
        throw new IllegalArgumentException("Unknown TNF " + tnf);
    }

    /**
     * Takes the whole payload as UTF-8 URI text.
     */
    private static Uri parseAbsolute(NdefRecord ndef) {
        byte[] payload = ndef.getPayload();
        return Uri.parse(new String(payload, Charset.forName("UTF-8")));
    }

    /**
     * The payload's first byte selects a prefix from UriPrefix.URI_PREFIX_MAP, which is put before
     * the remaining bytes; an empty payload throws at payload[0].
     */
    private static Uri parseWellKnown(NdefRecord ndef) {
        if (!Arrays.equals(ndef.getType(), NdefRecord.RTD_URI)) return null;
        byte[] payload = ndef.getPayload();
        /*
         * payload[0] contains the URI identifier code.
         *
         * payload[1]...payload[payload.length - 1] contains the rest of the URI.
         */
        String prefix = UriPrefix.URI_PREFIX_MAP.get(payload[0]);
        byte[] prefixBytes = prefix.getBytes(Charset.forName("UTF-8"));
        // An 8-byte prefix and a 12-byte payload give 8 + 12 - 1 = 19 bytes: the prefix at 0–7 and
        // payload[1..11] at 8–18.
        byte[] fullUri = new byte[prefixBytes.length + payload.length - 1];
        System.arraycopy(prefixBytes, 0, fullUri, 0, prefixBytes.length);
        System.arraycopy(payload, 1, fullUri, prefixBytes.length, payload.length - 1);
        return Uri.parse(new String(fullUri, Charset.forName("UTF-8")));
    }


    /**
     * Uses the same connect and auth steps as readNfcA, then logs five further replies as hex
     * without decoding them; failures are only printed, with no toast.
     */
    private String readNfcA0(@NonNull Intent intent) {
        StringBuffer sb = new StringBuffer();

        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        final NfcA nfca = NfcA.get(tagFromIntent);
        try {
            nfca.connect();
            if (nfca.isConnected()) {
                try {
                    byte[] tagId = null;
                    byte[] transceive0_10 = nfca.transceive(new byte[]{});

                    sb.append("transceive0_10: " + NfcUtils.bytesToHexString(transceive0_10) + "\n");


                    tagId = new byte[8];
                    System.arraycopy(transceive0_10, 0, tagId, 0, 8);

                    boolean authResult = auth(nfca, NfcUtils.bytesToHexString(FMUtil.generateKey(tagId)));

                    if (authResult) {
                        byte[] transceive12 = nfca.transceive(new byte[]{});
                        sb.append("" + NfcUtils.bytesToHexString(transceive12) + "\n");

                        byte[] activeFlagData = nfca.transceive(new byte[]{});

                        sb.append("activeFlagData: " + NfcUtils.bytesToHexString(activeFlagData) + "\n");

                        byte[] lockFlagData = nfca.transceive(new byte[]{});

                        sb.append("lockFlagData: " + NfcUtils.bytesToHexString(lockFlagData) + "\n");


                        byte[] heatPowerData = nfca.transceive(new byte[]{});

                        sb.append("heatPowerData: " + NfcUtils.bytesToHexString(heatPowerData) + "\n");

                        byte[] smokeCount = nfca.transceive(new byte[]{});
                        sb.append("smokeCount: " + NfcUtils.bytesToHexString(smokeCount) + "\n");
                    }


                } catch (Exception e1) {
                    // Any error stops the remaining reads; the text gathered so far is still
                    // returned.
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                nfca.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Builds a separate dialog on each call from dialog_content_circle, 16 dp narrower than the
     * screen with an 8 dp bottom margin.
     */
    private void show() {
        // A local instance that is separate from the bottomDialog field, so onDestroy does not
        // dismiss it.
        Dialog bottomDialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content_circle, null);
        bottomDialog.setContentView(contentView);


        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();

        int windowWidth = DensityUtil.dp2px(this, 16);
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - windowWidth;

        layoutParams.bottomMargin = DensityUtil.dp2px(this, 8);
        contentView.setLayoutParams(layoutParams);
        // Unlike bottomDialog, this one closes on an outside tap.
        bottomDialog.setCanceledOnTouchOutside(true);
        Window window = bottomDialog.getWindow();

        window.setGravity(Gravity.BOTTOM);
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        bottomDialog.show();
    }


    /**
     * Challenge–response with the tag: 0xB0 returns a challenge, a 6-byte block is computed from
     * it and the key, sent after 0xB1, and only the reply AAAA counts as success.
     */
    private boolean auth(NfcA nfca, String key) throws IOException {

        // Request the tag challenge
        byte[] response = nfca.transceive(new byte[]{
                (byte) 0xB0,
        });

        // Needs at least 4 bytes in the result, or the arraycopy below throws; that exception is
        // not an IOException and reaches the caller's catch.
        byte[] challenge = FMUtil.reverseByte(response);

        Random rand = new Random();
        // The block is 6 bytes; only the last 2 keep their random values.
        byte[] challengeBlock = new byte[6];
        rand.nextBytes(challengeBlock);

        // the first 4 bytes come from the tag challenge, the rest stay random
        System.arraycopy(challenge, 0, challengeBlock, 0, 4);

        String challengeHex = FMUtil.byteToHex(challengeBlock);
        // Six bytes give at most 12 hex digits, 48 bits, so the parsed value is never negative; it
        // assumes byteToHex returns plain hex digits.
        long challengeValue = Long.parseLong(challengeHex, 16);

        // key is the hex form of FMUtil.generateKey's output; after FMUtil.reverseByte it is split
        // with FMUtil.subByteArray into longKey and shortKey.
        byte[] keyBytes = FMUtil.hexToByte(key);
        keyBytes = FMUtil.reverseByte(keyBytes);
        byte[] longKey = FMUtil.subByteArray(keyBytes, 0, 6);
        byte[] shortKey = FMUtil.subByteArray(keyBytes, 6, 4);


        String longKeyHex = FMUtil.byteToHex(longKey);
        String shortKeyHex = FMUtil.byteToHex(shortKey);

        long longKeyValue = Long.parseLong(longKeyHex, 16);
        long shortKeyValue = Long.parseLong(shortKeyHex, 16);

        // The challenge and both key parts are combined by PrintCipher.decrypt into the value sent
        // back.
        long result = PrintCipher.decrypt(challengeValue, longKeyValue, shortKeyValue);

        // The 6-byte result fills command[1..6]; a longer array would make the arraycopy throw.
        byte[] resultBytes = FMUtil.longToBytes(result, false, 6);

        byte[] command = new byte[7];

        System.arraycopy(resultBytes, 0, command, 1, resultBytes.length);
        command[0] = (byte) 0xB1;
        byte[] reply = nfca.transceive(
                command
        );

        String replyHex = FMUtil.byteToHex(reply);
        // The match is case-sensitive, so success depends on FMUtil.byteToHex returning uppercase.
        if ("AAAA".equals(replyHex)) {
            return true;
        }
        return false;

    }

}
