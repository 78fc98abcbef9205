/*
 * Tests the device screen's home tab: the device's name, IMEI, state, latest address and online
 * badge, then editing name and plate and opening the fence and alarm screens from it. openHome
 * picks a device by clicking its tagged view on the main screen, opens the home tab and waits for
 * the details. A screen that was closed before an edit must not take the new values.
 */
package com.talrora.activity.stb.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.activity.AlarmActivityStb;
import com.talrora.activity.MainActivity;
import com.talrora.activity.efence.EcFenceActivity;
import com.talrora.activity.stb.EditStbActivity;
import com.talrora.activity.stb.MainStbActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The device screen's home tab, opened with MainActivity's 首页 button for the chosen device. */
public class StbHomeFragmentTest extends AppTest {
	private MainStbActivity stb;

	private void openHome(String stbId) {
		MainActivity main = signIn();
		App.idleUntil(() -> App.screen(main).contains("摩托04"), 5000);
		// The view tagged with the device id selects that device for the 首页 button.
		main.getWindow().getDecorView().findViewWithTag(stbId).performClick();
		main.findViewById(R.id.button_main).performClick();
		stb = App.next(main, MainStbActivity.class);
		// The IMEI line reads IMEI编码:8 only once the details are loaded.
		App.idleUntil(() -> App.screen(stb).contains("IMEI编码:8"), 5000);
	}

	private int badge() {
		// The badge is compared by the resource id its background was created from.
		return shadowOf(stb.findViewById(R.id.stat_img).getBackground()).getCreatedFromResId();
	}

	private EditStbActivity edit() {
		stb.findViewById(R.id.menu_edit_stb).performClick();
		return App.next(stb, EditStbActivity.class);
	}

	private static String text(EditStbActivity edit, int id) {
		return ((EditText) edit.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheDeviceEditsItAndOpensFencesAndAlarms() {
		openHome("1001");
		String shown = App.screen(stb);
		// 货车01 is moving, so it shows 行驶 and the online badge.
		assertTrue(shown, shown.contains("货车01\nIMEI编码:860000000000011\n车辆状态:\n行驶\n最新位置:\n北京市东城区东长安街"));
		assertEquals(R.drawable.bj_stb_online_01, badge());

		EditStbActivity edit = edit();
		assertEquals("货车01", text(edit, R.id.id_stb_name));
		assertEquals("京A12345", text(edit, R.id.stb_num));
		((EditText) edit.findViewById(R.id.id_stb_name)).setText("货车99");
		((EditText) edit.findViewById(R.id.stb_num)).setText("京A54321");
		edit.findViewById(R.id.submitbutton).performClick();
		// Submitting closes the edit screen; the home tab then shows the new name, and a new edit
		// screen shows the new plate.
		App.idleUntil(edit::isFinishing, 5000);
		assertTrue(App.screen(stb), App.screen(stb).contains("货车99\nIMEI编码:860000000000011"));
		assertEquals("京A54321", text(edit(), R.id.stb_num));

		stb.findViewById(R.id.btn_set_fence).performClick();
		EcFenceActivity fences = App.next(stb, EcFenceActivity.class);
		assertTrue(App.idleUntil(() -> App.screen(fences).contains("公司"), 5000));
		// The fence screen's first line is the device's new name.
		assertTrue(App.screen(fences).startsWith("货车99\n"));

		stb.findViewById(R.id.button_stb_alarm).performClick();
		AlarmActivityStb alarms = App.next(stb, AlarmActivityStb.class);
		assertTrue(App.idleUntil(() -> App.screen(alarms).contains("北京市东城区东长安街"), 5000));
		// The alarm list shows 货车01's address, and an alarm at another address must not be listed.
		assertTrue(App.screen(alarms), !App.screen(alarms).contains("北京市朝阳区建国路"));
	}

	@Test
	public void aParkedDeviceSilentForHoursShowsStillAndOffline() {
		openHome("1003");
		String shown = App.screen(stb);
		// 面包车03 shows 静止 and the offline badge.
		assertTrue(shown, shown.contains("面包车03\nIMEI编码:860000000000013\n车辆状态:\n静止\n最新位置:\n北京市海淀区中关村大街"));
		assertEquals(R.drawable.bj_stb_offline_01, badge());
	}

	@Test
	public void aClosedScreenTakesNoLaterEdits() {
		MainActivity main = signIn();
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		main.findViewById(R.id.button_main).performClick();
		ActivityController<MainStbActivity> first = App.nextController(main, MainStbActivity.class);
		App.idleUntil(() -> App.screen(first.get()).contains("IMEI编码:8"), 5000);
		// Keeps the first screen's name view so it can be checked after that screen is destroyed.
		TextView closedName = (TextView) first.get().findViewById(R.id.stb_name);
		first.get().onBackPressed();
		first.pause().stop().destroy();

		main.findViewById(R.id.button_main).performClick();
		stb = App.next(main, MainStbActivity.class);
		App.idleUntil(() -> App.screen(stb).contains("IMEI编码:8"), 5000);
		EditStbActivity edit = edit();
		((EditText) edit.findViewById(R.id.id_stb_name)).setText("货车99");
		edit.findViewById(R.id.submitbutton).performClick();
		App.idleUntil(edit::isFinishing, 5000);
		assertTrue(App.screen(stb), App.screen(stb).contains("货车99\nIMEI编码:860000000000011"));
		// The destroyed screen's view keeps the old name although the edit went through on the
		// second screen.
		assertEquals("货车01", closedName.getText().toString());
	}
}
