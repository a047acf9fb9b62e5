/*
 * Covers the equipment editor reached from the settings screen and the read-only equipment page.
 * openEditor follows the real path from MyTabSheZhi, and fill types all four fields and presses
 * save, whose answer comes as a toast.
 */
package com.zendano.bikeceo.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zendano.AppTestCase;
import com.zendano.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Edit the equipment from the settings, then view it from the mine menu. */
public class EquipmentTest extends AppTestCase {

	/**
	 * For a rider with nothing saved yet the editor says so in a toast, which also shows its first
	 * load has finished.
	 */
	private UpdateEquipmentActivity openEditor(String uid) {
		Intent settings = new Intent(app, MyTabSheZhi.class).putExtra("uid", uid).putExtra("user_name", "rider")
				.putExtra("avatar", "");
		MyTabSheZhi sheZhi = Robolectric.buildActivity(MyTabSheZhi.class, settings).setup().get();
		sheZhi.findViewById(R.id.btn_my_equipment).performClick();
		Intent next = shadowOf(sheZhi).getNextStartedActivity();
		UpdateEquipmentActivity editor = Robolectric.buildActivity(UpdateEquipmentActivity.class, next).setup().get();
		waitFor(() -> "您还没有设置设备哦！".equals(ShadowToast.getTextOfLatestToast()));
		return editor;
	}

	private static void fill(UpdateEquipmentActivity editor, String name, String frame, String brake, String drive) {
		((EditText) editor.findViewById(R.id.et_equipment_update_bike_name)).setText(name);
		((EditText) editor.findViewById(R.id.et_equipment_update_frame)).setText(frame);
		((EditText) editor.findViewById(R.id.et_equipment_update_brake)).setText(brake);
		((EditText) editor.findViewById(R.id.et_equipment_update_driver)).setText(drive);
		editor.findViewById(R.id.btn_equipment_update).performClick();
	}

	@Test
	public void savedEquipmentShowsOnTheEquipmentPage() throws Exception {
		String uid = logIn("bike");
		UpdateEquipmentActivity editor = openEditor(uid);
		fill(editor, "公路车", "碳纤维", "碟刹", "禧玛诺");
		waitFor(() -> "装备信息修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(editor.isFinishing());
		// A successful save closes the editor and also the settings screen behind it, reached
		// through its static instance.
		assertTrue(MyTabSheZhi.instance.isFinishing());

		// Built with no extras, the page shows the equipment of the rider logged in by logIn. The
		// brake field is waited for because it fills asynchronously.
		EquipmentActivity view = Robolectric.buildActivity(EquipmentActivity.class).setup().get();
		TextView brake = view.findViewById(R.id.tv_equipment_brake);
		waitFor(() -> "碟刹".equals(brake.getText().toString()));
		assertEquals("公路车", ((TextView) view.findViewById(R.id.tv_equipment_name)).getText().toString());
	}

	@Test
	public void emptyFieldIsRefusedAndAFailedSaveIsReported() throws Exception {
		// An unknown uid makes the server update fail. The empty frame field is refused at once,
		// so no wait is needed there, while the failed save leaves the editor open.
		app.setUid("no-such-rider");
		UpdateEquipmentActivity editor = openEditor("no-such-rider");
		fill(editor, "公路车", "", "碟刹", "禧玛诺");
		assertEquals("设备资料不能为空！", ShadowToast.getTextOfLatestToast());

		fill(editor, "公路车", "铝合金", "碟刹", "禧玛诺");
		waitFor(() -> "更新设备失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(editor.isFinishing());
	}
}
