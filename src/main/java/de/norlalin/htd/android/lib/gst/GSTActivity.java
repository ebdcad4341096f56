/*
 * Reads data from a contactless card through NFC foreground dispatch and hands selected fields
 * back to the activity that started this one. onCreate prepares the intent filter, tech list and
 * mutable PendingIntent. onResume enables dispatch and onPause disables it, so tags reach this
 * activity only while it is in the foreground. Each tag intent, whether it launched the activity
 * or arrived through onNewIntent, goes to resolveIntent, which exchanges two commands with the
 * card over IsoDep. A long enough second response is split by storeResult, shown in the text views
 * and set as the activity result, and then the activity finishes.
 */
package de.norlalin.htd.android.lib.gst;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppLog;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Activity for GST.
 */
public class GSTActivity extends BaseActivity {
	
	TextView statusView;
	PendingIntent pendingIntent;
	NfcAdapter nfcAdapter;
	IntentFilter[] intentFilters;
	String[][] techLists;
	Activity activity;
	String pan, tsi, txnReceipt;
	LinearLayout dataLayout;
	TextView panView, endDateView, tsiView, txnReceiptView, outputView;
	StringBuilder builder;
	/**
	 * Matches tech-discovered intents; the wildcard data type added in onCreate lets tags with any
	 * MIME type through.
	 */
	IntentFilter tagFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
	Tag tag;
	/**
	 * This hex text is appended both to the second command sent to the card and to the tsi value
	 * built in storeResult, so a change here affects both.
	 */
	String tsiSuffix = "0100000100000D";
	/**
	 * Holds the hex form of the last second response, which storeResult keeps after splitting it.
	 */
	String response = "";
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gst);
		
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		
		activity = this;
		
		try {
			// addDataType declares a checked exception, so it is wrapped in a RuntimeException and
			// onCreate stops instead of going on with an incomplete filter.
			tagFilter.addDataType("*/*");
		}
		catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		intentFilters = new IntentFilter[]{ tagFilter };
		
		// This tech list is passed to enableForegroundDispatch, so a tag must support
		// MifareClassic to match this entry and be dispatched here.
		techLists = new String[][] { new String[] { MifareClassic.class.getName() } };
		
		// Create a generic PendingIntent that will be delivered to this activity. The NFC stack
		// will fill in the intent with the details of the discovered tag before delivering to
		// this activity, so it must be mutable (from target SDK 31 on the flag is required).
		pendingIntent = PendingIntent.getActivity(this, 0, 
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		
		statusView = (TextView) findViewById(R.id.tvText);
		statusView.setText("Initialized");
		
		panView = (TextView) findViewById(R.id.tvPAN);
		endDateView = (TextView) findViewById(R.id.tvEndDate);
		tsiView = (TextView) findViewById(R.id.tvTSI);
		txnReceiptView = (TextView) findViewById(R.id.tvTxnReceipt);
		outputView = (TextView) findViewById(R.id.tvOutput);
		dataLayout = (LinearLayout) findViewById(R.id.llGSTData);
		builder = new StringBuilder();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_gst, menu);
		
		// Resolves the current intent here as well; if onResume has already swapped a
		// tag-launching intent for an empty one, resolveIntent only logs an unknown intent.
		Intent intent = getIntent();
		resolveIntent(intent);
		return true;
	}
	
	/**
	 * The PendingIntent uses FLAG_ACTIVITY_SINGLE_TOP, so a tag seen while this activity is on top
	 * arrives here instead of starting a new instance.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLog.info("Foreground dispatch", "Discovered tag with intent: " + intent);
		resolveIntent(intent);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// getDefaultAdapter returns null on devices without NFC, so dispatch is only turned off
		// when an adapter exists; this mirrors the enable call in onResume.
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (nfcAdapter != null) {
			// Dispatch is enabled again on every resume because onPause turns it off.
			nfcAdapter.enableForegroundDispatch(this, this.pendingIntent, this.intentFilters, this.techLists);
		}
		
		Intent intent = getIntent();
		// The launching intent is replaced once it has been resolved, so a tag that launched the
		// activity is resolved only once.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			setIntent(new Intent());
			resolveIntent(intent);
		}
	}
	
	void resolveIntent(Intent intent) {
		// Parse the intent
		AppLog.info("resolveIntent", "Start");
		String action = intent.getAction();
		// The tag is kept in a field, but the IsoDep connection below reads the extra again from
		// the intent.
		tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// The first command is the same fixed byte sequence for every tag.
		byte[] cmdSelectAid = hexToBytes("00A4040006A0000005282E00");
		
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			IsoDep isoDep = IsoDep.get((Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
			try {
				isoDep.connect();
				// Sets the timeout in milliseconds for each transceive call on this connection.
				isoDep.setTimeout(5000);
				byte[] cmd1Res = isoDep.transceive(cmdSelectAid);
				AppLog.info("Tag", "Result " + bytesToHex(cmd1Res));
				String result = bytesToHex(cmd1Res);
				// Only these two exact responses lead to the second command; any other answer ends
				// the exchange with no result set and the activity still open.
				if (result.equals("6F128409A0000005282E010100A5059F7D0201009000")
						|| result.equals("6F128409A0000005282E010100A5059F7D0211009000")) {
					long epochTimeStamp = System.currentTimeMillis() / 1000;
					String sha4Msg = "514813590000000001455552";
					
					byte[] cmd0Tag = hexToBytes(sha4Msg);
					try {
						// Send the SHA-256 hash of the fixed message together with the TSI suffix to the card
						MessageDigest crypt = MessageDigest.getInstance("SHA-256");
						byte[] cmd0Res = crypt.digest(cmd0Tag);
						String sha256Result = bytesToHex(cmd0Res);
						StringBuilder packetBuilder = new StringBuilder();
						// The command is the fixed header, the 7 bytes of tsiSuffix, the 32-byte
						// SHA-256 digest and a trailing 00. That makes 10 + 14 + 64 + 2 = 90 hex
						// characters, which hexToBytes turns into 45 bytes.
						packetBuilder.append("80FA000027").append(tsiSuffix).append(sha256Result).append("00");
						byte[] cmd3Tag = hexToBytes(packetBuilder.toString());
						AppLog.info("Tag", "sha256Result " + bytesToHex(cmd3Tag));
						byte[] cmd3Res = isoDep.transceive(cmd3Tag);
						result = bytesToHex(cmd3Res);
						AppLog.info("Tag", "2nd Result " + bytesToHex(cmd3Res));
						// storeResult reads hex characters up to index 70, which is 35 bytes, so a
						// shorter response is ignored and the activity stays open.
						if (cmd3Res.length >= 35) {
							storeResult(cmd3Res);
						}
						String[] params = new String[] { panView.getText().toString(), "1" };
					}
					catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// Runs after both success and failure, so the card connection is released before
				// the next tag.
				try {
					isoDep.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			// Unknown intent action
			AppLog.error(GSTActivity.class.getName(), "Unknown intent " + intent);
		}
	}
	
	/**
	 * Turns each pair of hex digits into one byte, high nibble first: "0A" gives (0 << 4) + 10 =
	 * 10, and "FF" gives 255, cast to byte -1. The input must have an even length, because each
	 * step reads charAt(i + 1).
	 */
	public static byte[] hexToBytes(String hex) {
		int len = hex.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
		}
		
		return data;
	}
	
	public static String bytesToHex(byte[] bytes) {
		// The digits are upper case, and that matters because resolveIntent compares the output
		// with upper-case hex literals.
		final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		final char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF prevents sign extension: byte -1 becomes 255 and is written as
			// "FF". An empty array gives an empty string.
			final int v = bytes[j] & 0xFF;
			hexChars[j * 2] = digits[v >>> 4];
			hexChars[j * 2 + 1] = digits[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	// Splits the card response into PAN, end date, TSI and receipt and returns them to the caller
	public void storeResult(byte[] data) {
		response = bytesToHex(data);
		// The offsets count hex characters, two per byte: pan is bytes 0-9 and endDate is bytes
		// 10-13. Bytes 14-15 are skipped, tsi starts at byte 16 and runs through byte 24, and
		// txnReceipt is bytes 25-34.
		pan = response.substring(0, 20);
		String endDate = response.substring(20, 28);
		tsi = response.substring(32, 50) + tsiSuffix;
		txnReceipt = response.substring(50, 70);
		AppLog.info("PAN", pan);
		AppLog.info("Enddate", endDate);
		AppLog.info("TSI", tsi);
		AppLog.info("TxnReceipt", txnReceipt);
		
		panView.setText(pan);
		endDateView.setText(endDate);
		tsiView.setText(tsi);
		txnReceiptView.setText(txnReceipt);
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra("PAN", pan);
		resultIntent.putExtra("TSI", tsi);
		resultIntent.putExtra("TxnReceipt", txnReceipt);
		
		// The result uses code 1 with the three values as extras, and finish() ends the activity
		// right after, so no further tag is read.
		setResult(1, resultIntent);
		finish();
	}
}
