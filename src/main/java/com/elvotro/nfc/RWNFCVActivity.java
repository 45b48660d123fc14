/*
 * An activity that reads three whole numbers from text fields and, when an NFC-V tag is presented
 * while it is in the foreground, runs a timed command exchange with that tag on a background
 * thread. onResume turns foreground dispatch on and onPause turns it off, so tags reach
 * onNewIntent only while the screen is visible. onNewIntent parses the fields and passes the
 * intent and the three values to testWriteNfcA. That method sends an opening command, sends part
 * of the reply back behind a fixed two-byte prefix, then repeats a read-and-reply cycle the
 * requested number of times, pausing after each cycle. The other helpers read MIFARE Classic
 * blocks, send a fixed NfcA command, and turn the first NDEF record into a Uri through parse,
 * parseWellKnown and parseAbsolute.
 */
package com.elvotro.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RWNFCVActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Stays null on devices without NFC hardware, which is why both lifecycle methods check it
     * before use.
     */
    protected NfcAdapter mNfcAdapter;
    IntentFilter[] intentFiltersArray;
    String[][] mTechLists;
    private TextView tv_msg;
    /**
     * Text built up by readNfcTag, which appends each decoded URI and message size to it.
     */
    private String mTagText;
    private PendingIntent mPendingIntent;
    private Button btn_write, btn_read;
    private final String TAG = "WriteTechActivity";
    /**
     * Inputs for the low delay, the high delay and the cycle count; onNewIntent reads all three
     * each time a tag arrives.
     */
    private EditText et_low,et_high,et_times;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        initView();
        initData();
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // FLAG_ACTIVITY_SINGLE_TOP sends tag intents to this running instance through onNewIntent
        // instead of starting a new copy of the activity.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        intentFiltersArray = new IntentFilter[]{tech,};
        mTechLists = new String[][]{new String[]{IsoDep.class.getName()}};
    }

    private void initView() {
        et_low = findViewById(R.id.et_low);
        et_high = findViewById(R.id.et_high);
        et_times = findViewById(R.id.et_times);
        tv_msg = findViewById(R.id.tv_msg);
        tv_msg.setText("uri");
        btn_write = findViewById(R.id.btn_write);
        btn_write.setOnClickListener(this);
        btn_read = findViewById(R.id.btn_read);
        btn_read.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            // Passing null for both the filters and the tech lists makes every tag discovered
            // while this activity is in front come to it.
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            // Foreground dispatch may only stay on while the activity is resumed, so it must be
            // released here before the activity leaves the foreground.
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    public void initData() {


    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final int low,high,times;
        // All three values must parse before the tag is touched; blank or non-numeric text in any
        // field ends up in the catch, and the method returns without starting the exchange.
        try {
            high = Integer.valueOf(et_high.getText().toString().trim());
            low = Integer.valueOf( et_low.getText().toString().trim());
            times = Integer.valueOf( et_times.getText().toString().trim());
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this,"",Toast.LENGTH_SHORT).show();
            return;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        String[] techList = tag.getTechList();
        for(String tech : techList){
        }
        // the exchange sleeps between its reads, so it runs off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // high and low are delays in milliseconds passed to Thread.sleep, and times is the
                // number of read cycles.
                testWriteNfcA(intent,high,low,times);
            }
        }).start();

    }

    /**
     * Reads every sector that opens with the NFC Forum key A and joins the kept blocks, in order,
     * into one UTF-8 string after NfcUtils.trim. The last block of each sector, the sector
     * trailer, is never kept. Sectors that fail authentication are skipped silently. Returns an
     * empty string when nothing is kept, the connection fails, or any step throws; the tag is
     * closed in every case.
     */
    private String readMifareClassic(Intent intent) {
        String flag;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        List<byte[]> mifareClassic = new ArrayList<>();
        MifareClassic mfc = MifareClassic.get(tag);
        try {
            mfc.connect();
            if (mfc.isConnected()) {
                int sectorCount = mfc.getSectorCount();
                int blockCount;
                for (int sectorIndex = 0; sectorIndex < sectorCount; sectorIndex++) {
                    boolean auth = mfc.authenticateSectorWithKeyA(sectorIndex, MifareClassic.KEY_NFC_FORUM);
                    if (auth) {
                        blockCount = mfc.getBlockCountInSector(sectorIndex);
                        int bIndex = mfc.sectorToBlock(sectorIndex);
                        for (int i = 0; i < blockCount; i++) {
                            byte[] data = mfc.readBlock(bIndex);
                            if (i < blockCount - 1 && !NfcUtils.bytesToHexString(data).equals("")) {
                                mifareClassic.add(data);
                            }
                            bIndex++;
                        }
                    }
                }
                if (mifareClassic.size() > 0) {
                    // The buffer is sized from the first kept block's length, and each block goes
                    // to offset i times its own length; with three 16-byte blocks the buffer holds
                    // 48 bytes and the third block starts at 32.
                    byte[] dd = new byte[mifareClassic.size() * mifareClassic.get(0).length];
                    for (int i = 0; i < mifareClassic.size(); i++) {
                        byte[] blockData = mifareClassic.get(i);
                        System.arraycopy(blockData, 0, dd, i * blockData.length, blockData.length);
                    }
                    flag = new String(NfcUtils.trim(dd), Charset.forName("utf-8"));
                    return flag;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mfc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Connects to the tag as NfcA and sends one five-byte frame, 0x1B followed by the four advance
     * bytes. Returns 0 once the frame has been sent, and 1 if the connection is not up or any call
     * throws. The reply is not read.
     */
    private int writeNfcA(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcA techNfcA = NfcA.get(tag);
        try {
            techNfcA.connect();
            if (techNfcA.isConnected()) {
                byte[] advance = {0x31, 0x32, 0x33, 0x34};
                techNfcA.transceive(new byte[]{(byte) 0x1B, advance[0], advance[1], advance[2], advance[3]});
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                techNfcA.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 1;
    }


    /**
     * Runs the NFC-V exchange and returns 0 when every cycle reports status 0, -1 as soon as one
     * cycle's first reply byte is non-zero, and 1 if any call throws. The connection is closed on
     * every path through the finally block.
     */
    private int testWriteNfcA(Intent intent,int high,int low,int times){
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcV techNfcV = NfcV.get(tag);
        try {
            techNfcV.connect();
            for (int i = 0; i < 1; i++){
                if(techNfcV.isConnected()){
                    // The reply to this first command must be at least 10 bytes long; bytes 2 to 9
                    // are copied out, and a shorter reply throws and gives a return of 1.
                    byte[] bytes = techNfcV.transceive(new byte[]{});
                    byte[] data = new byte[8];
                    for(int j = 2; j< 10; j++){
                        data[j-2] = bytes[j];
                    }
                    // command prefix followed by bytes 2..9 of the previous response
                    byte[] psdset = {0x22,0x25};
                    // The frame is 10 bytes: the two prefix bytes at positions 0 and 1, then the
                    // eight copied bytes at positions 2 to 9.
                    byte[] passwordSet = new byte[10];
                    System.arraycopy(psdset, 0, passwordSet, 0, 2);
                    System.arraycopy(data, 0, passwordSet, 2, 8);
                    techNfcV.transceive(passwordSet);
                    for(int j = 0;j<times;j++){
                        /*----------------------读数据----------------------*/
                        byte[] readData = techNfcV.transceive(new byte[]{});
                        // Drops the first byte of the reply and keeps the rest to send back after
                        // a three-byte header.
                        byte[] readingCmd = new byte[readData.length-1];
                        System.arraycopy(readData,1,readingCmd,0,readingCmd.length);
                        byte[] readingData = {};
                        byte[] params = new byte[3 + readingCmd.length];
                        System.arraycopy(readingData, 0, params, 0, 3);
                        System.arraycopy(readingCmd, 0, params, 3, readingCmd.length);

                        byte[] bytes3 = techNfcV.transceive(params);
                        techNfcV.transceive(new byte[]{});
                        byte result = bytes3[0];
                        // The first byte of the reply to the echoed frame is the status; only 0
                        // lets the cycle go on.
                        if(result == 0){
                            /*----------------------读数据结束----------------------*/
                            if(j==0||j==2||j==5||j==7){
                                Log.e(TAG,"readNfcA current start time = "+System.currentTimeMillis());
                                if(high>0) {
                                    Thread.sleep(high);
                                }
                                Log.e(TAG,"readNfcA current over time = "+System.currentTimeMillis());
                            }else{
                                Log.e(TAG,"readNfcA current start time = "+System.currentTimeMillis());
                                if(low>0) {
                                    Thread.sleep(low);
                                }
                                Log.e(TAG,"readNfcA current start time = "+System.currentTimeMillis());
                            }
                            // After the last cycle's pause, one more empty command is sent before
                            // the method returns 0.
                            if(j==times-1) {
                                techNfcV.transceive(new byte[]{});
                            }
                        }else{
                            return -1;
                        }
                    }
                    return 0;
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            try {
                if (techNfcV != null)
                    techNfcV.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works only for ACTION_NDEF_DISCOVERED intents. It takes the first record of the first
     * message, converts it with parse, and appends the URI and the message's serialized byte count
     * to mTagText. An empty message array returns early, and any failure while parsing is printed
     * and leaves mTagText unchanged.
     */
    private void readNfcTag(Intent intent) {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            int size = 0;
            NdefMessage msg = null;
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                if (rawMsgs.length <= 0) {
                    return;
                }
                msg = (NdefMessage) rawMsgs[0];
                size = msg.toByteArray().length;
            }
            try {
                NdefRecord record = msg.getRecords()[0];
                Log.e(TAG,record.toString());
                Uri uri = parse(record);
                Log.e(TAG,"uri:"+uri.toString());
                mTagText = mTagText +uri.toString()+""+size +" bytes";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the decoder by TNF: well-known records go to parseWellKnown, absolute-URI records go
     * to parseAbsolute, and any other TNF throws IllegalArgumentException.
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
     * Parse WellKnown URI
     *
     * @param record
     * @return uri
     */
    private static Uri parseWellKnown(NdefRecord record) {
        // Well-known records of any type other than URI give null instead of a Uri.
        if (!Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
            return null;
        }
        byte[] payload = record.getPayload();
        /*
         * payload[0] contains the URI Identifier Code,
         * payload[1]...payload[payload.length - 1] contains the rest of the
         * URI.
         */
        String prefix = UriPrefix.URI_PREFIX_MAP.get(payload[0]);
        byte[] fullUri = prefix.getBytes(Charset.forName("UTF-8"));
        // The leading code byte is replaced by its prefix text; an 8-byte prefix with a 12-byte
        // payload gives 8 + 11 = 19 bytes.
        byte[] result = new byte[fullUri.length + payload.length - 1];
        System.arraycopy(fullUri, 0, result, 0, fullUri.length);
        System.arraycopy(payload, 1, result, fullUri.length, payload.length - 1);
        String uri = new String(result, Charset.forName("UTF-8"));
        return Uri.parse(uri);
    }

    private static Uri parseAbsolute(NdefRecord record) {
        // For absolute-URI records, the whole payload is the URI text with no code byte.
        byte[] payload = record.getPayload();
        return Uri.parse(new String(payload, Charset.forName("UTF-8")));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }
}
