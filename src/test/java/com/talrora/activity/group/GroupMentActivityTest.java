/*
 * Drives the group management screen end to end: each test signs in, opens it through the
 * long-press menu of a group row in the device list, and checks the group rows against what the
 * server answers. open sets the groups field that list and delete read, so it must run first in
 * each test. A group is added through a popup with a name field. Deleting needs the edit mode that
 * tv_complete switches on, and a group that still holds devices stays put with a failure toast.
 */
package com.talrora.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.activity.MainActivity;
import com.talrora.activity.stb.AllStbActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GroupMentActivityTest extends AppTest {
	private GroupMentActivity groups;

	/** Opens the groups the way the app does: the device list's context menu on a group row. */
	private void open() {
		MainActivity main = signIn();
		main.findViewById(R.id.ll_show_menu).performClick();
		main.findViewById(R.id.ll_all_stb).performClick();
		AllStbActivity all = App.next(main, AllStbActivity.class);
		// The device list fills from a server reply, so wait for the group row first; otherwise
		// row would throw for a missing row.
		App.idleUntil(() -> App.screen(all).contains("备用分组"), 5000);
		row((ListView) all.findViewById(R.id.exlistview), "备用分组").performLongClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("分组管理", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		groups = App.next(all, GroupMentActivity.class);
		// The three seeded groups must be laid out before a test starts, because later assertions
		// count on this starting state.
		App.idleUntil(() -> list().getChildCount() == 3, 5000);
	}

	private ListView list() {
		return (ListView) groups.findViewById(R.id.listview);
	}

	private void delete(String name) {
		row(list(), name).findViewById(R.id.img_del).performClick();
	}

	@Test
	public void listsAddsAndDeletesGroups() {
		open();
		assertTrue(App.screen(groups).contains("默认分组\n物流车队\n备用分组\n"));
		groups.findViewById(R.id.ll_add_group).performClick();
		PopupWindow popup = shadowOf(groups.getApplication()).getLatestPopupWindow();
		((EditText) popup.getContentView().findViewById(R.id.edt_name)).setText("临时分组");
		popup.getContentView().findViewById(R.id.tv_determine).performClick();
		// The new group is appended after the last one, so it shows right after 备用分组; the popup
		// closes on success.
		assertTrue(App.idleUntil(() -> App.screen(groups).contains("备用分组\n临时分组\n"), 5000));
		assertTrue(!popup.isShowing());

		groups.findViewById(R.id.tv_complete).performClick();
		// The button now reads 完成, which shows the list is in delete mode; settle lets that switch
		// finish before a row's delete icon is clicked.
		assertEquals("完成", ((TextView) groups.findViewById(R.id.tv_complete)).getText().toString());
		App.settle();
		delete("备用分组");
		assertTrue(App.idleUntil(() -> App.screen(groups).contains("物流车队\n临时分组\n"), 5000));
		// The count is back to three: one group was added and one was removed.
		assertEquals(3, list().getChildCount());
	}

	@Test
	public void groupHoldingDevicesIsNotDeleted() {
		open();
		groups.findViewById(R.id.tv_complete).performClick();
		App.settle();
		delete("默认分组");
		// 默认分组 still holds devices, so the server refuses the delete and all three rows remain, as
		// the next line checks.
		assertTrue(App.idleUntil(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(App.screen(groups).contains("默认分组\n物流车队\n备用分组\n"));
	}

	private static View row(ListView list, String text) {
		// Only searches rows currently laid out as children, not the adapter, so a row scrolled
		// out of view would not be found.
		for (int i = 0; i < list.getChildCount(); i++) if (has(list.getChildAt(i), text)) return list.getChildAt(i);
		throw new AssertionError("no row " + text);
	}

	/**
	 * Depth-first search for a TextView whose whole text equals the wanted string; a partial match
	 * does not count.
	 */
	private static boolean has(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}
}
