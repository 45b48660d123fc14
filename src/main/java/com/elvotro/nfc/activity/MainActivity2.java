/*
 * Opens a device page in a WebView and talks to NFC-A tags through a challenge-response handshake.
 * A device path comes either from a "URL" extra or from the URI in a scanned NDEF tag.
 * DomainUrlRunnable sends that path to the server, stores the returned page address in url, and
 * signals the "GET_CLIENT_ID" event bus so the page loads. Tapping btn_me starts CheckRunnable,
 * whose server status is posted as numbered flags that the observer in onCreate turns into UI
 * steps; flag 8 also arms canWriteNfc. The next tag reaching onNewIntent goes to writeNfcA, or to
 * readNfcA when reading is armed or the dialog is up, and both call auth before reading the tag's
 * fields.
 */
package com.elvotro.nfc.activity;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.elvotro.nfc.NfcUtils;
import com.elvotro.nfc.R;
import com.elvotro.nfc.UriPrefix;
import com.elvotro.nfc.util.DensityUtil;
import com.elvotro.nfc.util.FMUtil;
import com.elvotro.nfc.util.NetUtil;
import com.elvotro.nfc.util.PreferenceUtil;
import com.elvotro.nfc.util.PrintCipher;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.security.SecureRandom;

import org.json.JSONObject;

public class MainActivity2 extends AppCompatActivity implements View.OnClickListener {
	private final String TAG = "MainActivity";

	protected NfcAdapter mNfcAdapter;
	/**
	 * Armed by a btn_me click and cleared by the next tag in onNewIntent; while it is true, that
	 * tag is read with readNfcA.
	 */
	private boolean canReadNfc;
	/**
	 * Armed only by flag 8, which CheckRunnable posts for server state 1. The next tag goes to
	 * writeNfcA, and the flag is re-armed when writeNfcA returns nonzero, so another tap retries.
	 */
	private boolean canWriteNfc;
	/**
	 * Page address returned by DomainUrlRunnable; it is written on a worker thread and loaded into
	 * the WebView when flag 0 arrives.
	 */
	String url;
	/**
	 * Device path from the launch intent or the tag URI. Both runnables send only the part after
	 * its last slash, and btn_me skips the server check while it is empty.
	 */
	String path;
	/**
	 * Relaunches this same activity, so tags scanned while foreground dispatch is on arrive in
	 * onNewIntent.
	 */
	private PendingIntent mPendingIntent;
	/**
	 * Created lazily by showMsgDialog and reused afterwards. Its visibility also decides whether
	 * onNewIntent reads a tag and whether onKeyDown swallows Back.
	 */
	Dialog bottomDialog;
	ImageView iv_me;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		canReadNfc = false;
		canWriteNfc = false;
		// Null on devices without NFC; onResume and onPause check for null, so the web view still
		// works without it.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Create a PendingIntent object so the Android system can
		// populate it with the details of the tag when it is scanned.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()), 0);

		TextView tv_title = findViewById(R.id.tv_title);
		tv_title.setText(R.string.main);

		iv_me = findViewById(R.id.iv_me);
		iv_me.setOnClickListener(this);

