/*
 * Drives the team screens against the server: the team list in tab3 of BicycleTravelActivity,
 * creating a team with and without a logo, joining a team with the captain's approval and then
 * leaving it, and MyFleetActivity creating and then dissolving the user's own team. Server state
 * is set up through Fleet_API, and the test switches roles by setting or deleting the uid on app.
 * Several steps depend on static fields of the activities (TeamActivity.needFresh and hasTeam,
 * FleetDetailsActivity.needRefresh and instance), which outlive any one activity and so are set or
 * awaited explicitly.
 */
package com.zendano.bikeceo.fleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zendano.R;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.track.TrackPopWnd;
import com.zendano.bikeceo.trip.TripCase;
import com.zendano.sdk.Fleet_API;

import java.io.File;
import java.io.FileOutputStream;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Team list, create a team, join, approve and leave, my team hub with dissolve. */
public class TeamTest extends TripCase {

	private final Fleet_API api = new Fleet_API();

	private String team(String owner) throws Exception {
		// Returns whatever saveFleet gives back for the new team, which the tests then use as its
		// fid.
		return api.saveFleet(null, owner, uniqueName("Team "), "Weekend rides", null, null, null);
	}

	/** Fills in and sends the create form. */
	private static void create(FleetCreateActivity create, String name) {
		((EditText) create.findViewById(R.id.edit_fleet_name)).setText(name);
		((EditText) create.findViewById(R.id.edit_fleet_desc)).setText("Early rides");
		create.findViewById(R.id.btn_create_fleet).performClick();
		// Waiting for the success toast means callers read the server only after the create has
		// finished.
		waitToast("创建车队成功");
	}

	@Test
	public void teamsTabListsTeamsAndOpensOne() throws Exception {
		String fid = team(register(uniqueName("captain"), "secret1"));
		BicycleTravelActivity main = Robolectric.buildActivity(BicycleTravelActivity.class).setup().get();
		main.findViewById(R.id.btn_tab3).performClick();
		TeamActivity teams = (TeamActivity) main.getLocalActivityManager().getActivity("tab3");
		XListView list = teams.findViewById(R.id.fleet_list_listView);
		waitFor(() -> rowCount(list) > 0);
		// Position 1 is the first team row, past the list header; the fid check confirms it is the
		// team just made.
		list.performItemClick(null, 1, 1);
		FleetDetailsActivity details = next(teams, FleetDetailsActivity.class);
		assertEquals(fid, details.getIntent().getStringExtra("fid"));
		// The new team's only member is its captain, so the count reads 1名成员.
		waitFor(() -> "1名成员".equals(text(details, R.id.tv_fleet_details_join_count)));
	}

