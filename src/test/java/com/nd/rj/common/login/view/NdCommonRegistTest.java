/*
 * Drives the registration screen, opened from the login screen's register button on a fresh device
 * against the local server. Three paths are covered: mobile registration refusing a wrong SMS code
 * and accepting the sent one, an already registered phone being sent back to login, and mail
 * registration. Successful paths end with the new user logged in and the main screen started.
 * settle is called after each action whose effect the following checks read.
 */
package com.nd.rj.common.login.view;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.android.note.TestSupport;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.view.Main;
import com.nd.rj.common.R;

@RunWith(RobolectricTestRunner.class)
public class NdCommonRegistTest {
	/**
	 * Used as the typed number, as the key for reading the sent SMS code from the server, and as
	 * the expected user name.
	 */
	private static final String PHONE = "13812345678";

	@Before
	public void newDevice() throws Exception {
		TestSupport.newDevice();
		TestSupport.server();
	}

	/** First start: the login screen, then its 注册 button. */
	private static ActivityController<NdCommonRegist> openRegist() throws Exception {
		TestSupport.start();
		NdLogin login = TestSupport.next(NdLogin.class).get();
		login.findViewById(R.id.regist).performClick();
		ActivityController<NdCommonRegist> regist = TestSupport.next(NdCommonRegist.class);
		TestSupport.settle();
		return regist;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Types the phone number and presses 获取验证码. */
	private static void getCode(NdCommonRegist regist) throws Exception {
		type(regist, R.id.etMobile, PHONE);
		regist.findViewById(R.id.getCode).performClick();
		TestSupport.settle();
	}

	@Test
	public void mobileRegistrationRefusesAWrongSmsCodeAndTakesTheSentOne() throws Exception {
		ActivityController<NdCommonRegist> screen = openRegist();
		NdCommonRegist regist = screen.get();
		// the countdown's last tick leaves the screen free; 重新发送 shows a second later
		Object mobile = regist.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The countdown handler is read by reflection from the fragment in fragment_container, and
		// the message is dispatched directly instead of waiting out the real countdown.
		java.lang.reflect.Field timer = NdRegistMobile.class.getDeclaredField("mHanlder");
		timer.setAccessible(true);
		Handler handler = (Handler) timer.get(mobile);
		// Message 110 carrying "0" plays the countdown's last tick, so the text first reads
		// nd_send_repeat with 0, then nd_send_repeat2 once the main looper idles a second.
		handler.dispatchMessage(handler.obtainMessage(110 /* MESSAGE_TIMER */, "0"));
		TextView resend = (TextView) regist.findViewById(R.id.resend);
		assertEquals(regist.getString(R.string.nd_send_repeat, "0"), resend.getText().toString());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(regist.getString(R.string.nd_send_repeat2), resend.getText().toString());
		getCode(regist);
		assertEquals(View.VISIBLE, regist.findViewById(R.id.rLayout2).getVisibility());
		String code = TestSupport.server().smsCode(PHONE);
		// Picks a code certain to differ from the sent one: "111111" if the sent code is "000000",
		// otherwise "000000".
		type(regist, R.id.etAccount, code.equals("000000") ? "111111" : "000000");
		type(regist, R.id.etPassword, "secret12");
		type(regist, R.id.etNickname, "小吴");
		regist.findViewById(R.id.registFinish).performClick();
		TestSupport.settle();
		// The wrong code gives the nd_code_wrong toast, leaves the screen open and logs nobody in.
		assertEquals(regist.getString(R.string.nd_code_wrong), ShadowToast.getTextOfLatestToast());
		assertFalse(regist.isFinishing());
		assertFalse(LoginPro.isLogin());

		// Only the code field is retyped; password and nickname keep the values typed before.
		type(regist, R.id.etAccount, code);
		regist.findViewById(R.id.registFinish).performClick();
		TestSupport.settle();
		assertTrue(regist.isFinishing());
		assertEquals(PHONE, GlobalVar.getUserinfo().user_name);
		assertTrue(LoginPro.isLogin());
		TestSupport.started(Main.class);
		// the finished screen goes; its resend countdown keeps ticking
		screen.pause().stop().destroy();
		Thread.sleep(1100);
		TestSupport.settle();
	}

	@Test
	public void aRegisteredPhoneIsSentToTheLoginScreenInMobileMode() throws Exception {
		// The account now exists on the server, while newDevice on the next line gives a device
		// with no local trace of it.
		TestSupport.login(PHONE, "secret12"); // the phone's owner registered it on another device
		TestSupport.newDevice();
		NdCommonRegist regist = openRegist().get();
		getCode(regist);
		// Asking for a code alone finishes the register screen because the number is taken; the
		// login screen opens in mobile mode, showing nd_account2 with the phone and the phone
		// already in the account field.
		assertTrue(regist.isFinishing());
		NdLogin login = TestSupport.next(NdLogin.class).get();
		assertEquals(login.getString(R.string.nd_account2, PHONE), ((TextView) login.findViewById(R.id.textView11)).getText().toString());
		assertEquals(PHONE, ((EditText) login.findViewById(R.id.etAccount)).getText().toString());
	}

	@Test
	public void mailRegistrationLogsTheNewUserIn() throws Exception {
		NdCommonRegist regist = openRegist().get();
		// Tab 1 is mail registration: the same field ids are reused, there is no SMS step, and
		// registStart submits.
		regist.getActionBar().getTabAt(1).select();
		TestSupport.settle();
		type(regist, R.id.etAccount, "li@mail.example");
		type(regist, R.id.etPassword, "secret12");
		type(regist, R.id.etNickname, "小李");
		regist.findViewById(R.id.registStart).performClick();
		TestSupport.settle();
		assertTrue(regist.isFinishing());
		assertEquals("li@mail.example", GlobalVar.getUserinfo().user_name);
		assertTrue(LoginPro.isLogin());
		TestSupport.started(Main.class);
	}
}