		Button btn_login = findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);

		Button btn_set = findViewById(R.id.btn_set);
		btn_set.setOnClickListener(this);

		Button btn_me = findViewById(R.id.btn_me);
		btn_me.setOnClickListener(this);

		WebView webView = findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// Setting any WebViewClient keeps link navigation inside this WebView instead of handing
		// it to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		// The worker runnables post integer flags here, and this observer is bound to the
		// activity's lifecycle, so their UI work runs here instead of on their threads. 0 loads
		// url, 1 opens LoginActivity, 2 and 3 report the activation result, 4 shows iv_me, 5 and 7
		// report status problems, and 6 and 8 ask for the tag.
		LiveEventBus.get("GET_CLIENT_ID").observe(this, new Observer<Object>() {
			@Override
			public void onChanged(Object o) {
				// Every post in this class sends an int literal; a value of any other type would
				// throw ClassCastException here.
				int flag = (Integer) o;
				if (flag == 1) {
					Intent getClientIdIntent = new Intent(MainActivity2.this, LoginActivity.class);
					startActivityForResult(getClientIdIntent, 0x01);
					if (bottomDialog != null) {
						bottomDialog.hide();
					}
				} else if (flag == 0) {
					webView.loadUrl(url);
				} else if (flag == 2) {
					Toast.makeText(MainActivity2.this, R.string.active_success, Toast.LENGTH_SHORT).show();
					// writeSetIntent is filled by a successful writeNfcA before ActiveRunnable
					// runs. Both flags are forced to 0 before SetActivity opens with request code
					// 0x31, which onActivityResult checks.
					if (writeSetIntent != null) {
						writeSetIntent.putExtra("EC_ACTIVE_FLAG", 0);
						writeSetIntent.putExtra("EC_LOCK_FLAG", 0);

						startActivityForResult(writeSetIntent, 0x31);
					}
				} else if (flag == 3) {
					Toast.makeText(MainActivity2.this, R.string.active_fail, Toast.LENGTH_SHORT).show();
					if (bottomDialog != null) {
						bottomDialog.hide();
					}
				} else if (flag == 4) {
					// CheckRunnable posts 4 on every 200 reply, before any state flag, so the
					// dialog hidden here may be shown again by flag 6 or 8.
					iv_me.setVisibility(View.VISIBLE);

					if (bottomDialog != null) {
						bottomDialog.hide();
					}
				} else if (flag == 5) {
					Toast.makeText(MainActivity2.this, R.string.unknow_status, Toast.LENGTH_SHORT).show();
					if (bottomDialog != null) {
						bottomDialog.hide();
					}
				} else if (flag == 6) {
					showMsgDialog(getResources().getString(R.string.close_to_tag));
				} else if (flag == 7) {
					if (bottomDialog != null) {
						bottomDialog.hide();
					}
					Toast.makeText(MainActivity2.this, R.string.get_device_status_fail, Toast.LENGTH_SHORT).show();
				} else if (flag == 8) {
					showMsgDialog(getResources().getString(R.string.close_to_tag));
					// onNewIntent checks this flag before the read condition, so the next tag is
					// handled as a write.
					canWriteNfc = true;
				}
			}
		});

		// A non-empty "URL" extra takes priority over a tag. When neither source yields a path, no
		// request is made and no page is loaded.
		Intent intent = getIntent();
		if (intent != null) {
			String href = intent.getStringExtra("URL");
			if (!TextUtils.isEmpty(href)) {
				path = href;
				new Thread(new DomainUrlRunnable()).start();
			} else {
				String url = readNfcTag(intent);
				if (!TextUtils.isEmpty(url)) {
					path = url;
					new Thread(new DomainUrlRunnable()).start();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mNfcAdapter != null) {
			// Null filters and null tech lists send every tag to this activity while it is in the
			// foreground, delivered through mPendingIntent.
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mNfcAdapter != null) {
			// Foreground dispatch may only be active while the activity is resumed, so it is
			// turned off here and turned back on in onResume.
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing releases the dialog window so it does not outlive the activity.
		if (bottomDialog != null) {
			bottomDialog.dismiss();
			bottomDialog = null;
		}
	}

	/**
	 * run on UI thread
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Write mode is checked first. The flag is cleared before the exchange so that each arming
		// handles only one tag.
		if (canWriteNfc) {
			try {
				canWriteNfc = false;
				// A return of 0 means auth and the reads succeeded. ActiveRunnable then reports
				// activation to the server, and its reply comes back as flag 2, 3 or 7.
				if (0 == writeNfcA(intent)) {
					Toast.makeText(this, R.string.set_success, Toast.LENGTH_SHORT).show();

					showMsgDialog(getResources().getString(R.string.get_device_status));
					new Thread(new ActiveRunnable()).start();
				} else {
					// Re-arming means the user can simply tap the tag again after a failed
					// handshake.
					canWriteNfc = true;
					Toast.makeText(this, R.string.active_fail, Toast.LENGTH_SHORT).show();
				}

				if (bottomDialog != null) {
					bottomDialog.hide();
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.tag_read_fail, Toast.LENGTH_SHORT).show();
				if (bottomDialog != null) {
					bottomDialog.hide();
				}
			}
		} else if (canReadNfc || (bottomDialog != null && bottomDialog.isShowing())) {
			// Reading takes place after btn_me armed it, or while the status dialog is showing,
			// and either way the next tag disarms it.
			canReadNfc = false;
			try {
				readNfcA(intent);
			} catch (Exception e) {
				Toast.makeText(this, R.string.tag_read_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Message view inside bottomDialog; it is assigned the first time showMsgDialog builds the
	 * dialog.
	 */
	TextView tv_msg = null;

	/**
	 * Builds the bottom dialog once, then only updates its text and shows it if it is hidden. It
	 * cannot be cancelled by touch or Back, so it stays up until code hides it.
	 */
	private void showMsgDialog(String msg) {
		if (bottomDialog == null) {
			bottomDialog = new Dialog(this, R.style.BottomDialog);
			View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content_circle, null);
			tv_msg = contentView.findViewById(R.id.tv_msg);

			bottomDialog.setContentView(contentView);
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView
					.getLayoutParams();
			// Width is the screen width minus 32 dp. For example, on a 1080-pixel screen where
			// dp2px(this, 32) returns 96, the width is 984 pixels.
			layoutParams.width = getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(this, 32);
			layoutParams.bottomMargin = DensityUtil.dp2px(this, 16);
			contentView.setLayoutParams(layoutParams);
			bottomDialog.setCanceledOnTouchOutside(false);
			bottomDialog.setCancelable(false);

			Window dialogWindow = bottomDialog.getWindow();
			dialogWindow.setGravity(Gravity.BOTTOM);
			dialogWindow.setWindowAnimations(R.style.BottomDialog_Animation);
		}
		if (tv_msg != null) {
			tv_msg.setText(msg);
		}

		// The check avoids calling show again on a dialog that is already visible; a repeat call
		// only changes the message.
		if (!bottomDialog.isShowing()) {
			bottomDialog.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed while the dialog waits for a tag, so the activity is not left behind
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK && bottomDialog != null && bottomDialog.isShowing()) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request codes match the ones passed to startActivityForResult above: 0x01 comes from
		// the login flow and 0x31 from flag 2.
		if (requestCode == 0x01) {
			if (resultCode == 0x02) {
				Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();

				iv_me.setVisibility(View.VISIBLE);
			}
		} else if (requestCode == 0x31) {
			if (resultCode == 0x22) {
				Toast.makeText(this, R.string.set_success, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_me:
				Intent intent_me = new Intent(this, MeActivity.class);
				startActivity(intent_me);
				break;
			case R.id.btn_login:
				Intent intent_set = new Intent(this, SetActivity.class);
				startActivity(intent_set);

				break;
			case R.id.btn_set:
				Intent setIntent = new Intent(this, SetActivity.class);
				startActivity(setIntent);

				break;
			case R.id.btn_me:
				// Reading is armed even when path is empty, so a tag tapped later is still read;
				// only the server check needs a path.
				canReadNfc = true;
				if (!TextUtils.isEmpty(path)) {
					showMsgDialog(getResources().getString(R.string.get_device_status));
					new Thread(new CheckRunnable()).start();
				}
				break;
			default:
				break;
		}
	}

	Intent writeSetIntent = null;

	/**
	 * Returns 0 only when the tag connects, passes auth and every read succeeds. A failed auth, a
	 * lost connection or any exception leaves 1, and the connection is closed in finally.
	 */
	private int writeNfcA(Intent intent) {
		int result = 1;

		Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		NfcA nfca = NfcA.get(tagFromIntent);
		try {
			nfca.connect();
			if (nfca.isConnected()) {
				// The first 8 bytes of this reply seed FMUtil.generateKey; a shorter reply throws
				// in arraycopy, and the method returns 1.
				byte[] transceive0_10 = nfca.transceive(new byte[] {});

				int len = 8;
				byte[] src = new byte[len];
				System.arraycopy(transceive0_10, 0, src, 0, len);
				byte[] key = FMUtil.generateKey(src);

				if (auth(nfca, NfcUtils.bytesToHexString(key))) {
					byte[] transceiveUid = nfca.transceive(new byte[] {});

					// The reply is length-prefixed: for the bytes 3, 'a', 'b', 'c', the stored
					// client id is "abc".
					byte len_clientId = transceiveUid[0];
					byte[] clientId = new byte[len_clientId];
					System.arraycopy(transceiveUid, 1, clientId, 0, len_clientId);
					PreferenceUtil.setString(this, "", new String(clientId));

					byte[] E0_Info = nfca.transceive(new byte[] {});
					byte[] smoke_count = new byte[2];
					System.arraycopy(E0_Info, 0, smoke_count, 0, 2);
					// Big-endian 16-bit value: the bytes 0x01 and 0x2C give 1*256+44 = 300. The &
					// 0xFF masks stop bytes above 0x7F from turning negative.
					int count = (smoke_count[0] & 0xFF)*256 + (smoke_count[1] & 0xFF);

					// Prepared here but not started; the flag 2 handler launches it once the
					// server accepts activation.
					writeSetIntent = new Intent(this, SetActivity.class);
					writeSetIntent.putExtra("EC_SMOKE_COUNT", count);

					byte[] battery_level = new byte[2];
					System.arraycopy(E0_Info, 2, battery_level, 0, 2);
					int batteryLevel = (battery_level[0] & 0xFF)*256 + (battery_level[1] & 0xFF);
					writeSetIntent.putExtra("EC_BATTERY_LEVEL", batteryLevel);

					byte[] power = new byte[8];
					// Bytes 8 to 15 of the reply; this method does not read bytes 4 to 7.
					System.arraycopy(E0_Info, 8, power, 0, 8);
					writeSetIntent.putExtra("EC_POWER", power);

					// Sent after all fields are read; its reply is not examined.
					byte[] resetCommand = new byte[] {(byte) 0xA2, 0x1D, 0x00, 0x00, 0x00, 0x00 };
					nfca.transceive(resetCommand);

					result = 0;
				} else {
					result = 1;
				}
			}
		} catch (Exception e) {
			result = 1;
			e.printStackTrace();
		} finally {
			try {
				nfca.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Runs the same handshake and reads as writeNfcA, and also takes the active and lock flags
	 * from bytes 4 and 5. It then opens SetActivity with request code 0x61 and returns a text
	 * trace of what was read. After a failed auth nothing is opened and the dialog stays as it
	 * was; after an exception a toast appears and the dialog is hidden.
	 */
	private String readNfcA(Intent intent) {
		StringBuffer buffer = new StringBuffer();
		Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		NfcA nfca = NfcA.get(tagFromIntent);
		try {
			nfca.connect();
			if (nfca.isConnected()) {
				byte[] transceive0_10 = nfca.transceive(new byte[] {});
				buffer.append("transceive0_10: ");
				buffer.append(NfcUtils.bytesToHexString(transceive0_10));
				buffer.append("\n");

				int len = 8;
				byte[] src = new byte[len];
				System.arraycopy(transceive0_10, 0, src, 0, len);
				byte[] key = FMUtil.generateKey(src);

				if (auth(nfca, NfcUtils.bytesToHexString(key))) {
					byte[] transceiveUid = nfca.transceive(new byte[] {});
					byte len_clientId = transceiveUid[0];
					byte[] clientId = new byte[len_clientId];
					System.arraycopy(transceiveUid, 1, clientId, 0, len_clientId);
					PreferenceUtil.setString(this, "", new String(clientId));

					buffer.append("");
					buffer.append(NfcUtils.bytesToHexString(transceiveUid));
					buffer.append("\n");

					byte[] E0_Info = nfca.transceive(new byte[] {});
					byte[] smoke_count = new byte[2];
					System.arraycopy(E0_Info, 0, smoke_count, 0, 2);
					int count = (smoke_count[0] & 0xFF)*256 + (smoke_count[1] & 0xFF);
					buffer.append("count: ");
					buffer.append(count);

					Intent intent_set = new Intent(this, SetActivity.class);
					intent_set.putExtra("EC_SMOKE_COUNT", count);

					byte[] battery_level = new byte[2];
					System.arraycopy(E0_Info, 2, battery_level, 0, 2);
					int batteryLevel = (battery_level[0] & 0xFF)*256 + (battery_level[1] & 0xFF);
					buffer.append("batteryLevel: ");
					buffer.append(batteryLevel);
					intent_set.putExtra("EC_BATTERY_LEVEL", batteryLevel);

					byte activeFlag = E0_Info[4];
					buffer.append("activeFlag: ");
					buffer.append(activeFlag);
					// The cast keeps the byte's sign, so a raw 0xFF arrives in SetActivity as -1.
					intent_set.putExtra("EC_ACTIVE_FLAG", (int) activeFlag);

					byte lockFlag = E0_Info[5];
					buffer.append("lockFlag: ");
					buffer.append(lockFlag);
					intent_set.putExtra("EC_LOCK_FLAG", (int) lockFlag);

					byte[] power = new byte[8];
					System.arraycopy(E0_Info, 8, power, 0, 8);
					buffer.append("power: ");
					buffer.append(NfcUtils.bytesToHexString(power));
					intent_set.putExtra("EC_POWER", power);

					if (bottomDialog != null) {
						bottomDialog.hide();
					}

					// The dialog is hidden first, so it does not remain over the screen this
					// launches.
					startActivityForResult(intent_set, 0x61);
					buffer.append("\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.tag_read_fail, Toast.LENGTH_SHORT).show();
			if (bottomDialog != null) {
				bottomDialog.hide();
			}
		} finally {
			try {
				nfca.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return buffer.toString();
	}

	/**
	 * Returns true only when the tag answers the 0xB1 command with the hex string "AAAA". Any
	 * other reply returns false, while I/O errors propagate to the caller.
	 */
	private boolean auth(NfcA nfca, String keyStr) throws IOException {
		boolean flag = false;
		// 0xB0获取challenge
		byte[] challengeCommand = new byte[1];
		challengeCommand[0] = (byte) 0xB0;
		byte[] challenge = nfca.transceive(challengeCommand);

		challenge = FMUtil.reverseByte(challenge);

		SecureRandom random = new SecureRandom();
		byte[] challengeBlock = new byte[6];
		random.nextBytes(challengeBlock);
		// Bytes 0 to 3 come from the reversed challenge and bytes 4 and 5 stay random, giving a
		// 48-bit value that fits in a long when parsed as 12 hex digits.
		System.arraycopy(challenge, 0, challengeBlock, 0, 4);

		long challengeValue = Long.parseLong(FMUtil.byteToHex(challengeBlock), 16);

		byte[] keyBytes = FMUtil.hexToByte(keyStr);
		keyBytes = FMUtil.reverseByte(keyBytes);

		// FMUtil.subByteArray is called with (0, 6) and (6, 4) to split the reversed key into the
		// two operands passed to PrintCipher.decrypt.
		byte[] longKey = FMUtil.subByteArray(keyBytes, 0, 6);
		byte[] shortKey = FMUtil.subByteArray(keyBytes, 6, 4);

		byte[] resultBytes = FMUtil.longToBytes(
				PrintCipher.decrypt(challengeValue, Long.parseLong(FMUtil.byteToHex(longKey), 16),
						Long.parseLong(FMUtil.byteToHex(shortKey), 16)), false, 6);

		// The command byte is followed by the 6 result bytes, 7 bytes in all.
		byte[] authA = new byte[7];
		System.arraycopy(resultBytes, 0, authA, 1, 6);
		authA[0] = (byte) 0xB1;

		byte[] reply = nfca.transceive(authA);
		String replyHex = FMUtil.byteToHex(reply);

		if ("AAAA".equals(replyHex)) {
			flag = true;
		}

		return flag;
	}

	/**
	 * Accepts only well-known and absolute-URI records; any other TNF throws
	 * IllegalArgumentException, which readNfcTag catches.
	 */
	public static Uri parse(NdefRecord ndefRecord) {
		short tnf = ndefRecord.getTnf();
		if (tnf == NdefRecord.TNF_WELL_KNOWN) {
			return parseWellKnown(ndefRecord);
		} else if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
			return parseAbsolute(ndefRecord);
		}
		throw new IllegalArgumentException("Unknown TNF " + tnf);
	}

	private static Uri parseAbsolute(NdefRecord ndefRecord) {
		byte[] payload = ndefRecord.getPayload();
		// The whole payload is the URI, decoded as UTF-8.
		return Uri.parse(new String(payload, Charset.forName("UTF-8")));
	}

	/**
	 * Returns null when the well-known record is not a URI record. Otherwise the first payload
	 * byte is replaced by its prefix from UriPrefix.URI_PREFIX_MAP: a 6-byte payload with an
	 * 8-byte prefix yields 8 + 6 - 1 = 13 bytes. A code missing from the map throws
	 * NullPointerException.
	 */
	private static Uri parseWellKnown(NdefRecord ndefRecord) {
		if (!Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI))
			return null;
		byte[] payload = ndefRecord.getPayload();
		String prefix = UriPrefix.URI_PREFIX_MAP.get(payload[0]);
		byte[] fullUri = new byte[prefix.getBytes(Charset.forName("UTF-8")).length + payload.length - 1];
		System.arraycopy(prefix.getBytes(Charset.forName("UTF-8")), 0, fullUri, 0,
				prefix.getBytes(Charset.forName("UTF-8")).length);
		System.arraycopy(payload, 1, fullUri, prefix.getBytes(Charset.forName("UTF-8")).length, payload.length - 1);
		return Uri.parse(new String(fullUri, Charset.forName("UTF-8")));
	}

	/**
	 * Returns null unless the intent is NDEF_DISCOVERED with a parsable first record in its first
	 * message. Any exception, such as a null message array, a null URI or an unknown TNF, is
	 * caught and the result stays null.
	 */
	private String readNfcTag(Intent intent) {
		String path = null;
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			NdefMessage ndefMessage = null;
			if (rawMessages != null) {
				if (rawMessages.length > 0) {
					ndefMessage = (NdefMessage) rawMessages[0];
				} else {
					return null;
				}
			}
			try {
				NdefRecord record = ndefMessage.getRecords()[0];
				Log.e(TAG, record.toString());
				Uri href = parse(record);
				Log.e(TAG, "uri:" + href.toString());
				path = href.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return path;
	}

	/**
	 * Resolves path to a page address through the server, without a token, and posts flag 0 only
	 * when the reply code is 200. Any other code or an exception posts nothing, so the page is
	 * never loaded.
	 */
	private final class DomainUrlRunnable implements Runnable {

		@Override
		public void run() {
			try {
				String devicePath = path.trim().substring(path.lastIndexOf("/") + 1);

				Map map = new HashMap<>();
				map.put("", devicePath);

				String body = new JSONObject(map).toString();

				String result = NetUtil.postHttps("/front/device/getClientId", null, body);
				JSONObject jsonObject = new JSONObject(result);
				int code = jsonObject.getInt("code");
				if (code == 200) {
					String resultData = jsonObject.getString("data");
					JSONObject dataObject = new JSONObject(resultData);
					// url is assigned before flag 0 is posted, so the observer loads the new
					// value.
					url = dataObject.getString("path");
					LiveEventBus.get("GET_CLIENT_ID").post(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks the device status with the stored token and reports the outcome only through flags,
	 * so all UI changes happen in the observer.
	 */
	private final class CheckRunnable implements Runnable {

		@Override
		public void run() {
			try {
				String devicePath = path.trim().substring(path.lastIndexOf("/") + 1);

				Map map = new HashMap();
				map.put("", devicePath);

				String body = new JSONObject(map).toString();
				String token = PreferenceUtil.getString(MainActivity2.this, "TOKEN");
				// A missing token leads straight to login through flag 1, without contacting the
				// server.
				if (TextUtils.isEmpty(token)) {// 无效
					LiveEventBus.get("GET_CLIENT_ID").post(1);
				} else {
					String result = NetUtil.postHttps("/front/device/status",
							PreferenceUtil.getString(MainActivity2.this, "TOKEN"), body);
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					if (code == 200) {
						LiveEventBus.get("GET_CLIENT_ID").post(4);
						int state = jsonObject.getInt("data");
						// States 1, 2 and 3 map to flags 8, 6 and 5; any other state posts only
						// flag 4.
						switch (state) {
							case 1:
								LiveEventBus.get("GET_CLIENT_ID").post(8);
								break;
							case 2:
								LiveEventBus.get("GET_CLIENT_ID").post(6);
								break;
							case 3:
								LiveEventBus.get("GET_CLIENT_ID").post(5);
								break;
							default:
								break;
						}
					} else if (code == 403) {
						// 403 also routes to login. Any other code, or an exception below, posts
						// 7.
						LiveEventBus.get("GET_CLIENT_ID").post(1);
					} else {
						LiveEventBus.get("GET_CLIENT_ID").post(7);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LiveEventBus.get("GET_CLIENT_ID").post(7);
			}
		}
	}

	/**
	 * Sends the client id stored by the last successful tag read to the activation endpoint. A 200
	 * reply posts 2 and any other code posts 3; an exception posts 7, which hides the dialog and
	 * shows a toast.
	 */
	private final class ActiveRunnable implements Runnable {
		@Override
		public void run() {
			try {
				String clientId = PreferenceUtil.getString(MainActivity2.this, "");

				Map map = new HashMap();
				map.put("", clientId);
				String json = new JSONObject(map).toString();

				String result = NetUtil.postHttps("/front/device/activation",
						PreferenceUtil.getString(MainActivity2.this, "TOKEN"), json);
				JSONObject jsonObject = new JSONObject(result);
				int code = jsonObject.getInt("code");
				if (code == 200) {
					LiveEventBus.get("GET_CLIENT_ID").post(2);
				} else {
					LiveEventBus.get("GET_CLIENT_ID").post(3);
				}

			} catch (Exception e) {
				e.printStackTrace();
				LiveEventBus.get("GET_CLIENT_ID").post(7);
			}
		}
	}
}
