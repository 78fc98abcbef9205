package com.talrora.activity.stb;

import static org.junit.Assert.assertEquals;

import com.talrora.host.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Driving record, car maintenance and maintenance settings: nothing in the app opens them yet, so
 * each is started as the system would from its manifest entry.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlinkedStbScreensTest {
	@Test
	public void eachShowsItsLayout() {
		// its rows are placeholders, one per entry of View.FOCUSED_STATE_SET (one entry)
		assertEquals("行驶记录\n油耗：\n0\n",
				App.screen(Robolectric.buildActivity(DrivingRecordActivity.class).setup().get()));

		assertEquals("爱车保养\n设置\n",
				App.screen(Robolectric.buildActivity(CarMaintenanceActicity.class).setup().get()));
		assertEquals("保养设置\n确认\n",
				App.screen(Robolectric.buildActivity(MaintenanceSetActivity.class).setup().get()));
	}
}
