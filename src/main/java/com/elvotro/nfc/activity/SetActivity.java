/*
 * Lets the user edit a device's settings, shown as eight sliders and a lock icon, and then writes
 * them to an NFC tag. The launching intent supplies the starting count, battery reading, active
 * and lock flags, and a power byte array. initViewData turns these into views and into
 * seekbarValues. Slider moves and lock taps update seekbarValues and lockFlag, and pressing the
 * set button arms canReadNfc and shows a bottom prompt. While the activity is resumed, foreground
 * dispatch delivers tapped tags to onNewIntent, which authenticates through auth and writes the
 * flags and powers with writeNfcA, finishing with result 50 on success.
 */
package com.elvotro.nfc.activity;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elvotro.nfc.NfcUtils;
import com.elvotro.nfc.R;
import com.elvotro.nfc.UriPrefix;
import com.elvotro.nfc.util.DensityUtil;
import com.elvotro.nfc.util.FMUtil;
import com.elvotro.nfc.util.PreferenceUtil;
import com.elvotro.nfc.util.PrintCipher;
import com.jaywei.PureVerticalSeekBar;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Random;

public class SetActivity extends AppCompatActivity implements View.OnClickListener, PureVerticalSeekBar.OnSlideChangeListener {
    private final String TAG = "SetActivity";
    TextView tv_msg = null;
    private ImageView iv_head;
    private ImageView iv_battery;
    private TextView tv_account;
    /**
     * Power setting for each slider, kept as 3 plus progress/10. writeNfcA multiplies each value
     * by ten, so the default of 3 becomes a stored byte of 30.
     */
    private float[] seekbarValues = new float[8];
    /**
     * Sliders in tag order: index i pairs with seekbarValues[i] and with the i-th power byte.
     */
    PureVerticalSeekBar[] seekbar_circles = new PureVerticalSeekBar[8];
    Dialog bottomDialog;
    private PendingIntent mPendingIntent;
    protected NfcAdapter mNfcAdapter;
    /**
     * Set by the set button and cleared before each write attempt. onNewIntent ignores a tag
     * unless this is set or the prompt dialog is showing.
     */
    private boolean canReadNfc;
    /**
     * Both flags come from the launching intent and are -1 when absent. activeFlag is written back
     * unchanged, and lockFlag is written as toggled by the head icon.
     */
    int activeFlag;
    int lockFlag;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        canReadNfc = false;
        // 设置工具栏
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 设置返回按钮监听器
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 处理返回操作
                onBackPressed();
            }
        });

        // 设置标题
        getSupportActionBar().setTitle(R.string.back);
        // 获取 NfcAdapter 对象
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // 创建用于 NFC 前台调度的 PendingIntent
        int flag = 0;
        // On Android 12 and later a PendingIntent must declare mutability, and it must be mutable
        // so the system can add the tag extras to the intent it delivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE;
        }
        // Targets this same activity, so with foreground dispatch a tapped tag arrives in
        // onNewIntent.
        mPendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, getClass()),
                flag);
        // Every slider value starts at 3, a stored power of 30, until initViewData replaces it
        // from the intent.
        seekbarValues[0] = 3;
        seekbarValues[1] = 3;
        seekbarValues[2] = 3;
        seekbarValues[3] = 3;
        seekbarValues[4] = 3;
        seekbarValues[5] = 3;
        seekbarValues[6] = 3;
        seekbarValues[7] = 3;
        PureVerticalSeekBar seekbar_circle_1 = findViewById(R.id.seekbar_circle_1);
        seekbar_circle_1.setOnSlideChangeListener(this);
        seekbar_circle_1.setProgress((int)seekbarValues[0]) ;
        PureVerticalSeekBar seekbar_circle_2 = findViewById(R.id.seekbar_circle_2);
        seekbar_circle_2.setOnSlideChangeListener(this);
        seekbar_circle_2.setProgress((int)seekbarValues[1]) ;
        PureVerticalSeekBar seekbar_circle_3 = findViewById(R.id.seekbar_circle_3);
        seekbar_circle_3.setOnSlideChangeListener(this);
        seekbar_circle_3.setProgress((int)seekbarValues[2]) ;
        PureVerticalSeekBar seekbar_circle_4 = findViewById(R.id.seekbar_circle_4);
        seekbar_circle_4.setOnSlideChangeListener(this);
        seekbar_circle_4.setProgress((int)seekbarValues[3]);
        PureVerticalSeekBar seekbar_circle_5 = findViewById(R.id.seekbar_circle_5);
        seekbar_circle_5.setOnSlideChangeListener(this);
        seekbar_circle_5.setProgress((int)seekbarValues[4]);
        PureVerticalSeekBar seekbar_circle_6 = findViewById(R.id.seekbar_circle_6);
        seekbar_circle_6.setOnSlideChangeListener(this);
        seekbar_circle_6.setProgress((int)seekbarValues[5]);
        PureVerticalSeekBar seekbar_circle_7 = findViewById(R.id.seekbar_circle_7);
        seekbar_circle_7.setOnSlideChangeListener(this);
        seekbar_circle_7.setProgress((int)seekbarValues[6]);
        PureVerticalSeekBar seekbar_circle_8 = findViewById(R.id.seekbar_circle_8);
        seekbar_circle_8.setOnSlideChangeListener(this);
        seekbar_circle_8.setProgress((int)seekbarValues[7]);
        // Holding the sliders in an array lets initViewData address them by index.
        seekbar_circles[0] = seekbar_circle_1;
        seekbar_circles[1] = seekbar_circle_2;
        seekbar_circles[2] = seekbar_circle_3;
        seekbar_circles[3] = seekbar_circle_4;
        seekbar_circles[4] = seekbar_circle_5;
        seekbar_circles[5] = seekbar_circle_6;
        seekbar_circles[6] = seekbar_circle_7;
        seekbar_circles[7] = seekbar_circle_8;
        iv_head = findViewById(R.id.iv_head);
        iv_head.setOnClickListener(this);
        iv_battery = findViewById(R.id.iv_battery);
        tv_account = findViewById(R.id.tv_account);
        Button btn_set = findViewById(R.id.btn_set);
        btn_set.setOnClickListener(this);
        Intent intent = getIntent();
        if(null!=intent){
            // Missing extras become -1. A battery reading of -1 falls through to the empty icon,
            // and a lockFlag of -1 shows the lock icon.
            int count = intent.getIntExtra("EC_SMOKE_COUNT", -1);
            int battery = intent.getIntExtra("EC_BATTERY_LEVEL", -1);
            activeFlag = intent.getIntExtra("EC_ACTIVE_FLAG", -1);
            lockFlag = intent.getIntExtra("EC_LOCK_FLAG", -1);
            byte[] power = intent.getByteArrayExtra("EC_POWER");
            initViewData(count, battery, lockFlag, power);
        }
    }
    /**
     * Renders the device state: the count as text, the battery reading as one of five icons, the
     * lock icon, and the power bytes as slider positions. power must hold at most eight bytes, one
     * per slider, or the indexing throws.
     */
    private void initViewData(int count, int battery, int lockFlag, byte[] power){
        tv_account.setText( getResources().getString(R.string.today_smoke_count)+count);
        // Thresholds by reading: above 3981 is full, 3858–3981 three quarters, 3743–3857 half,
        // 3719–3742 a quarter, and anything else, including -1, empty. For example, 3900 picks
        // battery75.
        if(battery> 3981){
            iv_battery.setImageResource(R.drawable.battery100);
        }else  if(battery>3857 && battery<=3981){
            iv_battery.setImageResource(R.drawable.battery75);
        }else  if(battery> 3742 && battery<=3857){
            iv_battery.setImageResource(R.drawable.battery50);
        }else  if(battery>=3719 && battery<=3742){
            iv_battery.setImageResource(R.drawable.battery25);
        }else {
            iv_battery.setImageResource(R.drawable.battery0);
        }
        // Only 0 counts as unlocked; any other value shows the lock.
        if(lockFlag==0){
            iv_head.setImageResource(R.drawable.unlock);
        }else{
            iv_head.setImageResource(R.drawable.lock);
        }
        if(null!=power){
            for (int i=0; i<power.length; i++){
                // Power bytes are offset by 30 and clamped to 0–9. For example, byte 35 gives
                // progress 5 and seekbarValues 3.5, which writeNfcA turns back into 35; byte 50
                // clamps to 9, or 3.9.
                int value = power[i]-30;
                value=(value<0?0:value);
                value= (value >= 10? 9:value);
                seekbar_circles[i].setProgress(value) ;
                seekbarValues[i]=3+(value/(float)10);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // 在 Activity 可见时启用 NFC 前台调度
        if (mNfcAdapter != null) {
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in front.
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // 在 Activity 不可见时关闭 NFC 前台调度
        if (mNfcAdapter != null) {
            // Foreground dispatch must be disabled before the activity leaves the foreground.
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    /**
     * Builds the bottom prompt once and reuses it, updating only its text on later calls. Neither
     * back nor an outside touch can cancel it, so it stays up until onNewIntent hides it after a
     * tag attempt.
     */
    private void showMsgDialog(String message) {
        if(bottomDialog==null){
            bottomDialog = new Dialog(this, R.style.BottomDialog);
            View    contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content_circle, null);
            tv_msg = contentView.findViewById(R.id.tv_msg);
            bottomDialog.setContentView(contentView);
            // The width is the screen width less 32 dp, with a 16 dp gap at the bottom edge.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(this, 32f);
            layoutParams.bottomMargin = DensityUtil.dp2px(this, 16f);
            contentView.setLayoutParams(layoutParams);
            bottomDialog.setCanceledOnTouchOutside(false);
            bottomDialog.setCancelable(false);
            bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
            bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        }
        if(null!= tv_msg)
            tv_msg.setText(message);
        if (!bottomDialog.isShowing()) {
            bottomDialog.show();
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tag is processed only when the set button armed reading or the prompt is still
        // visible; other tag taps are dropped.
        if (!canReadNfc) {
            if (null == bottomDialog || !bottomDialog.isShowing()){
                return;
            }
        }
        // Cleared first, so once the prompt is hidden a later tag counts only after another press
        // of the set button.
        canReadNfc = false;
        try {
            // writeNfcA returns 0 only after authentication and all three writes succeed. Result
            // code 50 tells the caller the settings were written.
            if(0==writeNfcA(intent)){
                Toast.makeText(this, R.string.set_success, Toast.LENGTH_SHORT).show();
                setResult(50);
                finish();
            }else{
                Toast.makeText(this, R.string.set_fail, Toast.LENGTH_SHORT).show();
            }
            if(null!= bottomDialog){
                bottomDialog.hide();
            }
        } catch (Exception e) {
            // Reached for exceptions that writeNfcA lets escape, such as a non-IOException thrown
            // while closing in its finally block.
            Toast.makeText(this, R.string.tag_read_fail, Toast.LENGTH_SHORT).show();
            if(null!= bottomDialog){
                bottomDialog.hide();
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing releases the dialog window along with the activity, and nulling the field
        // makes showMsgDialog rebuild the dialog if it is needed again.
        if(null!= bottomDialog){
            bottomDialog.dismiss();
            bottomDialog = null;
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.iv_head:
                // Toggles between 0 and 1, so any nonzero value, including -1, becomes 0. Only the
                // icon and the field change here; the tag receives the new value on the next
                // write.
                if(lockFlag==0){
                    lockFlag = 1;
                    iv_head.setImageResource(R.drawable.lock);
                }else{
                    lockFlag = 0;
                    iv_head.setImageResource(R.drawable.unlock);
                }
                break;
            case R.id.btn_set:
                // Arms onNewIntent and asks the user to hold the tag near.
                canReadNfc = true;
                showMsgDialog(getResources().getString(R.string.close_to_tag));
                break;
        }
    }
    @Override
    public void OnSlideChangeListener(View view, float progress) {
        // Maps progress to the stored form. For example, progress 7 gives 3.7, which becomes power
        // byte 37 on write.
        float value = 3+(progress/(float)10);
        switch (view.getId()) {
            case R.id.seekbar_circle_1:
                seekbarValues[0]=value;
                break;
            case R.id.seekbar_circle_2:
                seekbarValues[1]=value;
                break;
            case R.id.seekbar_circle_3:
                seekbarValues[2]=value;
                break;
            case R.id.seekbar_circle_4:
                seekbarValues[3]=value;
                break;
            case R.id.seekbar_circle_5:
                seekbarValues[4]=value;
                break;
            case R.id.seekbar_circle_6:
                seekbarValues[5]=value;
                break;
            case R.id.seekbar_circle_7:
                seekbarValues[6]=value;
                break;
            case R.id.seekbar_circle_8:
                seekbarValues[7]=value;
                break;
        }
    }
    @Override
    public void onSlideStopTouch(View view, float progress) {

    }
    /**
     * Logs the URI in the first record of the first NDEF message of an NDEF_DISCOVERED intent. Any
     * failure, including an intent without messages that leaves ndefMsg null, is printed and
     * swallowed.
     */
    private void readNfcTag(Intent intent) {
        String action = intent.getAction();

        // 检查是否为 NDEF 标签发现的 Intent
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            // 从 Intent 中获取 NDEF 消息数组
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            // 初始化 NDEF 消息
            NdefMessage ndefMsg = null;
            if (null != rawMsgs) {
                // 如果 NDEF 消息数组为空，返回
                if (rawMsgs.length <= 0) {
                    return;
                }
                ndefMsg = (NdefMessage) rawMsgs[0];
            }
            try {
                NdefRecord ndefRecord = ndefMsg.getRecords()[0];
                Log.e(TAG, ndefRecord.toString());
                Uri uri = parse(ndefRecord);
                Log.e(TAG, "uri:" + uri.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * NFC A写入
     * @param intent 含标签的 Intent
     * @return 成功返回 0，否则返回 1
     */
    private int writeNfcA(Intent intent){
        // NfcA.get returns null for a tag without NfcA support.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcA nfca = NfcA.get(tag);
        try {
            nfca.connect();
            if (nfca.isConnected()){
                // An empty frame is sent, and the first eight bytes of the reply seed
                // FMUtil.generateKey, whose hex form is the password for auth. A reply shorter
                // than eight bytes makes arraycopy throw, so the method returns 1.
                byte[] bytes = nfca.transceive(new byte[0]);
                byte[] uuid = new byte[8];
                System.arraycopy(bytes, 0, uuid, 0, 8);
                String password = NfcUtils.bytesToHexString(FMUtil.generateKey(uuid));
                boolean flag = auth(nfca, password);
                if(flag) {
                    // Each frame is six bytes: command byte 0xA2, a target byte, then four data
                    // bytes. The first frame carries activeFlag and lockFlag followed by two zero
                    // bytes.
                    byte[] bytes2 = new byte[6];
                    bytes2[0] = (byte)0xA2;
                    bytes2[1] = (byte)0x1D;
                    bytes2[2] = (byte)activeFlag;
                    bytes2[3] = (byte)lockFlag;
                    nfca.transceive(bytes2);
                    // Converts each setting back to a byte; for example, 3.5 becomes 35.
                    byte[] powers = new byte[seekbarValues.length];
                    for(int i=0;i<powers.length;i++){
                        int value = (int)(seekbarValues[i]*10);
                        powers[i]=(byte)value;
                    }
                    bytes2[0] = (byte)0xA2;
                    bytes2[1] = (byte)0x1E;
                    // Powers 0–3 go to target 0x1E and powers 4–7 to 0x1F, and each copy
                    // overwrites all four data bytes.
                    System.arraycopy(powers, 0, bytes2, 2, 4);
                    nfca.transceive(bytes2);

                    bytes2[0] = (byte)0xA2;
                    bytes2[1] = (byte)0x1F;
                    System.arraycopy(powers, 4, bytes2, 2, 4);
                    nfca.transceive(bytes2);
                    return 0;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closes on every path; an IOException raised here is only printed.
            try {
                nfca.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached when auth fails, the tag does not connect, or an exception was caught.
        return 1;
    }

    /**
     * NFC A读取
     * @param intent 含标签的 Intent
     * @return 读取内容
     */
    private String readNfcA(Intent intent){
        // Reads the device state after authenticating the same way as writeNfcA, pushes it into
        // the views through initViewData, and returns a text log of the raw values.
        StringBuffer stringBuffer = new StringBuffer();
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcA nfca = NfcA.get(tag);
        try {
            nfca.connect();
            if (nfca.isConnected()){
                byte[] bytes = nfca.transceive(new byte[0]);
                stringBuffer.append("transceive0_10: ")
                        .append(NfcUtils.bytesToHexString(bytes))
                        .append("\n");
                byte[] uuid = new byte[8];
                System.arraycopy(bytes, 0, uuid, 0, 8);
                String password = NfcUtils.bytesToHexString(FMUtil.generateKey(uuid));
                boolean flag = auth(nfca, password);
                if(flag){
                    byte[] bytes2 = nfca.transceive(new byte[0]);
                    // The first reply byte is the name length and the name follows it; for
                    // example, 3,'a','b','c' yields abc, which is stored in preferences. A length
                    // that runs past the reply makes arraycopy throw.
                    byte[] bytesSubName = new byte[bytes2[0]];
                    System.arraycopy(bytes2, 1, bytesSubName, 0, bytesSubName.length);
                    String name = new String(bytesSubName);
                    PreferenceUtil.setString(this, "", name);
                    stringBuffer.append("")
                            .append(NfcUtils.bytesToHexString(bytes2))
                            .append("\n");
                    bytes2 = nfca.transceive(new byte[0]);
                    byte[] countByte = new byte[2];
                    System.arraycopy(bytes2, 0, countByte, 0, 2);
                    // The count and battery reading are big-endian 16-bit values. For example,
                    // 0x01 0x2C gives 300, and 0x0F 0x3C gives 3900.
                    int count = (countByte[0] & 0xFF) * 256 + (countByte[1] & 0xFF);
                    stringBuffer.append("count: ")
                            .append(count);
                    byte[] batteryByte = new byte[2];
                    System.arraycopy(bytes2, 2, batteryByte, 0, 2);
                    int battery = (batteryByte[0] & 0xFF) * 256 + (batteryByte[1] & 0xFF);
                    stringBuffer.append("batteryLevel: ")
                            .append(battery);
                    // Bytes 4 and 5 are the flags and bytes 8–15 the eight powers; bytes 6–7 are
                    // skipped. These locals shadow the fields, so reading does not change what
                    // writeNfcA later sends.
                    byte activeFlag = bytes2[4];
                    stringBuffer.append("activeFlag: ")
                            .append(activeFlag);
                    byte lockFlag = bytes2[5];
                    stringBuffer.append("lockFlag: ")
                            .append(lockFlag);
                    byte[] powers = new byte[8];
                    System.arraycopy(bytes2, 8, powers, 0, 8);
                    stringBuffer.append("power: ")
                            .append(NfcUtils.bytesToHexString(powers));
                    initViewData(count, battery, lockFlag, powers);
                    stringBuffer.append("\n");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                nfca.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return stringBuffer.toString();
    }
    /**
     * Turns an NDEF record into a Uri. Well-known records go through the URI prefix table,
     * absolute-URI records are read as UTF-8 text, and any other TNF throws
     * IllegalArgumentException.
     */
    public static Uri parse(NdefRecord record){
        short tnf = record.getTnf();
        if (tnf == NdefRecord.TNF_WELL_KNOWN) {
            return parseWellKnown(record);
        } else if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
            return parseAbsolute(record);
        }
        throw new IllegalArgumentException("Unknown TNF " + tnf);
    }
    /** Parse an absolute URI record */
    private static Uri parseAbsolute(NdefRecord record) {
        byte[] payload = record.getPayload();
        return Uri.parse(new String(payload, Charset.forName("UTF-8")));
    }
    /** Parse an well known URI record */
    private static Uri parseWellKnown(NdefRecord record) {
        // A well-known record that is not a URI record, such as a text record, yields null.
        if (!Arrays.equals(record.getType(), NdefRecord.RTD_URI)) return null;
        byte[] payload = record.getPayload();
        /*
         * payload[0] contains the URI Identifier Code.
         *
         * payload[1]...payload[payload.length - 1] contains the rest of
         * the URI.
         */
        String prefix = UriPrefix.URI_PREFIX_MAP.get(payload[0]);
        // An identifier code missing from URI_PREFIX_MAP leaves prefix null, and this call throws.
        byte[] prefixBytes = prefix.getBytes(Charset.forName("UTF-8"));
        // Joins the prefix and the payload tail. With prefix P and payload [code,'a','b'], fullUri
        // is P's bytes followed by 'a','b'. An empty payload gives a negative length and throws.
        byte[] fullUri = Arrays.copyOf(prefixBytes, prefixBytes.length + payload.length - 1);
        System.arraycopy(payload, 1, fullUri, prefixBytes.length, payload.length - 1);
        return Uri.parse(new String(fullUri, Charset.forName("UTF-8")));
    }
    /**
     * 认证密码
     * @param nfc 已连接的标签
     * @param password 十六进制密钥
     * @return 认证是否成功
     * @throws IOException 通信失败
     */
    private boolean auth(NfcA nfc, String password) throws IOException {
        // Challenge–response: the tag's reply to 0xB0 is byte-reversed, and its first four bytes
        // fill the start of a six-byte block whose last two bytes stay random. A reply under four
        // bytes makes arraycopy throw.
        byte[] challenge = nfc.transceive(new byte[]{(byte) 0xB0});
        challenge = FMUtil.reverseByte(challenge);
        Random random = new Random();
        byte[] challengeBlock = new byte[6];
        random.nextBytes(challengeBlock);
        System.arraycopy(challenge, 0, challengeBlock, 0, 4);
        String challengeHex = FMUtil.byteToHex(challengeBlock);
        // Six bytes are twelve hex digits, at most 0xFFFFFFFFFFFF, so the value fits a long
        // without turning negative.
        long challengeValue = Long.parseLong(challengeHex, 16);
        byte[] key = FMUtil.hexToByte(password);
        // The reversed key is split into a six-byte part and a four-byte part, so the password
        // must decode to at least ten bytes.
        key = FMUtil.reverseByte(key);
        byte[] longKey = FMUtil.subByteArray(key, 0, 6);
        byte[] shortKey = FMUtil.subByteArray(key, 6, 4);
        long longKeyValue = Long.parseLong(FMUtil.byteToHex(longKey), 16);
        long shortKeyValue = Long.parseLong(FMUtil.byteToHex(shortKey), 16);
        long result = PrintCipher.decrypt(challengeValue, longKeyValue, shortKeyValue);
        // The cipher output is packed into six bytes placed behind command byte 0xB1.
        byte[] resultBytes = FMUtil.longToBytes(result, false, 6);
        byte[] command = new byte[7];
        System.arraycopy(resultBytes, 0, command, 1, 6);
        command[0] = (byte) 0xB1;
        byte[] reply = nfc.transceive(command);
        String replyHex = FMUtil.byteToHex(reply);
        // Success means only a reply whose hex text from FMUtil.byteToHex is exactly AAAA; any
        // other reply returns false without throwing.
        if ("AAAA".equals(replyHex)) {
            return true;
        }
        return false;
    }
}
