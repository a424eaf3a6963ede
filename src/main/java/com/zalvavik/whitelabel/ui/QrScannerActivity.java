package com.zalvavik.whitelabel.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.device.StandInCamera;
import com.zalvavik.whitelabel.gtbase.GTBaseActivity;

/**
 * Looks at the camera's frames until one holds a QR code, then hands the code's link to
 * URLHandlerActivity together with the list position and challenge id it was opened for, and
 * answers its caller with that position: RESULT_OK when the code is a QR challenge's link.
 */
public class QrScannerActivity extends GTBaseActivity {

	public static final String POSITION = "item.position";
	public static final String CHALLENGE_ID = "challengeId";
	private static final long FRAME_INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			scanFrame();
		}
	};

	public static Bundle generateParameterBundle(int position) {
		Bundle bundle = new Bundle();
		bundle.putInt(POSITION, position);
		return bundle;
	}

	public static Bundle generateParameterBundle(int position, String challengeId) {
		Bundle bundle = generateParameterBundle(position);
		bundle.putString(CHALLENGE_ID, challengeId);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		delaySessionCheck = true;
		super.onCreate(savedInstanceState);
		setABTitle(getString(R.string.title_qr_scanner));
	}

	@Override
	protected void setupFragments(FragmentManager fragmentManager) {
		setContentView(R.layout.qr_scanner);
	}

	@Override
	public void onResume() {
		super.onResume();
		handler.post(scan);
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(scan);
		super.onPause();
	}

	private void scanFrame() {
		Bitmap frame = StandInCamera.captureFrame(this);
		if (frame != null) {
			((ImageView) findViewById(R.id.imgQrPreview)).setImageBitmap(frame);
			String text = decode(frame);
			if (text != null) {
				onScanned(text);
				return;
			}
		}
		handler.postDelayed(scan, FRAME_INTERVAL_MS);
	}

	/**
	 * The text of the QR code in the frame; null when the frame holds none.
	 */
	static String decode(Bitmap frame) {
		int width = frame.getWidth(), height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	private void onScanned(String text) {
		int position = getIntent().getIntExtra(POSITION, -1);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text), this, URLHandlerActivity.class);
		intent.putExtra(POSITION, position);
		intent.putExtra(CHALLENGE_ID, getIntent().getStringExtra(CHALLENGE_ID));
		startActivity(intent);
		setResult(isQrChallenge(intent.getData()) ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(POSITION, position));
		finish();
	}

	/**
	 * Whether URLHandlerActivity takes the link as a QR challenge: one of the app's schemes, the
	 * host "qrchallenge" and a code after it.
	 */
	private boolean isQrChallenge(Uri uri) {
		return URLHandlerActivity.isAppScheme(this, uri.getScheme())
				&& URLHandlerActivity.LinkType.fromString(uri.getHost()) == URLHandlerActivity.LinkType.QRCHALLENGE
				&& !uri.getPathSegments().isEmpty();
	}
}
