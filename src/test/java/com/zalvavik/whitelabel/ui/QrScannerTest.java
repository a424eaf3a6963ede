package com.zalvavik.whitelabel.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.device.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScannerTest {

	/** Opens the scanner for row 3 of challenge 215 and shows the camera a QR code of the text. */
	private static QrScannerActivity scan(String text) throws Exception {
		File file = new File(StandInCamera.getFolder(App.getContext()), "frame.png");
		// Removing the old frame first means an earlier run's code cannot be picked up before the
		// new one is written; delete just returns false when there is no file.
		file.delete();
		Intent intent = new Intent(App.getContext(), QrScannerActivity.class).putExtras(QrScannerActivity.generateParameterBundle(3, "215"));
		QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, intent).setup().get();
		// One second of looper time lets the scanner start, and the assertion that follows proves
		// it launches nothing while no frame exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, shadowOf(scanner).getNextStartedActivity());

		// The BitMatrix is 200 by 200, and true marks a dark module, so each bit becomes a black
		// or white pixel at the same x and y.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the saved pixels match the matrix exactly; the quality value of
			// 100 has no effect for this format.
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A second round of looper time gives the scanner the chance to read the file, decode it
		// and start the link handler before the helper returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return scanner;
	}

	@Test
	public void scannedCodeIsHandedToTheLinkHandler() throws Exception {
		QrScannerActivity scanner = scan("whitelabel://qrchallenge/QR-7F3A9");

		Intent link = shadowOf(scanner).getNextStartedActivity();
		assertEquals(URLHandlerActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("whitelabel://qrchallenge/QR-7F3A9", link.getDataString());
		// The id passed to generateParameterBundle travels on as the challengeId extra, and the
		// row position 3 comes back in the result under POSITION.
		assertEquals("215", link.getStringExtra("challengeId"));
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals(3, shadowOf(scanner).getResultIntent().getIntExtra(QrScannerActivity.POSITION, -1));

		// a foreign code goes to the link handler too, but the row is not marked completed
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan("http://example.com/qrchallenge/QR-7F3A9")).getResultCode());
	}
}
