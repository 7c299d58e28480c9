/*
 * Covers the login screen's saved-account drop-down, reached from the settings screen's
 * change-user item after three logins, and the forgotten-password link opening its web page.
 * dropDown presses the arrow, takes the list from the latest popup window and populates its rows
 * so individual row views can be clicked. account reads the account field's text.
 */
package com.nd.rj.common.login.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.nd.android.note.TestSupport;
import com.nd.android.note.atomoperation.OperUserInfo;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.view.setting.Setting;
import com.nd.rj.common.R;
import com.nd.rj.common.login.NdLoginplatform;

@RunWith(RobolectricTestRunner.class)
public class NdLoginTest {
	@Before
	public void newDevice() throws Exception {
		TestSupport.newDevice();
		TestSupport.server();
	}

	/** Opens the saved-account list under the account field. */
	private static ListView dropDown(NdLogin login) {
		login.findViewById(R.id.btn_drop_down).performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lvUserList);
		// Without populating, the list has no child views and getChildAt would return null.
		shadowOf(list).populateItems();
		return list;
	}

	private static String account(Activity a) {
		return ((EditText) a.findViewById(R.id.etAccount)).getText().toString();
	}

	@Test
	public void switchUserPicksASavedAccountAndRemovesAnother() throws Exception {
		// The last login, qian, is the account the login screen opens with; all three are saved.
		TestSupport.login("zhao", "secret1");
		TestSupport.login("sun", "secret3");
		TestSupport.login("qian", "secret2");
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(com.nd.android.note.R.id.llChangeUser).performClick();
		NdLogin login = TestSupport.next(NdLogin.class).get();
		assertEquals("qian", account(login));
		ListView list = dropDown(login);
		assertEquals(3, list.getAdapter().getCount());
		list.getChildAt(1).findViewById(R.id.btnDel).performClick(); // sun
		// Confirming through the dialog's positive button leaves two saved users and resets sun's
		// stored user_id to 0, while the account field still shows qian.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		assertEquals(2, NdLoginplatform.getInstance(0).getUserList(login).size());
		assertEquals(0, OperUserInfo.GetUserInfo("sun").user_id);
		assertEquals("qian", account(login));

		// The list is reopened after the deletion; row 1 now holds zhao, and picking it fills the
		// password field with a mask rather than the saved password.
		list = dropDown(login);
		shadowOf(list).performItemClick(1);
		assertEquals("zhao", account(login));
		assertEquals("*******", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
		login.findViewById(R.id.login).performClick();
		TestSupport.settle();
		assertEquals("zhao", GlobalVar.getUserinfo().user_name);
		// Logging in from here finishes the settings screen with IS_LOGIN_SUCCESS true as its
		// result, so the caller learns the switch succeeded.
		assertTrue(setting.isFinishing());
		assertTrue(shadowOf(setting).getResultIntent().getBooleanExtra("IS_LOGIN_SUCCESS", false));
	}

	@Test
	public void forgotPasswordOpensItsWebPage() throws Exception {
		TestSupport.start();
		NdLogin login = TestSupport.next(NdLogin.class).get();
		login.findViewById(R.id.tvForgetPassword).performClick();
		NdOpenUrl page = TestSupport.next(NdOpenUrl.class).get();
		// The exact address is checked, including the app id and return address query parameters.
		assertEquals("https://login.example/uaplogin/forget/email?appid=YOUR_APP_ID&returnurl=http://notes.example/",
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
