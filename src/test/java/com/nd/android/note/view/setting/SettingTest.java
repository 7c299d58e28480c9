/*
 * Robolectric tests of the Setting screen's rows. They cover the font size dialog and the size the
 * note editor then uses, image quality and two switches stored through MainPro, the version check
 * against the TestSupport server, and rows that open a web page, CatalogManager, About and the
 * version history. setUp gives each test a new device, a logged-in user and a built Setting
 * activity held in setting. clickRow clicks a row and returns the dialog it opened, and ok presses
 * that dialog's positive button and then idles the main looper so posted work runs before any
 * assertion.
 */
package com.nd.android.note.view.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nd.android.common.FileFun;
import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.view.edit.TxtEditNote;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private Setting setting;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("li", "pw1234"));
		setting = Robolectric.buildActivity(Setting.class).setup().get();
	}

	private AlertDialog clickRow(int id) {
		setting.findViewById(id).performClick();
		// The cast holds only for rows that open an AlertDialog, as each row passed here does.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog dlg) {
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs work posted by the button handler, such as refreshing the row's label,
		// before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) setting.findViewById(id)).getText().toString();
	}

	@Test
	public void fontSizeChosenInSettingIsTheOneTheEditorReads() {
		AlertDialog dlg = clickRow(R.id.llChangeFontSize);
		((SeekBar) dlg.findViewById(R.id.fontsize_bar)).setProgress(14);
		ok(dlg);
		assertEquals("24", text(R.id.tvFontSizeCurSetting));
		// a cancelled change is not kept
		dlg = clickRow(R.id.llChangeFontSize);
		// Reopening shows the stored size, not a default.
		assertEquals("24", ((TextView) dlg.findViewById(R.id.tvFontSize)).getText().toString());
		((SeekBar) dlg.findViewById(R.id.fontsize_bar)).setProgress(2);
		// Progress 2 is cancelled here; the editor below still reads 24, which proves the
		// cancelled value was not stored.
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// a new note, opened as the home screen's add button does
		Intent intent = new Intent(setting, TxtEditNote.class);
		// The note goes into the logged-in user's default notebook, as a new note from the home
		// screen would.
		intent.putExtra("CATALOG_ID", GlobalVar.getUserinfo().default_catalog_id);
		TxtEditNote editor = Robolectric.buildActivity(TxtEditNote.class, intent).setup().get();
		// The body uses the chosen 24 and the title 26, two more than the body at this setting.
		assertEquals(24f, ((TextView) editor.findViewById(R.id.editText)).getTextSize(), 0.01);
		assertEquals(26f, ((EditText) editor.findViewById(R.id.etTitle)).getTextSize(), 0.01);
	}

	@Test
	public void imageQualityAndSwitchesAreStored() {
		// Before any choice, the row shows the medium quality level that the dialog has checked.
		assertEquals("中", text(R.id.tvImageQualityCurSetting));
		AlertDialog dlg = clickRow(R.id.llImageQuality);
		assertTrue(((RadioButton) dlg.findViewById(R.id.setting_quality_mid)).isChecked());
		dlg.findViewById(R.id.setting_quality_high).performClick();
		ok(dlg);
		// Choosing the high radio button stores 2.
		assertEquals(2, MainPro.GetImageQuality());
		assertEquals("高", text(R.id.tvImageQualityCurSetting));

		// Defaults are merge off and auto sync on; each row click flips its switch in storage and
		// in its check box.
		assertFalse(MainPro.GetMergeSetting());
		assertTrue(MainPro.GetAutoSyncSetting());
		setting.findViewById(R.id.llMergeSetting).performClick();
		setting.findViewById(R.id.llAutoSyncSetting).performClick();
		assertTrue(MainPro.GetMergeSetting());
		assertFalse(MainPro.GetAutoSyncSetting());
		assertTrue(((CheckBox) setting.findViewById(R.id.tvMergeCurSetting)).isChecked());
		assertFalse(((CheckBox) setting.findViewById(R.id.cbAutoSyncSetting)).isChecked());
	}

	@Test
	public void versionCheckSaysUpToDateThenOffersTheNewerOne() throws Exception {
		// The finally block puts version 1.0 back on the server so later tests meet the same
		// state.
		try {
			// 1.0 is not newer than the installed version, so the check only shows the up-to-date
			// toast and starts nothing.
			TestSupport.server().publishVersion("1.0", "http://127.0.0.1/note-1.0.apk");
			setting.findViewById(R.id.llUpGrade).performClick();
			// Waits for the version check's progress to end before reading its outcome.
			TestSupport.waitProgress();
			assertEquals(setting.getString(R.string.newest_version), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(setting).getNextStartedActivity());

			TestSupport.server().publishVersion("1.1", "http://127.0.0.1/note-1.1.apk");
			setting.findViewById(R.id.llUpGrade).performClick();
			TestSupport.waitProgress();
			// A newer version is offered by opening its download URL with ACTION_VIEW.
			Intent browser = shadowOf(setting).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://127.0.0.1/note-1.1.apk", browser.getDataString());
		} finally {
			TestSupport.server().publishVersion("1.0", "http://127.0.0.1/note-1.0.apk");
		}
	}

	@Test
	public void versionPartsCompareAsNumbers() throws Exception {
		// Installed 1.9 against published 1.10: compared part by part as numbers 10 is greater
		// than 9, while as text "10" would sort before "9", so only a numeric comparison offers
		// the update.
		shadowOf(setting.getPackageManager()).getInternalMutablePackageInfo(setting.getPackageName()).versionName = "1.9";
		TestSupport.server().publishVersion("1.10", "http://127.0.0.1/note-1.10.apk");
		setting.findViewById(R.id.llUpGrade).performClick();
		TestSupport.waitProgress();
		assertEquals("http://127.0.0.1/note-1.10.apk", shadowOf(setting).getNextStartedActivity().getDataString());
	}

	@Test
	public void rowsOpenTheWebPageAndNotebookManagement() {
		assertEquals(View.GONE, setting.findViewById(R.id.llPassWordSetting).getVisibility()); // no screen behind it
		setting.findViewById(R.id.llMore).performClick();
		Intent browser = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The web page row opens the URL held in the url_91soft string resource.
		assertEquals(setting.getString(R.string.url_91soft), browser.getDataString());

		setting.findViewById(R.id.llCatalogManager).performClick();
		IntentForResult manager = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(CatalogManager.class.getName(), manager.intent.getComponent().getClassName());
		assertEquals(RequestCode.CATALOG_MANAGER, manager.requestCode);
		// RESULT_OK from CatalogManager comes back through onActivityResult.
		shadowOf(setting).receiveResult(manager.intent, Activity.RESULT_OK, null);
		// the home screen is told to reload, and the settings stay open
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertFalse(setting.isFinishing());
	}

	@Test
	public void aboutAndVersionHistoryShowTheirPages() throws Exception {
		setting.findViewById(R.id.llAbout).performClick();
		About about = Robolectric.buildActivity(About.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		// The WebView shadow records the last URL loaded, here a page from the app's assets.
		assertEquals("file:///android_asset/about.htm", shadowOf((WebView) about.findViewById(R.id.wvAbout)).getLastLoadedUrl());
		setting.findViewById(R.id.llVerHistory).performClick();
		VersionHistoryActivity history = Robolectric.buildActivity(VersionHistoryActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/version_history.html",
				shadowOf((WebView) history.findViewById(R.id.wvVerHistory)).getLastLoadedUrl());
		for (String page : new String[] { "about.htm", "version_history.html" }) {
			// Each asset is read whole and decoded as UTF-8 before the text checks.
			String html = new String(FileFun.InputStreamToByte(setting.getAssets().open(page)), "UTF-8");
			assertTrue(page, html.contains("便签") && html.contains("1.0"));
		}
	}
}