	@Test
	public void aMemberOfAnotherTeamCreatesOneWithALogo() throws Exception {
		String captain = register(uniqueName("captain"), "secret1"), other = team(captain);
		// the list is first seen by the founder, who logs out; the rider then logs in
		app.setUid(captain);
		ActivityController<TeamActivity> list = Robolectric.buildActivity(TeamActivity.class, new Intent(app, TeamActivity.class)).create();
		assertFalse("a new list loads once: its own load answers the login", TeamActivity.needFresh);
		// The remaining lifecycle steps run only after the flag check, so the first load happens
		// under the captain's uid.
		list.start().postCreate(null).resume().visible();
		TeamActivity teams = list.get();
		// The test waits for hasTeam to become true under the captain before switching users, so
		// the later wait for false sees a real change.
		waitFor(() -> rowCount((XListView) teams.findViewById(R.id.fleet_list_listView)) > 0 && TeamActivity.hasTeam);
		app.deleteUid();
		String uid = logIn("rider");
		api.joinFleet(other, uid, "13800000000", null);
		// The rider's request is the second entry of the member list, and the captain approves it.
		api.agreeFleetMember(captain, new JSONArray(api.getFleetMember(other, "0", "10", null, null)).getJSONObject(1).getString("mid"));
		// Pause and resume reload the list under the rider's uid, and hasTeam must drop to false
		// before the create button is used.
		list.pause().resume();
		waitFor(() -> !TeamActivity.hasTeam);
		teams.findViewById(R.id.btn_fleet_list_create).performClick();
		FleetCreateActivity create = next(teams, FleetCreateActivity.class);
		create.findViewById(R.id.btn_create_fleet).performClick();
		// The empty form is refused with a toast before the logo and fields are filled in.
		waitToast("车队名称和车队详情不能为空");

		create.findViewById(R.id.btn_fleet_create_select_ico).performClick();
		Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
		assertEquals(TrackPopWnd.class.getName(), pick.getComponent().getClassName());
		File logo = File.createTempFile("logo", ".png");
		// A 40×30 PNG is written to a temp file and handed back as the picker's "img" result.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(logo));
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("img", logo.getPath()));
		// The form is sent only after the picked image shows as a BitmapDrawable.
		waitFor(() -> ((ImageView) create.findViewById(R.id.img_fleet_create)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		String name = uniqueName("Dawn riders ");
		create(create, name);
		String mine = api.getFleetDetails1(uid);
		// The stored team carries the new name and a logo path under /upload/.
		assertTrue(mine.contains(name) && mine.contains("/upload/"));
	}

	@Test
	public void aJoinIsApprovedByTheCaptainThenLeft() throws Exception {
		String captain = register(uniqueName("captain"), "secret1"), fid = team(captain);
		String uid = logIn("rider");
		Intent intent = new Intent(app, FleetDetailsActivity.class).putExtra("fid", fid).putExtra("type", "1");
		ActivityController<FleetDetailsActivity> mine = Robolectric.buildActivity(FleetDetailsActivity.class, intent).setup();
		Button join = mine.get().findViewById(R.id.btn_fleet_details_join);
		// The button reads 加入车队 only after the rider's membership has been loaded.
		waitFor(() -> "加入车队".equals(join.getText().toString()));
		join.performClick();
		confirm();
		// Confirming with no contact filled in is refused, so the button is pressed again and the
		// phone field of the new dialog is filled.
		waitToast("联系方式至少填写一项！");
		join.performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTelNum)).setText("13800000000");
		confirm();
		waitToast("申请已发出，等待审核！");
		waitFor(() -> "申请中...".equals(join.getText().toString()) && !join.isEnabled());

		// A second applicant is added so the captain's list has three rows to wait for.
		api.joinFleet(fid, register(uniqueName("other"), "secret1"), "13900000000", null);
		app.setUid(captain);
		XListView members = open(FleetDetailsActivity.class, intent).findViewById(R.id.list_fleet_details_member);
		waitFor(() -> rowCount(members) == 3);
		// Position 3, counting from the header at 0, is the last row; its neutral button rejects
		// that applicant, leaving two rows.
		members.performItemClick(null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitToast("拒绝添加队员成功！");
		waitFor(() -> rowCount(members) == 2);
		// Position 2 is now the rider's request, which is approved through the confirm dialog.
		members.performItemClick(null, 2, 2);
		confirm();
		waitToast("添加队员成功！");

		app.setUid(uid);
		// needRefresh is static and must be set so the rider's paused page reloads on resume.
		FleetDetailsActivity.needRefresh = true;
		mine.pause().resume();
		waitFor(() -> "退出车队".equals(join.getText().toString()) && join.isEnabled());
		join.performClick();
		assertEquals("您确认退出车队吗?", confirm());
		waitToast("退出车队成功！");
		// isMember returns the string "false" once the rider has left.
		assertEquals("false", api.isMember(uid, fid));
	}

	@Test
	public void theHubCreatesAndDissolvesMyTeam() throws Exception {
		String uid = logIn("captain");
		// The static instance is cleared so this test starts without a page left over from an
		// earlier one.
		FleetDetailsActivity.instance = null;
		MyFleetActivity hub = open(MyFleetActivity.class, new Intent(app, MyFleetActivity.class));
		// The hub hosts TeamActivity as its child activity "tag1".
		assertTrue(hub.getLocalActivityManager().getActivity("tag1") instanceof TeamActivity);
		create(open(FleetCreateActivity.class, new Intent(app, FleetCreateActivity.class)), uniqueName("Night owls "));

		hub.findViewById(R.id.mypublish_chedui).performClick();
		Button del = hub.findViewById(R.id.btn_fleet_details_del);
		waitFor(() -> "解散车队".equals(del.getText().toString()));
		del.performClick();
		assertEquals("您确认要解散车队吗?", confirm());
		waitToast("车队已经解散！");
		// After dissolving, the server has no team for the uid, and the same button goes back to
		// 创建车队.
		assertEquals("false", api.getFleetDetails1(uid));
		assertEquals("创建车队", del.getText().toString());
	}
}
