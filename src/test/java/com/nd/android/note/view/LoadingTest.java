/*
 * Drives the Loading start-up screen under Robolectric along three paths. A first start passes
 * through the NdLogin screen and then opens Main. A first start with a wrong password is abandoned
 * with Back. A later start goes straight to Main and leaves the login to BackSyncService. Each
 * test begins from the state set up in newDevice, and logIn fills and submits the login form and
 * lets pending work settle before the caller checks the outcome.
 */
package com.nd.android.note.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.service.BackSyncService;
import com.nd.rj.common.login.view.NdLogin;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
	/**
	 * Runs before each test, so every test starts on a fresh device; tests that need an existing
	 * account create it themselves afterwards.
	 */
	@Before
	public void newDevice() throws Exception {
		TestSupport.newDevice();
		TestSupport.server();
	}

	/** Types name and password on the login screen and presses 登录. */
	private static void logIn(NdLogin login, String name, String password) throws Exception {
		((EditText) login.findViewById(com.nd.rj.common.R.id.etAccount)).setText(name);
		((EditText) login.findViewById(com.nd.rj.common.R.id.etPassword)).setText(password);
		login.findViewById(com.nd.rj.common.R.id.login).performClick();
		TestSupport.settle();
	}

	@Test
	public void firstStartLogsInOnTheLoginScreenThenOpensMain() throws Exception {
		Loading loading = TestSupport.start();
		NdLogin login = TestSupport.next(NdLogin.class).get();
		// The login screen must be started with CAN_NOT_STOP set, yet the second test shows that
		// Back on it still finishes both NdLogin and Loading.
		assertTrue(login.getIntent().getBooleanExtra("CAN_NOT_STOP", false));
		logIn(login, "wang", "secret1");
		assertTrue(login.isFinishing());
		assertTrue(LoginPro.isLogin());
		assertTrue(GlobalVar.getUserinfo().user_id > 0);
		TestSupport.started(Main.class);
		assertTrue(loading.isFinishing());
	}

	@Test
	public void firstStartLoginRefusesAWrongPasswordAndBackLeavesTheApp() throws Exception {
		TestSupport.login("wang", "secret1"); // the account, made on another device
		// Calling newDevice again after the account was registered makes the following start a
		// first start on this device, while the account and its password already exist.
		TestSupport.newDevice();
		Loading loading = TestSupport.start();
		NdLogin login = TestSupport.next(NdLogin.class).get();
		logIn(login, "wang", "secret2");
		assertFalse(login.isFinishing());
		// A wrong password keeps NdLogin open and shows the nd_login_cookie_403 string as the
		// latest toast.
		assertEquals(login.getString(com.nd.rj.common.R.string.nd_login_cookie_403), ShadowToast.getTextOfLatestToast());
		assertFalse(LoginPro.isLogin());
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		assertTrue(loading.isFinishing());
	}

	@Test
	public void laterStartOpensMainAndLogsTheLastUserInByTicket() throws Exception {
		TestSupport.login("wang", "secret1");
		String oldSid = GlobalVar.getUserinfo().sid;
		// The last user stays saved across newProcess, but the login state does not, so isLogin is
		// still false right after Main opens.
		TestSupport.newProcess();
		TestSupport.start();
		TestSupport.next(Main.class);
		assertFalse(LoginPro.isLogin());
		Intent service;
		// Started services are taken in the order they were started, skipping any that are not
		// BackSyncService.
		do
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!service.getComponent().getClassName().equals(BackSyncService.class.getName()));
		// Robolectric does not run started services by itself, so the service is built from the
		// captured intent and given one start command.
		Robolectric.buildService(BackSyncService.class, service).create().startCommand(0, 1);
		// Polls up to 1000 times at 10 ms, about 10 seconds, because the service does the login on
		// another thread.
		for (int i = 0; i < 1000 && !LoginPro.isLogin(); i++)
			Thread.sleep(10); // its own thread logs in
		assertTrue(LoginPro.isLogin());
		// A different sid shows that the ticket login made a new session rather than keeping the
		// old one.
		assertNotEquals(oldSid, GlobalVar.getUserinfo().sid);
	}
}
