/*
 * Tests the messages reached from the mine home: private messages between two riders, reminders
 * left by riders joining a team, the details screen, and marking everything read. firstRow and
 * tapFirstRow read and press row 1 of a pull list whose position 0 is a header. unread asks the
 * server for a rider's unread count, which tests compare before and after a screen opens.
 */
package com.zendano.bikeceo.mine;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendano.R;
import com.zendano.sdk.Fleet_API;
import com.zendano.sdk.My_API;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The message list, its details, private messages and marking them read. */
public class MessagesTest extends AccountCase {

	/** Waits for row 1 of a list (the first under the pull header) and returns one of its texts. */
	private static String firstRow(Activity screen, int list, int id) {
		ListView view = screen.findViewById(list);
		// More than two entries means at least one real row besides the header and footer.
		waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 2);
		return ((TextView) view.getAdapter().getView(1, null, view).findViewById(id)).getText().toString();
	}

	private static void tapFirstRow(Activity screen, int list) {
		ListView view = screen.findViewById(list);
		// Clicks row 1 as a user would, so the list's item listener starts the next screen.
		view.performItemClick(view.getAdapter().getView(1, null, view), 1, 0);
	}

	private static String unread(String uid) throws Exception {
		return new My_API().getRemindCounts(uid, "0");
	}

	private SendPrivateMsgActivity chat(String toUid, String toName) {
		Intent fromHomePage = new Intent(app, SendPrivateMsgActivity.class).putExtra("recv_uid", toUid).putExtra("recv_user", toName);
		return Robolectric.buildActivity(SendPrivateMsgActivity.class, fromHomePage).setup().get();
	}

	@Test
	public void privateMessageIsReadByTheOtherRider() throws Exception {
		String senderName = uniqueName("ms"), readerName = uniqueName("ms");
		String sender = register(senderName, "secret1"), reader = register(readerName, "secret1");
		// The uid set decides who is logged in. First the sender writes, then the reader opens the
		// home screen, whose badge shows one unread message.
		app.setUid(sender);
		SendPrivateMsgActivity writing = chat(reader, readerName);
		type(writing, R.id.tv_chat_content, "明天一起骑车吗");
		click(writing, R.id.btn_chat_send);
		waitToast("消息已经成功发送给" + readerName + "!");

		app.setUid(reader);
		MineTabsActivity home = Robolectric.buildActivity(MineTabsActivity.class).setup().get();
		waitFor(() -> "1".equals(((TextView) home.findViewById(R.id.tv_msgnum)).getText().toString()));
		click(home, R.id.btn_mine_msg);
		MyMsgActivity messages = next(MyMsgActivity.class);
		// The message screen hosts two tabs as child activities: tag1 lists every message and tag2
		// the unread ones.
		Activity all = messages.getLocalActivityManager().getActivity("tag1");
		assertEquals(senderName, firstRow(all, R.id.xlst_msg_all_list, R.id.tv_adapter_msg_list_username));
		click(messages, R.id.btn_tab_msg_un_read);
		Activity unreadTab = messages.getLocalActivityManager().getActivity("tag2");
		assertEquals("明天一起骑车吗", firstRow(unreadTab, R.id.xlst_msg_all_list, R.id.tv_adapter_msg_list_content));

		tapFirstRow(unreadTab, R.id.xlst_msg_all_list);
		SendPrivateMsgActivity reading = next(SendPrivateMsgActivity.class);
		assertEquals("明天一起骑车吗", firstRow(reading, R.id.xlist_chat_msgs, R.id.tv_msg_other));
		// Opening the conversation marks the message read on the server. The lambda rethrows
		// unchecked because waitFor's condition cannot throw checked exceptions.
		waitFor(() -> {
			try {
				return "0".equals(unread(reader));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void reminderDetailsOpenAndAllAreMarkedRead() throws Exception {
		String owner = logIn("tm");
		// Two riders joining the owner's new team leave two reminders for the owner.
		String team = new Fleet_API().saveFleet(null, owner, "周末车队", "一起骑", null, null, null);
		new Fleet_API().joinFleet(team, register(uniqueName("tm"), "secret1"), null, null);
		new Fleet_API().joinFleet(team, register(uniqueName("tm"), "secret1"), null, null);

		MyMsgActivity messages = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
		Activity all = messages.getLocalActivityManager().getActivity("tag1");
		// Called only to wait for the list to load before tapping.
		firstRow(all, R.id.xlst_msg_all_list, R.id.tv_adapter_msg_list_content);
		tapFirstRow(all, R.id.xlst_msg_all_list);
		MsgDetailsActivity details = next(MsgDetailsActivity.class);
		TextView content = details.findViewById(R.id.tv_msg_details_content);
		waitFor(() -> "周末车队".equals(content.getText().toString()));
		// A reminder's details have no reply box. Opening this one marked one of the two read,
		// leaving one unread.
		assertEquals(View.GONE, details.findViewById(R.id.ly_msg_send).getVisibility());
		assertEquals("1", unread(owner));
		click(messages, R.id.btn_tab_msg_un_read);
		ListView unreadList = messages.getLocalActivityManager().getActivity("tag2").findViewById(R.id.xlst_msg_all_list);
		waitFor(() -> unreadList.getAdapter() != null);
		assertEquals(3, unreadList.getAdapter().getCount()); // the one unread row between header and footer

		click(messages, R.id.btn_read_onekey);
		waitToast("已全部标为已读");
		assertEquals("0", unread(owner));
		// Marking all read empties the unread tab down to its header and footer.
		waitFor(() -> unreadList.getAdapter().getCount() == 2);
	}

	@Test
	public void privateMessageNeedsLoginAndTextAndAKnownRider() throws Exception {
		// With nobody logged in, sending is refused at once, and after login an empty text is
		// refused too. Only the message to an unknown uid reaches the server, which fails.
		SendPrivateMsgActivity writing = chat("1", "someone");
		type(writing, R.id.tv_chat_content, "你好");
		click(writing, R.id.btn_chat_send);
		assertEquals("登陆后，才能发送私信哦！", ShadowToast.getTextOfLatestToast());

		logIn("ms");
		type(writing, R.id.tv_chat_content, "");
		click(writing, R.id.btn_chat_send);
		assertEquals("发送内容不能为空哦！", ShadowToast.getTextOfLatestToast());

		SendPrivateMsgActivity toNobody = chat("no-such-rider", "nobody");
		type(toNobody, R.id.tv_chat_content, "你好");
		click(toNobody, R.id.btn_chat_send);
		waitToast("发送私信失败！");
	}
}
