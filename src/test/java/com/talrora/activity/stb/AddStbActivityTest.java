/*
 * Covers adding a device: reaching the add screen from the device list, picking a group in the
 * spinner, filling in name, plate and IMEI (typed, or scanned through the zxing capture screen),
 * and confirming. On success the screen finishes and the new row appears under the chosen group in
 * the list; server refusals show as toasts. The tests set all and add, through open or directly,
 * before confirm uses them.
 */
package com.talrora.activity.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradalia.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talrora.activity.MainActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AddStbActivityTest extends AppTest {
	private AllStbActivity all;
	private AddStbActivity add;

	private void open() {
		MainActivity main = signIn();
		main.findViewById(R.id.ll_show_menu).performClick();
		main.findViewById(R.id.ll_all_stb).performClick();
		all = App.next(main, AllStbActivity.class);
		all.findViewById(R.id.img_right).performClick();
		add = App.next(all, AddStbActivity.class);
		Spinner groups = (Spinner) add.findViewById(R.id.id_stb_spinner);
		// The spinner fills from the server's group list; position 1 is 物流车队, and the label below
		// echoes the selected name.
		App.idleUntil(() -> groups.getCount() == 3, 5000);
		assertEquals("备用分组", groups.getItemAtPosition(2));
		groups.setSelection(1);
		App.settle();
		assertEquals("物流车队", ((TextView) add.findViewById(R.id.textView)).getText().toString());
	}

	private void confirm(String name, String imei) {
		((EditText) add.findViewById(R.id.id_stb_name)).setText(name);
		((EditText) add.findViewById(R.id.stb_num)).setText("京E0001");
		// A null IMEI leaves the field as it is, so a scanned value is kept.
		if (imei != null) ((EditText) add.findViewById(R.id.stb_imei)).setText(imei);
		add.findViewById(R.id.tv_right).performClick();
	}

	@Test
	public void addsADeviceWithAScannedImei() throws Exception {
		open();
		File frame = File.createTempFile("frame", ".pgm");
		// Builds a 200x200 QR image of the IMEI and writes it as a binary PGM: the header, then
		// one byte per pixel, 0 for a dark module and 255 for a light one.
		BitMatrix code = new QRCodeWriter().encode("860000000000101", BarcodeFormat.QR_CODE, 200, 200);
		ByteArrayOutputStream pgm = new ByteArrayOutputStream();
		pgm.write("P5\n200 200\n255\n".getBytes("US-ASCII"));
		for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) pgm.write(code.get(x, y) ? 0 : 255);
		Files.write(frame.toPath(), pgm.toByteArray());
		// The capture screen is pointed at this file through the property; clearing it in finally
		// keeps other tests from picking it up.
		System.setProperty("scanner.frame", frame.getPath());
		try {
			add.findViewById(R.id.qrimg).performClick();
			App.next(add, CaptureActivity.class);
			App.settle();
		} finally {
			System.clearProperty("scanner.frame");
			frame.delete();
		}
		assertEquals("860000000000101", ((EditText) add.findViewById(R.id.stb_imei)).getText().toString());
		confirm("货车05", null);
		assertTrue(App.idleUntil(() -> add.isFinishing(), 5000));
		// 货车05 joins 物流车队 after its two devices, offline, so the group's count goes from 0/2 to
		// 0/3.
		assertTrue(App.idleUntil(() -> App.screen(all).contains("物流车队\n（0/3）\n面包车03\n离线\n摩托04\n离线\n货车05\n离线"), 5000));
	}

	@Test
	public void aDeviceConfirmedBeforeTheGroupsArriveGoesToTheFirstGroup() {
		MainActivity main = signIn();
		main.findViewById(R.id.ll_show_menu).performClick();
		main.findViewById(R.id.ll_all_stb).performClick();
		all = App.next(main, AllStbActivity.class);
		// Holding the server's lock keeps the group list from arriving, so confirm runs while the
		// spinner is still empty.
		synchronized (App.server) { // the server answers nothing until the block ends
			all.findViewById(R.id.img_right).performClick();
			add = App.next(all, AddStbActivity.class);
			confirm("货车05", "860000000000101");
		}
		assertTrue(App.idleUntil(() -> add.isFinishing(), 5000));
		// With no group chosen, the device goes to 默认分组, whose count becomes 2/3.
		assertTrue(App.idleUntil(() -> App.screen(all).contains("默认分组\n（2/3）\n货车01\n在线\n轿车02\n在线\n货车05\n离线"), 5000));
	}

	@Test
	public void usedAndUnknownImeisAreRefused() {
		open();
		// An IMEI already used by a seeded device and a too-short one are both refused by the
		// server; the screen stays open through both.
		confirm("货车05", "860000000000011");
		assertTrue(App.idleUntil(() -> "设备IMEI已使用".equals(ShadowToast.getTextOfLatestToast()), 5000));
		confirm("货车05", "12345");
		assertTrue(App.idleUntil(() -> "设备IMEI无效".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(add.isFinishing());
	}
}
