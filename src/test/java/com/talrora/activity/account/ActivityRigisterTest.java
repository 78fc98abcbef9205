/*
 * Tests sign-up from the login screen: the form's local checks, checks that run when a field loses
 * focus, the SMS code request, reading the IMEI from a QR frame, and the server's refusals. The
 * server keeps the SMS code it issued for each mobile number, and tests read it with smsCode to
 * fill the code field, which has the id stb_name. A successful sign-up is proven by signing in as
 * the new user and seeing a device listed.
 */
package com.talrora.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ActivityRigisterTest extends AppTest {
	/**
	 * Every SMS request uses this number, and smsCode looks the code up by it.
	 */
	private static final String MOBILE = "13900000009";

	@Test
	public void signsUpWithTheSmsCodeAndAScannedImei() throws Exception {
		ActivityRigister screen = open();
		fill(screen, "zhang", "abc123", "abc123", "张三", MOBILE);
		screen.findViewById(R.id.cypt).performClick();
		assertTrue(App.idleUntil(() -> ShadowToast.showedToast("短信已发送，请稍后"), 5000));
		set(screen, R.id.stb_name, App.server.smsCode(MOBILE));

		File frame = qrFrame("860000000000101");
		// The frame file is passed to the scanner through the scanner.frame property; the finally
		// block clears the property and deletes the file even if the scan fails.
		System.setProperty("scanner.frame", frame.getPath());
		try {
			screen.findViewById(R.id.imageView18).performClick();
			App.next(screen, CaptureActivity.class);
		} finally {
			System.clearProperty("scanner.frame");
			frame.delete();
		}
		// The wait's result is not checked; assertEquals below gives the clearer failure.
		App.idleUntil(() -> text(screen, R.id.stb_imei).length() > 0, 2000);
		assertEquals("860000000000101", text(screen, R.id.stb_imei));

		screen.findViewById(R.id.tv_right).performClick();
		assertTrue(App.idleUntil(screen::isFinishing, 5000));
		MainActivity main = App.signIn(login, "zhang", "abc123");
		// Signing in as the new user and seeing 车辆0101 shows that the account and its device were
		// created.
		assertTrue(App.screen(main), App.idleUntil(() -> App.screen(main).contains("车辆0101"), 5000));
	}

	@Test
	public void checksTheFormBeforeSending() {
		ActivityRigister screen = open();
		screen.findViewById(R.id.cypt).performClick();
		// The SMS button checks the mobile number before anything else.
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		// Local checks run in a fixed order: username, password, matching passwords, IMEI length,
		// code, mobile and nickname; each step fills one field so the next check is reached.
		submit(screen, "用户名不能为空");
		set(screen, R.id.editusername, "zhang");
		submit(screen, "密码不能为空");
		set(screen, R.id.editpwd1, "abc123");
		set(screen, R.id.editpwd2, "abc124");
		submit(screen, "两次输入的密码不一致");
		set(screen, R.id.editpwd2, "abc123");
		set(screen, R.id.stb_imei, "86000000000010");
		// 14 digits are refused; the 15 digits set next pass the length check.
		submit(screen, "输入的IMEI号码长度错误");
		set(screen, R.id.stb_imei, "860000000000101");
		submit(screen, "验证码输入错误");
		set(screen, R.id.stb_name, "1234");
		// "1234" passes the local code check, so the mobile number is checked next.
		submit(screen, "手机号码输入错误");
		set(screen, R.id.editmobile, MOBILE);
		submit(screen, "昵称输入错误");
		assertNull("nothing sent", ShadowDialog.getLatestDialog());
		App.settle();
		// A null result shows that no SMS code was issued for the empty number.
		assertNull("no SMS asked for", App.server.smsCode(""));
	}

	@Test
	public void checksTheNameAndImeiOnLeavingTheField() {
		ActivityRigister screen = open();
		EditText name = screen.findViewById(R.id.editusername);
		EditText imei = screen.findViewById(R.id.stb_imei);
		EditText password = screen.findViewById(R.id.editpwd1);
		name.setText("demo");
		name.requestFocus();
		// Moving focus away from the field triggers the server check, and "demo" already exists
		// there.
		password.requestFocus();
		assertTrue(App.idleUntil(() -> ShadowToast.showedToast("用户名已经存在"), 5000));
		imei.setText("860000000000011");
		imei.requestFocus();
		password.requestFocus();
		assertTrue(App.idleUntil(() -> ShadowToast.showedToast("设备IMEI号码无效"), 5000));
	}

	@Test
	public void showsTheServersRefusals() {
		ActivityRigister screen = open();
		fill(screen, "demo", "abc123", "abc123", "张三", MOBILE);
		set(screen, R.id.stb_imei, "860000000000102");
		screen.findViewById(R.id.cypt).performClick();
		assertTrue(App.idleUntil(() -> App.server.smsCode(MOBILE) != null, 5000));
		set(screen, R.id.stb_name, "x" + App.server.smsCode(MOBILE));
		reply(screen, "验证码输入错误");
		set(screen, R.id.stb_name, App.server.smsCode(MOBILE));
		reply(screen, "用户名已经存在");
		set(screen, R.id.editusername, "zhang");
		set(screen, R.id.stb_imei, "860000000000011");
		reply(screen, "输入的IMEI号码已经存在");
		set(screen, R.id.stb_imei, "860000000000999");
		reply(screen, "设备IMEI输入错误");
		assertFalse(screen.isFinishing());
	}

	private ActivityRigister open() {
		login.findViewById(R.id.btn_registered).performClick();
		return App.next(login, ActivityRigister.class);
	}

	private static void fill(ActivityRigister screen, String name, String pwd1, String pwd2, String nick, String mobile) {
		set(screen, R.id.editusername, name);
		set(screen, R.id.editpwd1, pwd1);
		set(screen, R.id.editpwd2, pwd2);
		set(screen, R.id.editnick, nick);
		set(screen, R.id.editmobile, mobile);
	}

	/** The confirm button, refused on the screen itself. */
	private static void submit(ActivityRigister screen, String message) {
		screen.findViewById(R.id.tv_right).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	/** The confirm button, refused by the server. */
	private static void reply(ActivityRigister screen, String message) {
		screen.findViewById(R.id.tv_right).performClick();
		assertTrue(message, App.idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	private static void set(ActivityRigister screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(ActivityRigister screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	/** A camera frame showing the QR code of the text: a binary PGM image. */
	private static File qrFrame(String text) throws Exception {
		// A 200×200 matrix in which true marks a dark module; dark modules are written as byte 0
		// (black) and the rest as 255 (white).
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		ByteArrayOutputStream pgm = new ByteArrayOutputStream();
		// Binary PGM header: P5, width, height and a maximum value of 255, followed by one byte
		// per pixel, row by row.
		pgm.write(("P5\n" + code.getWidth() + " " + code.getHeight() + "\n255\n").getBytes("US-ASCII"));
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++) pgm.write(code.get(x, y) ? 0 : 255);
		File file = File.createTempFile("frame", ".pgm");
		Files.write(file.toPath(), pgm.toByteArray());
		return file;
	}
}
