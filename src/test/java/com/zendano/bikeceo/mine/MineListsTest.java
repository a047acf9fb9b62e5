/*
 * Robolectric tests of the rider's own list screens, run against the backend that the sdk API
 * classes reach. Each test first builds its data straight through those APIs: it registers or logs
 * in riders, then creates follows, events, routes and collections. It then opens a screen and
 * reads text from a list row once the adapter has filled. The helpers row, tap, tab, event and
 * route are shared by all tests. MyAttention and MyHuodongActivity are ActivityGroups, so their
 * lists live in child activities found by tab tag. ownMineScreens must run before MyFunction or
 * MyArticle is opened.
 */
package com.zendano.bikeceo.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendano.R;
import com.zendano.bikeceo.activitys.ActivityDetailsActivity;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.User_follow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Follows and fans, collections, my events, group feed, my articles and dynamics, mileage list. */
public class MineListsTest extends AccountCase {

	/** Waits for data row n (1 = the first, under the pull header) and returns the text of one of its views. */
	private static String row(Activity screen, int list, int n, int id) {
		ListView view = screen.findViewById(list);
		// The count must exceed n + 1, so for n = 1 the adapter must hold at least three items:
		// the header, row 1 and one more after it.
		waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > n + 1);
		// Builds a fresh row view through the adapter instead of reading a laid-out child, and
		// casts the found view, so id must name a TextView in that row.
		return ((TextView) view.getAdapter().getView(n, null, view).findViewById(id)).getText().toString();
	}

	/**
	 * Does not wait for data, so callers call row first on the same list to make sure the adapter
	 * has filled; the listener gets position n and id 0.
	 */
	private static void tap(Activity screen, int list, int n) {
		ListView view = screen.findViewById(list);
		view.performItemClick(view.getAdapter().getView(n, null, view), n, 0);
	}

	/**
	 * The LocalActivityManager only knows tags whose tab has already been started, so tag2 is
	 * looked up only after its tab button was clicked.
	 */
	private static Activity tab(ActivityGroup host, String tag) {
		return host.getLocalActivityManager().getActivity(tag);
	}

	/**
	 * The returned string is used as the event's id: it is passed to follow_artivity and
	 * apply_activity and compared with the "aid" extra of the details screen.
	 */
	private static String event(String uid, String title) throws Exception {
		return new Activity_API().saveActivity(null, uid, title, "北京", "怀柔", "2030-05-01 08:00", "天安门", "", "80", "5", "一起骑",
				null, null, "", "");
	}

	/**
	 * The "aid" of the finished ride's JSON is the route's article id; the distance "5000.0" later
	 * shows in the mileage list as "5.0km".
	 */
	private static String route(String uid, String title) throws Exception {
		return new JSONObject(new Article_API().finishLiveOnkey(uid, "5000.0", "1200", "30", "20", "10", "50", null, title, -1))
				.getString("aid");
	}

	@Test
	public void followsAndFansListTheOtherRider() throws Exception {
		String myName = uniqueName("fo"), otherName = uniqueName("fo");
		String me = register(myName, "secret1"), other = register(otherName, "secret1");
		app.setUid(me);
		// Only me follows other, so my follows list and other's fans list each hold exactly the
		// other rider.
		new User_follow().follow_user(me, other);
		// MyFollows takes no extras and lists the followed riders of app's uid, which was set just
		// above.
		ActivityController<MyFollows> follows = Robolectric.buildActivity(MyFollows.class).setup();
		assertEquals(otherName, row(follows.get(), R.id.follows_listView, 1, R.id.adapter_follows_userName));
		follows.destroy();

		// Opened as if from other's home page, the fans screen shows other's fans, which is me,
		// under the title 粉丝.
		Intent fromHomePage = new Intent(app, MyFans.class).putExtra("uid", other).putExtra("is_homepage", true);
		ActivityController<MyFans> fans = Robolectric.buildActivity(MyFans.class, fromHomePage).setup();
		assertEquals("粉丝", ((TextView) fans.get().findViewById(R.id.tv_fans_title)).getText().toString());
		assertEquals(myName, row(fans.get(), R.id.fans_listView, 1, R.id.adapter_follows_userName));
		fans.destroy();
	}

	@Test
	public void collectionsListFollowedEventsAndArticlesOfWhoseTheyAre() throws Exception {
		String me = logIn("co"), other = register(uniqueName("co"), "secret1");
		// Me collects other's event and other's route, while other collects my event 山路. Each
		// collections screen should therefore show the other rider's item.
		new Activity_API().follow_artivity(event(other, "周末骑行"), me);
		new Article_API().followArticle(Article_API.TRIP, route(other, "湖边"), me);
		new Activity_API().follow_artivity(event(me, "山路"), other);

		MyAttention mine = Robolectric.buildActivity(MyAttention.class).setup().get();
		assertEquals("周末骑行", row(tab(mine, "tag1"), R.id.myattention_listView, 1, R.id.adapter_myattention_activity_titleContent));
		// Tapping the article button starts the tag2 child, which tab then finds.
		click(mine, R.id.mycollect_article);
		Activity articles = tab(mine, "tag2");
		assertEquals("湖边", row(articles, R.id.myattention_listView, 1, R.id.adapter_myattention_article_titleContent));
		// Only me collected the route, so its follower count reads 1人关注.
		assertEquals("1人关注", row(articles, R.id.myattention_listView, 1, R.id.adapter_myattention_article_post));

		// With uid and is_homepage set, MyAttention lists other's collections instead of app's, so
		// the first event row is my 山路.
		Intent fromHomePage = new Intent(app, MyAttention.class).putExtra("uid", other).putExtra("is_homepage", true);
		MyAttention his = Robolectric.buildActivity(MyAttention.class, fromHomePage).setup().get();
		assertEquals("收藏", ((TextView) his.findViewById(R.id.tv_myshoucang_title)).getText().toString());
		assertEquals("山路", row(tab(his, "tag1"), R.id.myattention_listView, 1, R.id.adapter_myattention_activity_titleContent));
	}

	@Test
	public void myEventsListJoinedAndFoundedEvents() throws Exception {
		String me = logIn("ev"), other = register(uniqueName("ev"), "secret1");
		String founded = event(me, "我发起的");
		// Me joins other's event, so tag1 (joined) shows 我参加的 and tag2 (founded) shows my own
		// 我发起的.
		new Activity_API().apply_activity(event(other, "我参加的"), me, "13800000000", "1", "", "小明");

		MyHuodongActivity events = Robolectric.buildActivity(MyHuodongActivity.class).setup().get();
		assertEquals("我参加的", row(tab(events, "tag1"), R.id.my_activity_listView, 1, R.id.adapter_activity_titleContent));
		click(events, R.id.mypublish_activity);
		Activity published = tab(events, "tag2");
		assertEquals("我发起的", row(published, R.id.my_activity_listView, 1, R.id.adapter_activity_titleContent));
		// Tapping the founded row must start the details screen with that event's id as "aid".
		tap(published, R.id.my_activity_listView, 1);
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(founded, details.getStringExtra("aid"));

		// MyFunction reads the logged-in rider's data only after the mine home has loaded the
		// profile.
		ownMineScreens();
		assertEquals("我发起的", row(Robolectric.buildActivity(MyFunction.class).setup().get(), R.id.my_activity_listView, 1,
				R.id.adapter_activity_titleContent));
	}

	/** MyFunction and MyArticle show the logged-in rider's lists once the mine home has loaded its profile. */
	private void ownMineScreens() {
		// The screen is built only for its side effect; waiting for a non-empty username marks
		// that the profile fetch has finished.
		MineTabsActivity home = Robolectric.buildActivity(MineTabsActivity.class).setup().get();
		waitFor(() -> ((TextView) home.findViewById(R.id.tab2_username)).getText().length() > 0);
	}

	@Test
	public void groupFeedShowsFollowedRidersNewsAndOpensTheirPage() throws Exception {
		String me = logIn("gr"), friendName = uniqueName("gr");
		String friend = register(friendName, "secret1"), followedName = uniqueName("gr");
		// Two follows make a chain, me → friend → followed. My group feed should therefore show
		// friend's action, with friend as the user and followedName as the content.
		new User_follow().follow_user(me, friend);
		new User_follow().follow_user(friend, register(followedName, "secret1"));

		MyGroups groups = Robolectric.buildActivity(MyGroups.class).setup().get();
		assertEquals(friendName, row(groups, R.id.groups_xListView, 1, R.id.adapter_groups_username));
		assertEquals(followedName, row(groups, R.id.groups_xListView, 1, R.id.adapter_groups_content));
		ListView list = groups.findViewById(R.id.groups_xListView);
		// The button inside the row, not the row itself, opens the friend's HomePage with the
		// friend's uid as "fuid".
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_adapter_mygroup).performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), page.getComponent().getClassName());
		assertEquals(friend, page.getStringExtra("fuid"));
	}

	@Test
	public void groupFeedWithoutLoginShowsNoSpinnerAndOffersTheLogin() {
		ActivityController<MyGroups> groups = Robolectric.buildActivity(MyGroups.class).setup();
		// With no uid set, the loading spinner must stay hidden instead of spinning with no
		// request behind it.
		assertEquals(View.GONE, groups.get().findViewById(R.id.groups_loading).getVisibility());
		// The login dialog is checked only after a pause and resume cycle, so the resume path is
		// the one that offers the login.
		groups.pause().resume();
		assertEquals("您尚未登录!是否登陆？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void myArticlesDynamicsAndMileageList() throws Exception {
		String me = logIn("ar"), aid = route(me, "湖边"), followedName = uniqueName("ar");
		// Sharing the route as a diary also makes it appear in my article list.
		new Article_API().shareDiary2Trip(aid, me);
		new User_follow().follow_user(me, register(followedName, "secret1"));

		ownMineScreens();
		assertEquals("湖边", row(Robolectric.buildActivity(MyArticle.class).setup().get(), R.id.myarticle_listView, 1,
				R.id.adapter_article_titleContent));
		MyMoving moving = Robolectric.buildActivity(MyMoving.class).setup().get();
		// My own follow shows in my dynamics as the action "follow:", with the followed rider's
		// name as the content.
		assertEquals("follow:", row(moving, R.id.my_moving_listView, 1, R.id.adapter_mymoving_action));
		assertEquals(followedName, row(moving, R.id.my_moving_listView, 1, R.id.adapter_mymoving_content));

		// The mileage list takes the rider from the "uid" extra; its first row is the route from
		// above, and tapping it opens DiaryActivity with that route's aid.
		MyMilleageActivity mileage = Robolectric.buildActivity(MyMilleageActivity.class, new Intent().putExtra("uid", me)).setup().get();
		assertEquals("湖边", row(mileage, R.id.xlst_milleage_list, 1, R.id.tv_adapter_milleage_list_title));
		assertEquals("5.0km", row(mileage, R.id.xlst_milleage_list, 1, R.id.tv_adapter_milleage_list_km));
		tap(mileage, R.id.xlst_milleage_list, 1);
		Intent diary = shadowOf(app).getNextStartedActivity();
		assertEquals(DiaryActivity.class.getName(), diary.getComponent().getClassName());
		assertEquals(aid, diary.getStringExtra("aid"));
	}
}
