/*
 * Covers account management reached from the main screen's menu: the account list, adding an
 * account, allotting devices to an account, and deleting accounts through a long-press menu.
 * openAccounts waits until driver2 is shown, so each test starts with the server's two accounts
 * listed. row finds a list child by the text it shows, and click sends an item click for that
 * child. Tests therefore refer to rows by name rather than by position.
 */
package com.talrora.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bradalia.R;
import com.talrora.activity.MainActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountMentActivityTest extends AppTest {
	private AccountMentActivity accounts;

	private void openAccounts() {
		MainActivity main = signIn();
		main.findViewById(R.id.ll_show_menu).performClick();
		main.findViewById(R.id.ll_account_manage).performClick();
		accounts = App.next(main, AccountMentActivity.class);
		// The result is not checked; the test's own assertions fail if driver2 never appears.
		App.idleUntil(() -> App.screen(accounts).contains("driver2"), 5000);
	}

	/** The row of the list that shows the text. */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			ArrayList<View> found = new ArrayList<>();
			// FIND_VIEWS_WITH_TEXT matches text that contains the given string, ignoring case, and
			// the first matching child wins.
			list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) return list.getChildAt(i);
		}
		// Only children currently laid out are searched, so a row scrolled off screen is not
		// found.
		throw new AssertionError("no row shows " + text);
	}

	private static void click(ListView list, String text) {
		View row = row(list, text);
		// getPositionForView counts header rows, so the position matches what the list's item
		// listener receives.
		list.performItemClick(row, list.getPositionForView(row), 0);
		App.settle();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void addsAnAccountAndAllotsDevices() {
		openAccounts();
		String shown = App.screen(accounts);
		// driver1 reads 1/2 and has two devices below, one of them 在线; driver2 reads 0/0.
		assertTrue(shown, shown.contains("driver1\n（1/2）\ndriver2\n（0/0）"));

		accounts.findViewById(R.id.img_right).performClick();
		AddAccountActivity add = App.next(accounts, AddAccountActivity.class);
		type(add, R.id.editusername, "driver3");
		type(add, R.id.editpwd1, "654321");
		type(add, R.id.editpwd2, "654321");
		add.findViewById(R.id.tv_right).performClick();
		// Saving finishes the add screen, and the new account appears with 0/0.
		App.idleUntil(() -> App.screen(accounts).contains("driver3"), 5000);
		assertTrue(add.isFinishing());
		assertTrue(App.screen(accounts).contains("driver3\n（0/0）"));

		click((ListView) accounts.findViewById(R.id.listview), "driver1");
		MainAccoutActivity devices = App.next(accounts, MainAccoutActivity.class);
		App.idleUntil(() -> App.screen(devices).contains("摩托04"), 5000);
		assertTrue(App.screen(devices), App.screen(devices).startsWith("driver1\n")
				&& App.screen(devices).contains("轿车02\n在线\n摩托04\n离线"));

		devices.findViewById(R.id.img_right).performClick();
		AllotStbActivity allot = App.next(devices, AllotStbActivity.class);
		ListView groups = (ListView) allot.findViewById(R.id.exlistview);
		App.idleUntil(() -> App.screen(allot).contains("摩托04"), 5000);
		// After these two clicks the account holds 货车01 and 轿车02 and no longer 摩托04, as checked
		// below.
		click(groups, "货车01");
		click(groups, "摩托04");
		allot.findViewById(R.id.tv_right).performClick();
		App.idleUntil(() -> App.screen(devices).contains("货车01"), 5000);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertTrue(allot.isFinishing());
		shown = App.screen(devices);
		assertTrue(shown, shown.contains("货车01\n在线\n轿车02\n在线") && !shown.contains("摩托04"));
	}

	@Test
	public void addChecksItsFields() {
		openAccounts();
		accounts.findViewById(R.id.img_right).performClick();
		AddAccountActivity add = App.next(accounts, AddAccountActivity.class);
		View ok = add.findViewById(R.id.tv_right);
		ok.performClick();
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		type(add, R.id.editusername, "driver3");
		ok.performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(add, R.id.editpwd1, "654321");
		type(add, R.id.editpwd2, "654322");
		ok.performClick();
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		// Settles so that any late reply would have had its effect; nothing was added.
		App.settle();
		assertFalse(add.isFinishing());
		assertFalse(App.screen(accounts).contains("driver3"));

		type(add, R.id.editusername, "driver1"); // taken
		type(add, R.id.editpwd2, "654321");
		ok.performClick();
		assertTrue(App.idleUntil(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(add.isFinishing());
	}

	/** Deletes through the row's context menu (a long press). */
	private void delete(String name) {
		ListView list = (ListView) accounts.findViewById(R.id.listview);
		// A long press opens a dialog whose first item names the account to delete.
		row(list, name).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除用户 " + name, menu.getListView().getAdapter().getItem(0).toString());
		// The item click is sent with a null view, and only its position, 0, is used.
		menu.getListView().performItemClick(null, 0, 0);
	}

	@Test
	public void deleteIsRefusedWhileTheAccountHasDevices() {
		openAccounts();
		// driver1 still has devices, so it is refused; driver2 has none, so it is removed from the
		// list.
		delete("driver1");
		assertEquals("该账号下还有设备，不能删除", ShadowToast.getTextOfLatestToast());
		delete("driver2");
		App.idleUntil(() -> !App.screen(accounts).contains("driver2"), 5000);
		String shown = App.screen(accounts);
		assertTrue(shown, shown.contains("driver1") && !shown.contains("driver2"));
	}

	@Test
	public void longPressOnTheHeaderOrFooterOpensNoMenu() {
		openAccounts();
		ListView list = (ListView) accounts.findViewById(R.id.listview);
		assertEquals(4, list.getChildCount()); // header, driver1, driver2, footer
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		list.getChildAt(0).performLongClick();
		list.getChildAt(3).performLongClick();
		// The same dialog object shows that neither long press opened a new menu.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		delete("driver1");
		assertEquals("该账号下还有设备，不能删除", ShadowToast.getTextOfLatestToast());
	}
}
