/*
 * Exercises the account flows reached from the mine tab and the settings screen, using the steps
 * shared in AccountCase: login by password or a third-party button, binding, registration, the
 * forgotten-password mail and password change. Success is judged by the toast shown, by
 * app.getUid, and by mineHomeShown, which checks that the fourth tab has switched from the login
 * screen to MineTabsActivity.
 */
package com.zendano.bikeceo.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.zendano.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, QQ login, bind QQ, register, forgotten password, change password. */
public class LoginTest extends AccountCase {

	/**
	 * Reads the child activity the tab host built by mineTab holds under tab4, so mineTab must
	 * have run first.
	 */
	private boolean mineHomeShown() {
		return main.getLocalActivityManager().getActivity("tab4") instanceof MineTabsActivity;
	}

	@Test
	public void logsInFromTheMineTab() throws Exception {
		String name = uniqueName("li");
		register(name, "secret1");
		logInWith((MyLogin) mineTab(), name, "secret1", "登陆成功");
		assertTrue(mineHomeShown());
	}

	@Test
	public void loginRefusesEmptyFieldsAndForgottenPasswordMailsOnlyKnownRiders() throws Exception {
		MyLogin login = (MyLogin) mineTab();
		click(login, R.id.mine_login);
		// Empty fields are refused before any request, so the toast is already there. A failed
		// login leaves no uid stored.
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		logInWith(login, uniqueName("li"), "secret1", "登陆失败");
		assertNull(app.getUid());

		click(login, R.id.mylogin_forgetpassword);
		ForgetPassword forget = next(ForgetPassword.class);
		click(forget, R.id.forget_OkBut);
		idleFor(1000);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.forget_account, uniqueName("nobody"));
		click(forget, R.id.forget_OkBut);
		idleFor(1000);
		// The forgotten-password screen refuses an empty account and then an unknown one. Only for
		// a registered rider does it send the mail and finish.
		assertEquals("未找到用户或者用户被屏蔽", ShadowToast.getTextOfLatestToast());

		String rider = uniqueName("forgot");
		register(rider, "secret1");
		type(forget, R.id.forget_account, rider);
		click(forget, R.id.forget_OkBut);
		idleFor(1000);
		assertEquals("重置密码邮件发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(forget.isFinishing());
	}

