/*
 * Robolectric tests of the soft PIN: set from Setting through SetPin, asked for by CheckSoftPsw
 * when Loading next starts, cleared by retyping it, and asked for again when Main returns to the
 * front or the screen turns on. setUp runs before each test and gives a new device with a
 * logged-in user. Tests then drive activities by building them from the intents the previous
 * activity started. The helpers type, text and assertToast work on views by id and compare the
 * latest toast with a string resource.
 */
package com.nd.android.note.view.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.view.CheckSoftPsw;
import com.nd.android.note.view.Loading;
import com.nd.android.note.view.Main;

@RunWith(RobolectricTestRunner.class)
public class SetPinTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
		// Any return other than 0 from login fails the test before it starts.
		assertEquals(0, TestSupport.login("li", "pw1234"));
	}

	/**
	 * Text is set directly with no key events; on CheckSoftPsw and on SetPin in closing mode this
	 * alone runs the check, so no button press follows.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertToast(Activity a, int resId) {
		// ShadowToast keeps only the text of the latest toast, so each check must come right after
		// the action that shows it.
		assertEquals(a.getString(resId), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pinSetInSetPinIsAskedOnStartAndAWrongOneRefused() throws Exception {
		// The controller is kept so Setting can be paused and resumed later to refresh its PIN
		// row.
		ActivityController<Setting> settingCtl = Robolectric.buildActivity(Setting.class).setup();
		Setting setting = settingCtl.get();
		assertEquals(setting.getString(R.string.not_set_yet), text(setting, R.id.tvSoftPswCurSetting));
		setting.findViewById(R.id.llSoftPsw).performClick();
		// getNextStartedActivity takes the intent that the row click started, and setup runs
		// SetPin through create, start and resume with it.
		SetPin setPin = Robolectric.buildActivity(SetPin.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		// With no PIN stored, SetPin is in opening mode; pinIsClearedByTypingTheCurrentOne shows
		// the closing text once one is stored.
		assertEquals(setting.getString(R.string.soft_psw_opening), text(setPin, R.id.tvState));
		type(setPin, R.id.etPin, "ab12");
		type(setPin, R.id.etConfirm, "ab12");
		type(setPin, R.id.etHint, "生日");
		// The finish menu item's id is the string resource id, which is what clickMenuItem looks
		// up.
		shadowOf(setPin).clickMenuItem(R.string.finish);
		assertTrue(setPin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setPin).getResultCode());
		// The row label is only checked after pause and resume, which is when Setting shows the
		// newly stored state.
		settingCtl.pause().resume();
		assertEquals(setting.getString(R.string.already_set), text(setting, R.id.tvSoftPswCurSetting));

		// the next start of the app asks it
		Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
		// Advancing the main looper clock by 200 ms lets Loading's posted work run before it
		// starts CheckSoftPsw for a result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		IntentForResult ask = shadowOf(loading).getNextStartedActivityForResult();
		assertEquals(CheckSoftPsw.class.getName(), ask.intent.getComponent().getClassName());
		assertEquals(RequestCode.CHECK_PSW, ask.requestCode);
		CheckSoftPsw check = Robolectric.buildActivity(CheckSoftPsw.class, ask.intent).setup().get();
		assertEquals("生日", text(check, R.id.tvHintContent));
		// Same length as the stored ab12 but one character off: the error toast shows, the field
		// is emptied and the screen stays open.
		type(check, R.id.etPin, "ab13");
		assertToast(check, R.string.encrypt_err_password);
		assertEquals("", text(check, R.id.etPin));
		assertFalse(check.isFinishing());
		type(check, R.id.etPin, "ab12");
		assertTrue(check.isFinishing());
		// The result is handed back by hand, as Android would; only after it does Loading start
		// Main.
		shadowOf(loading).receiveResult(ask.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
		assertEquals(Main.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mismatchedOrEmptyPinIsRefused() {
		// Built without an intent, unlike the first test where Setting started it.
		SetPin setPin = Robolectric.buildActivity(SetPin.class).setup().get();
		shadowOf(setPin).clickMenuItem(R.string.finish);
		assertToast(setPin, R.string.please_input_password);
		type(setPin, R.id.etPin, "ab12");
		type(setPin, R.id.etConfirm, "ab21");
		shadowOf(setPin).clickMenuItem(R.string.finish);
		assertToast(setPin, R.string.encrypt_psw_intpu_not_same);
		// After a mismatch only the confirm field is emptied, so the next step types only the
		// confirmation.
		assertEquals("", text(setPin, R.id.etConfirm));
		type(setPin, R.id.etConfirm, "ab12");
		shadowOf(setPin).clickMenuItem(R.string.finish);
		assertToast(setPin, R.string.soft_psw_hint_blank_warning);
		// With ab1 against a confirmation of ab12, both a length error and a mismatch apply, and
		// the length toast is the one shown.
		type(setPin, R.id.etPin, "ab1");
		type(setPin, R.id.etHint, "x");
		shadowOf(setPin).clickMenuItem(R.string.finish);
		assertToast(setPin, R.string.catlog_localpsw_error_wronglength);
		// only letters and digits can be typed
		type(setPin, R.id.etPin, "ab1-");
		// The input filter drops the dash and keeps the three valid characters.
		assertEquals("ab1", text(setPin, R.id.etPin));
		assertFalse(setPin.isFinishing());
		// After all these refusals nothing is stored; null and empty both mean no PIN.
		assertTrue(MainPro.GetSoftPin() == null || MainPro.GetSoftPin().isEmpty());
	}

	@Test
	public void pinIsClearedByTypingTheCurrentOne() {
		// Stored directly with its hint, so SetPin opens in closing mode.
		assertEquals(0, MainPro.SetSoftPin("ab12", "生日"));
		SetPin setPin = Robolectric.buildActivity(SetPin.class).setup().get();
		assertEquals(setPin.getString(R.string.soft_psw_closing), text(setPin, R.id.tvState));
		type(setPin, R.id.etPin, "zz99");
		assertToast(setPin, R.string.encrypt_err_password);
		// A wrong PIN in closing mode leaves the stored PIN unchanged.
		assertEquals("ab12", MainPro.GetSoftPin());
		type(setPin, R.id.etPin, "ab12");
		assertTrue(setPin.isFinishing());
		// A cleared PIN reads back as the empty string, not null.
		assertEquals("", MainPro.GetSoftPin());
	}

	@Test
	public void pinIsAskedOnReturnToTheAppAndOnScreenOn() {
		assertEquals(0, MainPro.SetSoftPin("ab12", "生日"));
		ActivityController<Main> mainCtl = Robolectric.buildActivity(Main.class).setup();
		Main main = mainCtl.get();
		// Starts recorded during setup are dropped so the next check sees only what the return to
		// the front starts.
		shadowOf(main).clearNextStartedActivities();
		// the user leaves with Home and comes back
		mainCtl.pause().stop().restart().start().resume();
		assertEquals(CheckSoftPsw.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Idling delivers the broadcast to its receiver on the main looper before the check.
		shadowOf(Looper.getMainLooper()).idle();
		Intent ask = shadowOf(main).getNextStartedActivity();
		assertEquals(CheckSoftPsw.class.getName(), ask.getComponent().getClassName());
		// not once more while the PIN screen is in front
		Robolectric.buildActivity(CheckSoftPsw.class, ask).setup();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
