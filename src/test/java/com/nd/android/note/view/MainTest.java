/*
 * Exercises the Main activity under Robolectric: its notebook list, the sync dialog, background
 * sync, the sliding menu, switching user, the search bar and the update notification.
 * onOtherDevice puts an account's notebook and note on the server and then resets the device.
 * openMain logs in locally and builds Main, after which position, row, count and click read and
 * drive the lvCatalog list. Work done on other threads is awaited with waitFor, which alternates
 * sleeps with draining the main looper so that posted UI updates land. The fields controller, main
 * and list are only set once openMain has run.
 */
package com.nd.android.note.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.common.backtask.BackTaskCommon;
import com.nd.android.note.common.backtask.UploadNoteController;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.service.BackSyncService;
import com.nd.android.note.view.edit.TxtEditNote;
import com.nd.rj.common.login.view.NdLogin;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Set by openMain and kept so a test can pause, stop and restart the same Main around another
	 * activity.
	 */
	private ActivityController<Main> controller;
	private Main main;
	private ListView list;

	@Before
	public void newDevice() throws Exception {
		TestSupport.newDevice();
	}

	/** The user works on another device: makes a notebook (when named) with a note, and uploads both. */
	private static void onOtherDevice(String user, String catalog, String title) throws Exception {
		// Each step asserts a return code of 0, so a failing login, add or upload stops the test
		// at the step that caused it.
		assertEquals(0, TestSupport.login(user, "secret1"));
		String catalogId = null;
		if (catalog != null) {
			CatalogInfo c = new CatalogInfo();
			c.catalog_name = catalog;
			// Colour 3 and icon 2 are what the first test reads back as catalog_bg3 and
			// catalog_ico_work, so these values and those assertions must change together.
			c.catalog_color = 3;
			c.catalog_icon = 2;
			c.can_sync = true;
			assertEquals(0, MainPro.AddCatalogInfo(c));
			catalogId = c.catalog_id;
		}
		TestSupport.addTextNote(catalogId, title, "");
		assertEquals(0, MainPro.UpLoadCatalogs(null, null, new StringBuilder()));
		assertEquals(0, MainPro.UpLoadNotes(null, null, new StringBuilder()));
		// The device is reset after the upload, so whatever openMain then shows for this account
		// had to come from the server.
		TestSupport.newDevice();
	}

	/** Logs the user in on this device and opens Main as Loading does. */
	private void openMain(String user) throws Exception {
		assertEquals(0, TestSupport.login(user, "secret1"));
		// setup() runs create, start and resume on an explicit Intent for Main, the same target
		// Loading opens.
		controller = Robolectric.buildActivity(Main.class, new Intent(RuntimeEnvironment.getApplication(), Main.class)).setup();
		main = controller.get();
		// The looper is drained before lvCatalog is read, so messages Main posted during setup
		// have run.
		idle();
		list = (ListView) main.findViewById(R.id.lvCatalog);
	}

	private static void idle() {
		// idle() runs only the tasks already due on the main looper and does not move its clock;
		// the sliding-menu test uses idleFor when time must pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Tries up to 200 times with 50 ms sleeps, about 10 seconds, draining the looper after
		// each sleep. The final assert calls done once more, so a condition first met on the last
		// pass still passes.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.call());
	}

	/**
	 * Returns the first adapter position whose CatalogInfo has the given name, or -1 when none
	 * does; every item is cast to CatalogInfo.
	 */
	private int position(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((CatalogInfo) list.getAdapter().getItem(i)).catalog_name))
				return i;
		return -1;
	}

	/** The row of the named notebook as the list shows it. */
	private View row(String name) {
		int p = position(name);
		// The adapter builds a fresh row with no convertView, so the row reflects the current data
		// even if the list has not laid it out.
		return p < 0 ? null : list.getAdapter().getView(p, null, list);
	}

	private String count(String name) {
		// Needs the notebook to be listed, since row returns null otherwise.
		return ((TextView) row(name).findViewById(R.id.tvCount)).getText().toString();
	}

	private void click(String name) {
		int p = position(name);
		// A freshly built row view and id 0 are passed to performItemClick, and idle then lets the
		// click's effects run.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, 0);
		idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the sync dialog from btnSync, clicks the option with the given id and checks that the
	 * sync dialog closed. It then returns whatever dialog is now the latest, which the callers
	 * treat as the progress dialog.
	 */
	private Dialog syncDialogChoice(int id) {
		main.findViewById(R.id.btnSync).performClick();
		Dialog sync = ShadowDialog.getLatestDialog();
		sync.findViewById(id).performClick();
		assertFalse(sync.isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Turns a dialog into a waitFor condition that holds once the dialog is no longer showing.
	 */
	private static Callable<Boolean> closed(final Dialog dialog) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		};
	}

	@Test
	public void showsTheNotebooksThatCameDownFromTheServerAndOpensOne() throws Exception {
		onOtherDevice("wang", "旅行", "机票");
		openMain("wang");
		View row = row("旅行");
		// The notebook came down but its note has not been downloaded yet, so its count is still
		// 0.
		assertEquals("0", count("旅行"));
		assertEquals(R.drawable.catalog_ico_work, shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.catalog_bg3, shadowOf(row.findViewById(R.id.currentInfo).getBackground()).getCreatedFromResId());

		click("旅行");
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NoteList.class.getName(), next.getComponent().getClassName());
		// The chosen notebook reaches NoteList as the serializable CATALOG_INFO extra.
		assertEquals("旅行", ((CatalogInfo) next.getSerializableExtra("CATALOG_INFO")).catalog_name);
	}

	@Test
	public void noteMadeOnAnotherDeviceShowsAfterDownloadNotes() throws Exception {
		onOtherDevice("zhao", null, "买牛奶");
		openMain("zhao");
		// With no notebook named in onOtherDevice, the note went to the default notebook, whose
		// name is read from the database instead of assumed.
		String name = MainPro.GetCatalogInfo(GlobalVar.getUserinfo().default_catalog_id).catalog_name;
		assertEquals("0", count(name));

		// llDownLoadNotes runs the download behind a progress dialog; once that closes, the
		// default notebook's count goes from 0 to 1.
		Dialog progress = syncDialogChoice(R.id.llDownLoadNotes);
		assertTrue(progress.isShowing());
		waitFor(closed(progress));
		assertEquals("1", count(name));
	}

	@Test
	public void encryptedNotebookRefusesAWrongPassword() throws Exception {
		openMain("sun");
		// The password and the encryption flag are set directly through MainPro, and setData is
		// called afterwards so Main reads the changed notebook before the click.
		MainPro.SetCatalogPassWord("1234");
		MainPro.SetCatalogEncrypt(((CatalogInfo) list.getAdapter().getItem(position("工作"))).catalog_id, true);
		main.setData();

		click("工作");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		EditText pin = (EditText) dlg.findViewById(R.id.etPin);
		pin.setText("9999");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// A wrong PIN shows the wrongpin toast, starts no activity and empties the field, and the
		// same dialog then accepts the right PIN.
		assertEquals(main.getString(R.string.catlog_localpsw_error_wrongpin), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("", pin.getText().toString());

		pin.setText("1234");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(NoteList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Long-presses the row shown at the list position and picks the context menu's item. */
	private String pickContextMenu(int position) {
		// getChildAt counts only laid-out children, so the adapter position is offset by the first
		// visible position. The long press shows an AlertDialog menu, and its item 0 is both read
		// and clicked.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String item = menu.getListView().getAdapter().getItem(0).toString();
		shadowOf(menu).clickOnItem(0);
		idle();
		return item;
	}

	@Test
	public void contextMenuPutsANotebookOnTopAndOffTop() throws Exception {
		openMain("zhou");
		String second = ((CatalogInfo) list.getAdapter().getItem(1)).catalog_name;
		String first = ((CatalogInfo) list.getAdapter().getItem(0)).catalog_name;
		// Pinning the second notebook moves it to position 0, and its menu then offers cancel_top;
		// cancelling puts the first notebook back at position 0.
		assertEquals(main.getString(R.string.set_top), pickContextMenu(1));
		assertEquals(0, position(second));
		assertEquals(main.getString(R.string.cancel_top), pickContextMenu(0));
		assertEquals(0, position(first));
	}

	@Test
	public void backgroundSyncBringsNewNotesAndRefreshesAfterAQueuedUpload() throws Exception {
		onOtherDevice("wu", null, "开会");
		openMain("wu");
		String name = MainPro.GetCatalogInfo(GlobalVar.getUserinfo().default_catalog_id).catalog_name;
		// the sliding menu started the service
		Intent service;
		// The loop has no body: its condition takes each started service in turn until
		// BackSyncService's intent or null.
		while ((service = shadowOf(main).getNextStartedService()) != null
				&& !BackSyncService.class.getName().equals(service.getComponent().getClassName()))
			;
		assertNotNull(service);
		// The service is built from the captured intent because Robolectric does not run it; the
		// wait then ends when the synced note reaches the default notebook's count.
		Robolectric.buildService(BackSyncService.class, service).create().startCommand(0, 1);
		final String catalog = name;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(count(catalog));
			}
		});

		// the editor saves a note and queues its upload
		NoteInfo note = TestSupport.addTextNote(null, "写报告", "");
		// After setData, the locally added note shows in tvSyncCount as 1. Queuing its id with
		// UploadNoteController must bring the count back to 0 once the upload finishes and Main
		// refreshes.
		main.setData();
		assertEquals("1", text(R.id.tvSyncCount));
		UploadNoteController.getInstance().addTask(note.note_id);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "0".equals(text(R.id.tvSyncCount));
			}
		});
	}

	@Test
	public void syncFailuresAreShown() throws Exception {
		openMain("zheng");
		// The note.server property is saved here and restored in finally, so later tests use the
		// original server even if an assertion here fails.
		String server = System.getProperty("note.server");
		// Port 1 on the loopback address has no server, so the download fails and
		// please_enable_network is shown.
		System.setProperty("note.server", "http://127.0.0.1:1");
		try {
			Dialog progress = syncDialogChoice(R.id.llDownLoad);
			waitFor(closed(progress));
			assertEquals(main.getString(R.string.please_enable_network), ShadowToast.getTextOfLatestToast());

			// the background login fails
			ShadowToast.reset();
			// The toast was reset just before, so the wait below can only end on a toast from the
			// background login. It also requires isBackRunning to be false, so the task has
			// finished.
			Robolectric.buildService(BackSyncService.class).create().startCommand(0, 1);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getTextOfLatestToast() != null && !BackTaskCommon.isBackRunning();
				}
			});
			assertEquals(main.getString(R.string.nd_socket_error), ShadowToast.getTextOfLatestToast());
		} finally {
			System.setProperty("note.server", server);
		}
	}

	@Test
	public void updateCheckNotifiesANewerVersion() throws Exception {
		// Publishing a higher version makes Main post an update notification; finally puts 1.0
		// back so other tests do not see it.
		TestSupport.server().publishVersion("9.9", "http://127.0.0.1/note.apk");
		try {
			openMain("feng");
			final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Waits until exactly one notification has been posted, without any action
					// after openMain.
					return shadowOf(nm).size() == 1;
				}
			});
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("检测到新版本", n.tickerText.toString());
			Intent web = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals("http://127.0.0.1/note.apk", web.getDataString());
			// The notification's content intent carries the download address as its data and must
			// be an immutable PendingIntent.
			assertTrue(shadowOf(n.contentIntent).isImmutable());
		} finally {
			TestSupport.server().publishVersion("1.0", "http://127.0.0.1/note.apk");
		}
	}

	@Test
	public void slidingMenuShowsTheUserAndOpensTheEditorShortcuts() throws Exception {
		openMain("chen");
		final ImageView avatar = (ImageView) main.findViewById(R.id.ivAvater);
		assertFalse(main.findViewById(R.id.tvWrite).isShown());
		main.findViewById(R.id.btnNaviSwitch).performClick();
		// idleFor moves the looper clock on by a second, so the menu's opening animation finishes
		// before visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(main.findViewById(R.id.tvWrite).isShown());
		assertEquals("chen", text(R.id.tvLogin));
		// the avatar came from the account server
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The avatar starts as ico_navi_user, and the wait ends once the drawable comes
				// from anything else.
				return shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.ico_navi_user;
			}
		});

		int[] shortcuts = { R.id.tvWrite, R.id.tvDraw, R.id.tvCamera, R.id.tvRecord };
		// requests pairs with shortcuts by index. Every shortcut opens TxtEditNote on the default
		// notebook, and only the REQUEST extra tells them apart.
		int[] requests = { 0, RequestCode.ADD_DRAW, RequestCode.ADD_CAMERA, RequestCode.ADD_RECORD };
		for (int i = 0; i < shortcuts.length; i++) {
			main.findViewById(shortcuts[i]).performClick();
			Intent edit = shadowOf(main).getNextStartedActivity();
			assertEquals(TxtEditNote.class.getName(), edit.getComponent().getClassName());
			assertEquals(GlobalVar.getUserinfo().default_catalog_id, edit.getStringExtra("CATALOG_ID"));
			assertEquals(requests[i], edit.getIntExtra("REQUEST", 0));
		}
		main.findViewById(R.id.tvRecent).performClick();
		Intent recent = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchList.class.getName(), recent.getComponent().getClassName());
		// Recent notes open SearchList without a KEY_WORD, unlike the search bar in the last test.
		assertNull(recent.getStringExtra("KEY_WORD"));

		main.findViewById(R.id.tvIndex).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(main.findViewById(R.id.tvWrite).isShown());
	}

	@Test
	public void switchingUserFromTheMenuShowsTheOtherUsersNotebooks() throws Exception {
		onOtherDevice("lin", "旅行", "机票");
		openMain("he");
		assertEquals(-1, position("旅行"));
		main.findViewById(R.id.llLogin).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Main is paused and stopped while NdLogin runs and is restarted afterwards, so the user
		// switch is picked up by the existing Main's restart path.
		controller.pause().stop();
		Activity login = Robolectric.buildActivity(NdLogin.class, intent).setup().get();
		((EditText) login.findViewById(R.id.etAccount)).setText("lin");
		((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
		login.findViewById(R.id.login).performClick();
		final Activity screen = login;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		controller.restart().start().resume();
		idle();
		assertEquals("lin", text(R.id.tvLogin));
		// Before the switch the notebook was absent because it belongs to the other account; after
		// the switch it is listed.
		assertTrue(position("旅行") >= 0);
	}

	@Test
	public void searchBarOpensSearchListWithTheKeyword() throws Exception {
		openMain("yang");
		EditText search = (EditText) main.findViewById(R.id.etSearch);
		assertEquals(View.GONE, search.getVisibility());
		main.findViewById(R.id.btnToSearch).performClick();
		assertEquals(View.VISIBLE, search.getVisibility());
		// The field drops the % as it is typed and shows input_abnormal_search_key, and the
		// cleaned text is what goes out as KEY_WORD.
		search.setText("牛%奶");
		assertEquals("牛奶", search.getText().toString());
		assertEquals(main.getString(R.string.input_abnormal_search_key), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.btnSearch).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchList.class.getName(), intent.getComponent().getClassName());
		assertEquals("牛奶", intent.getStringExtra("KEY_WORD"));
	}
}
