// Stand-in for zxing's barcode scanner screen (CaptureActivity). There is no camera: the frame is
// a greyscale PGM image (P5, binary) whose path is the system property "scanner.frame". The code
// in it is decoded with zxing core and sent as the broadcast "com.guodong.getQrCode" with extra
// "qrcode"; then the screen finishes. No frame, an unreadable one or no code: nothing is sent.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = System.getProperty("scanner.frame");
		String text = null;
		try {
			if (path != null) {
				text = decode(Files.readAllBytes(new File(path).toPath()));
			}
		} catch (Exception e) {
			Log.i("CaptureActivity", "no code read: " + e);
		}
		if (text != null) {
			Intent intent = new Intent("com.guodong.getQrCode");
			intent.setPackage(getPackageName());
			intent.putExtra("qrcode", text);
			sendBroadcast(intent);
		}
		finish();
	}

	/** Decodes the code in a P5 PGM image (throws if the file is not one or holds no code). */
	static String decode(byte[] pgm) throws Exception {
		int[] pos = { 0 };
		if (!"P5".equals(token(pgm, pos))) {
			throw new IOException("not a binary PGM");
		}
		int width = Integer.parseInt(token(pgm, pos));
		int height = Integer.parseInt(token(pgm, pos));
		int maxval = Integer.parseInt(token(pgm, pos));
		int start = pos[0] + 1; // one whitespace byte ends the header
		int bytesPerSample = maxval > 255 ? 2 : 1;
		byte[] grey = new byte[width * height];
		for (int i = 0; i < grey.length; i++) {
			int v = pgm[start + i * bytesPerSample] & 0xff;
			if (bytesPerSample == 2) {
				v = (v << 8) | (pgm[start + i * 2 + 1] & 0xff);
			}
			grey[i] = (byte) (v * 255 / maxval);
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(grey, width, height, 0, 0,
				width, height, false);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints)
				.getText();
	}

	/** The next header token, skipping whitespace and # comments; pos ends on the byte after it. */
	private static String token(byte[] data, int[] pos) throws IOException {
		int i = pos[0];
		while (i < data.length && (Character.isWhitespace(data[i]) || data[i] == '#')) {
			if (data[i] == '#') {
				while (i < data.length && data[i] != '\n') {
					i++;
				}
			} else {
				i++;
			}
		}
		int begin = i;
		while (i < data.length && !Character.isWhitespace(data[i])) {
			i++;
		}
		if (begin == i) {
			throw new IOException("truncated PGM header");
		}
		pos[0] = i;
		return new String(data, begin, i - begin, "US-ASCII");
	}
}