	@Test
	public void logsInWithQqAndCompletesTheAccount() {
		click(mineTab(), R.id.qq_login);
		// The third-party login opens a dialog to complete the account. The wait needs the newest
		// dialog to be the one holding that form's OK button.
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_login_OkBut) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String name = uniqueName("qq");
		((EditText) dialog.findViewById(R.id.dialog_login_email)).setText(name + "@mail.example");
		((EditText) dialog.findViewById(R.id.dialog_login_nick)).setText(name);
		((EditText) dialog.findViewById(R.id.dialog_login_Password)).setText("secret1");
		((EditText) dialog.findViewById(R.id.dialog_login_second_Password)).setText("secret1");
		dialog.findViewById(R.id.dialog_login_OkBut).performClick();
		idleFor(1000);
		waitFor(this::mineHomeShown);
		// The account made in the dialog then works for a plain login by its nickname and
		// password.
		logInWith(Robolectric.buildActivity(MyLogin.class).setup().get(), name, "secret1", "登陆成功");
	}

	@Test
	public void bindsQqAndWeiboOnceAndTheirLoginsFindTheAccount() throws Exception {
		String uid = logIn("bd");
		click(settings(uid), R.id.btn_bind_acount);
		Bind bind = next(Bind.class);
		click(bind, R.id.bind_qq);
		waitToast("绑定账号成功");
		click(bind, R.id.bind_qq);
		// A second bind of the same service is refused at once with a toast.
		assertEquals("该账号已绑定QQ", ShadowToast.getTextOfLatestToast());
		click(bind, R.id.bind_sina);
		waitToast("绑定账号成功");

		// For each bound service the test clears the uid, rebuilds the tab host and presses that
		// service's login button. The login must restore the same uid the binding was made for.
		for (int button : new int[] { R.id.qq_login, R.id.websina_login }) {
			app.deleteUid();
			click(mineTab(), button);
			waitFor(() -> uid.equals(app.getUid()));
		}
	}

	@Test
	public void registersAnAccountThatCanThenLogIn() {
		click(mineTab(), R.id.mine_zhuce);
		ZhuCe zhuCe = next(ZhuCe.class);
		String name = uniqueName("zc");
		type(zhuCe, R.id.zhuce_email, name + "@mail.example");
		type(zhuCe, R.id.et_zhuce_my_nick, name);
		type(zhuCe, R.id.zhuce_passWord, "secret1");
		type(zhuCe, R.id.zhuce_confirm_password, "secret1");
		click(zhuCe, R.id.btn_zhuce);
		waitToast("注册成功");
		// Success finishes the form, switches the mine tab to its home and starts ZhuCeFinish,
		// whose static uid matches the stored one.
		assertTrue(zhuCe.isFinishing() && mineHomeShown());
		ZhuCeFinish finish = next(ZhuCeFinish.class);
		click(finish, R.id.zhuce_homePageBut);
		assertEquals(app.getUid(), ZhuCeFinish.uid);

		app.deleteUid();
		// After logging out, jump2LoginPage puts the login screen back in the fourth tab. The
		// email then serves as the account name.
		main.jump2LoginPage();
		logInWith((MyLogin) main.getLocalActivityManager().getActivity("tab4"), name + "@mail.example", "secret1", "登陆成功");
	}

	@Test
	public void registrationRefusesEmptyFieldsATakenEmailAndUnequalPasswords() throws Exception {
		String name = uniqueName("zc");
		register(name, "secret1");
		ZhuCe zhuCe = Robolectric.buildActivity(ZhuCe.class).setup().get();
		click(zhuCe, R.id.btn_zhuce);
		assertEquals("注册内容不能为空", ShadowToast.getTextOfLatestToast());
		type(zhuCe, R.id.zhuce_email, name + "@mail.example");
		type(zhuCe, R.id.et_zhuce_my_nick, uniqueName("zc"));
		type(zhuCe, R.id.zhuce_passWord, "secret1");
		type(zhuCe, R.id.zhuce_confirm_password, "secret2");
		click(zhuCe, R.id.btn_zhuce);
		// With both the email taken and the passwords unequal, the email toast comes first. Only
		// after a fresh email does the password check answer, and nothing logs in.
		waitToast("邮件已经存在");
		type(zhuCe, R.id.zhuce_email, uniqueName("zc") + "@mail.example");
		click(zhuCe, R.id.btn_zhuce);
		waitToast("重复密码和密码不一致");
		assertNull(app.getUid());
	}

	/**
	 * Fills the three fields, submits and idles so the reply toast is up when the caller reads it.
	 * Returns the same screen for the next try.
	 */
	private UpdatePassWord changePassword(UpdatePassWord screen, String old, String password, String again) {
		type(screen, R.id.update_password_oldpass, old);
		type(screen, R.id.update_password_newpass, password);
		type(screen, R.id.update_password_twicepass, again);
		click(screen, R.id.update_password_Ok);
		idleFor(1000);
		return screen;
	}

	@Test
	public void changedPasswordReplacesTheOldOne() throws Exception {
		String name = uniqueName("pw");
		String uid = register(name, "secret1");
		app.setUid(uid);
		click(settings(uid), R.id.btn_change_pwd);
		UpdatePassWord screen = next(UpdatePassWord.class);
		// A wrong old password and then unequal new passwords are refused before the third try
		// succeeds and finishes the screen.
		changePassword(screen, "secret9", "secret2", "secret2");
		assertEquals("旧密码不正确", ShadowToast.getTextOfLatestToast());
		changePassword(screen, "secret1", "secret2", "secret3");
		assertEquals("重复密码和新密码不一致", ShadowToast.getTextOfLatestToast());
		changePassword(screen, "secret1", "secret2", "secret2");
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		app.deleteUid();
		MyLogin login = Robolectric.buildActivity(MyLogin.class).setup().get();
		// After logging out, the old password is rejected and the new one logs back into the same
		// uid.
		logInWith(login, name, "secret1", "登陆失败");
		logInWith(login, name, "secret2", "登陆成功");
		assertEquals(uid, app.getUid());
	}
}
