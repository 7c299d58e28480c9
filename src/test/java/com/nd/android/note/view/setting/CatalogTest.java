/*
 * Drives the notebook screens from Main under Robolectric, each test on a new device with a
 * logged-in user and a fresh Main. Robolectric only records activities started for a result, so
 * follow builds the next one from its recorded intent after checking class and request code, and
 * back hands a finished activity's result to its starter and idles the main looper so it reloads.
 * row, click and shownOnMain read and tap list adapters by notebook name; pick picks a colour or
 * icon through its selector; drag replays a touch drag while stepping the clock through the list's
 * animation. The tests cover creation with upload, sub-notebooks, refused names, ordering,
 * deletion and the notebook password.
 */
package com.nd.android.note.view.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.ImageInfo;
import com.nd.android.note.view.Main;
import com.nd.android.note.view.NoteList;
import com.nd.android.note.view.customwidget.DragListView;

/** Notebooks: managed, created, edited, ordered and locked as the user does it from Main. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
	/**
	 * The starter of every flow, built once per test in setUp.
	 */
	private Main main;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("wang", "secret1"));
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Starts, as Android would, what {@code from} started for a result. */
	private static <T extends Activity> T follow(Activity from, Class<T> cls, int request) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		// Fails when nothing was started, or the wrong screen or request code was used.
		assertEquals(request, next.requestCode);
		return Robolectric.buildActivity(cls, next.intent).setup().get();
	}

	/** Hands the result of the finished activity back to the one that started it. */
	private static void back(Activity done, Activity to) {
		assertTrue(done.isFinishing());
		// receiveResult finds the request code from the intent the finished activity was started
		// with.
		shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		// Idling runs what the starter posted on receiving the result, such as reloading its list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int row(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (((CatalogInfo) list.getItemAtPosition(i)).catalog_name.equals(name))
				return i;
		// -1 when no row has that name, which the tests use to assert that a notebook is gone.
		return -1;
	}

	private static void click(AdapterView<?> list, int position) {
		// The row's view is built through the adapter, so a click works even before the list has
		// laid out its children; the position doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private ListView mainList() {
		return (ListView) main.findViewById(R.id.lvCatalog);
	}

	private List<String> shownOnMain() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < mainList().getCount(); i++)
			names.add(((CatalogInfo) mainList().getItemAtPosition(i)).catalog_name);
		return names;
	}

	private CatalogManager openManager() {
		main.findViewById(R.id.btnFolderSetting).performClick();
		return follow(main, CatalogManager.class, RequestCode.CATALOG_MANAGER);
	}

	/** The user leaves the manager with back; Main reloads. */
	private void leave(CatalogManager mgr) {
		// Back finishes the manager, and its result then makes Main reload its notebooks.
		mgr.onBackPressed();
		back(mgr, main);
	}

	/** Picks the position-th colour or icon in CatalogEdit; returns what was picked. */
	private static ImageInfo pick(CatalogEdit edit, int rowId, Class<? extends Activity> cls, int request, int listId, int position) {
		edit.findViewById(rowId).performClick();
		Activity select = follow(edit, cls, request);
		AdapterView<?> list = (AdapterView<?>) select.findViewById(listId);
		click(list, position);
		back(select, edit);
		// The item is read after the return so callers can compare its res_name and code with what
		// was saved.
		return (ImageInfo) list.getItemAtPosition(position);
	}

	private static void save(Activity edit) {
		// The finish menu item saves and finishes only on valid input, as the refused-name test
		// shows.
		shadowOf(edit).clickMenuItem(R.string.finish);
	}

	@Test
	public void notebookCreatedInCatalogEditShowsOnMainAndSyncsUp() throws Exception {
		CatalogManager mgr = openManager();
		shadowOf(mgr).clickMenuItem(R.string.add_catalog);
		CatalogEdit edit = follow(mgr, CatalogEdit.class, RequestCode.CATALOG_EDIT);
		((EditText) edit.findViewById(R.id.etName)).setText("旅行");
		// Picks the third colour and the second icon.
		ImageInfo colour = pick(edit, R.id.tvColor, SelectCatalogColor.class, RequestCode.SELECT_CATALOG_COLOR, R.id.lvCatalogColor, 2);
		ImageInfo icon = pick(edit, R.id.tvIcon, SelectCatalogIcon.class, RequestCode.SELECT_CATALOG_ICON, R.id.gvCatalogIcon, 1);
		save(edit);
		back(edit, mgr);
		assertTrue(row((AdapterView<?>) mgr.findViewById(R.id.lvCatalog), "旅行") >= 0);
		leave(mgr);

		CatalogInfo made = (CatalogInfo) mainList().getItemAtPosition(row(mainList(), "旅行"));
		// Locally the notebook keeps the resource names of its picks.
		assertEquals(colour.res_name, made.catalog_color_file);
		assertEquals(icon.res_name, made.catalog_icon_file);

		// the user syncs from Main: "download notebooks" uploads the edited ones first
		PausedExecutorService background = new PausedExecutorService();
		// AsyncTasks wait on a paused executor, so the sync runs only when runAll is called, and
		// idling afterwards delivers their results on the main thread.
		ShadowPausedAsyncTask.overrideExecutor(background);
		main.findViewById(R.id.btnSync).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.llDownLoad).performClick();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<CatalogInfo> onServer = new ArrayList<CatalogInfo>();
		// The server listing must return 0; the server side keeps the picks' codes instead of
		// resource names.
		assertEquals(0, appHttpServer.getInstance().GetAllCatalogs(onServer, 0, new StringBuilder()));
		CatalogInfo up = null;
		for (CatalogInfo c : onServer)
			if (c.catalog_name.equals("旅行"))
				up = c;
		assertEquals(made.catalog_id, up.catalog_id);
		assertEquals(colour.code, up.catalog_color);
		assertEquals(icon.code, up.catalog_icon);
	}

	@Test
	public void subNotebookIsMadeAndEditedFromNoteList() {
		click(mainList(), row(mainList(), "工作"));
		NoteList notes = follow(main, NoteList.class, RequestCode.NOTE_LIST);
		shadowOf(notes).clickMenuItem(R.string.add_sub_cat);
		// A sub-notebook is edited with SUB_CATALOG_EDIT, while the notebook's own settings below
		// use CATALOG_EDIT.
		CatalogEdit edit = follow(notes, CatalogEdit.class, RequestCode.SUB_CATALOG_EDIT);
		((EditText) edit.findViewById(R.id.etName)).setText("出差");
		save(edit);
		back(edit, notes);
		AdapterView<?> shown = (AdapterView<?>) notes.findViewById(R.id.lvNote);
		assertTrue(row(shown, "出差") >= 0);

		// the notebook's own settings: renamed, sync off
		shadowOf(notes).clickMenuItem(R.string.setting);
		edit = follow(notes, CatalogEdit.class, RequestCode.CATALOG_EDIT);
		EditText name = (EditText) edit.findViewById(R.id.etName);
		assertEquals("工作", name.getText().toString());
		name.setText("工作笔记");
		// Clearing cbSync turns syncing off for the parent notebook.
		edit.findViewById(R.id.cbSync).performClick();
		save(edit);
		back(edit, notes);
		assertEquals("工作笔记", ((TextView) notes.findViewById(R.id.tvTitle)).getText().toString());
		CatalogInfo work = (CatalogInfo) shown.getItemAtPosition(row(shown, "出差"));
		// catalog_belong_to of the sub-notebook names its parent, whose sync flag and new name are
		// read back from storage.
		assertFalse(MainPro.GetCatalogSync(work.catalog_belong_to));
		assertEquals("工作笔记", MainPro.GetCatalogInfo(work.catalog_belong_to).catalog_name);
	}

	@Test
	public void emptyOrTakenNameIsRefused() {
		CatalogManager mgr = openManager();
		shadowOf(mgr).clickMenuItem(R.string.add_catalog);
		CatalogEdit edit = follow(mgr, CatalogEdit.class, RequestCode.CATALOG_EDIT);
		((EditText) edit.findViewById(R.id.etName)).setText("  ");
		save(edit);
		assertFalse(edit.isFinishing());
		assertEquals(edit.getString(R.string.please_input_catalog_name), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.etName)).setText("工作");
		save(edit);
		assertFalse(edit.isFinishing());
		assertEquals(edit.getString(R.string.catalog_is_exists), ShadowToast.getTextOfLatestToast());
	}

	/** The user drags the row at from by its handle onto the row at to. */
	private static void drag(Activity activity, DragListView list, int from, int to) {
		// Idling first lets the list lay out, since from and to index its visible children, which
		// match adapter positions only while the list shows its top.
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2], target = new int[2];
		list.getChildAt(from).findViewById(R.id.tvOrder).getLocationInWindow(at);
		list.getChildAt(to).findViewById(R.id.tvOrder).getLocationInWindow(target);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Eleven events 50 ms apart: DOWN, nine MOVEs, then UP; y moves by (target-at)*i/9, so
			// with handles at y 300 and 100 the ninth MOVE lands on 105.
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, at[0] + 5, at[1] + 5 + (target[1] - at[1]) * i / 9, 0));
			// the list animates by posting itself frame by frame: let time pass as it runs
			for (int k = 0; k < 30 && !shadowOf(Looper.getMainLooper()).isIdle(); k++) {
				// Each event gets at most 30 frames of 16 ms before the next one is sent.
				ShadowSystemClock.advanceBy(Duration.ofMillis(16));
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	@Test
	public void orderSavedInCatalogOrderIsWhatMainShows() {
		CatalogManager mgr = openManager();
		shadowOf(mgr).clickMenuItem(R.string.catalog_order);
		CatalogOrder order = follow(mgr, CatalogOrder.class, 1007);
		DragListView list = (DragListView) order.findViewById(R.id.lvList);
		drag(order, list, row(list, "灵感"), 1);
		List<String> ordered = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			ordered.add(((CatalogInfo) list.getItemAtPosition(i)).catalog_name);
		// After the drag the dragged notebook must sit second in the list.
		assertEquals(1, ordered.indexOf("灵感"));
		// back with the new order unsaved asks first
		order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back with an unsaved order keeps the screen open and shows a dialog instead.
		assertFalse(order.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Saving delivers the order to the manager, and leaving it reloads Main.
		save(order);
		back(order, mgr);
		leave(mgr);
		// Main shows the PC inbox above them
		assertEquals(ordered, shownOnMain().subList(1, shownOnMain().size()));
	}

	@Test
	public void deletedNotebookLeavesTheList() {
		CatalogManager mgr = openManager();
		ListView list = (ListView) mgr.findViewById(R.id.lvCatalog);
		// The default notebook's delete button is hidden, so it cannot be removed.
		assertEquals(android.view.View.INVISIBLE,
				list.getAdapter().getView(row(list, "默认文件夹"), null, list).findViewById(R.id.btnDel).getVisibility());
		list.getAdapter().getView(row(list, "工作"), null, list).findViewById(R.id.btnDel).performClick();
		// Deletion happens only after the confirm dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, row(list, "工作"));
		leave(mgr);
		assertFalse(shownOnMain().contains("工作"));
	}

	private void setPassword(String old, String pin, String confirm) {
		// SetCatalogPsw is built directly from an explicit intent rather than followed from
		// another screen.
		SetCatalogPsw psw = Robolectric.buildActivity(SetCatalogPsw.class, new android.content.Intent(main, SetCatalogPsw.class)).setup().get();
		((EditText) psw.findViewById(R.id.etCurPin)).setText(old);
		((EditText) psw.findViewById(R.id.etPin)).setText(pin);
		((EditText) psw.findViewById(R.id.etConfirm)).setText(confirm);
		// Save is pressed only when the screen is still open after setup.
		if (!psw.isFinishing())
			save(psw);
	}

	/** Opens the notebook on Main; returns the password dialog, or null when NoteList opened at once. */
	private AlertDialog open(String name) {
		click(mainList(), row(mainList(), name));
		// peek does not consume the recorded start, so a following follow call can still take
		// NoteList.
		if (shadowOf(main).peekNextStartedActivityForResult() != null)
			return null;
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void notebookPasswordSetInSetCatalogPswIsAskedWhenTheNotebookIsOpened() {
		// A password must exist before a notebook can be locked with it.
		setPassword("", "ab12", "ab12");
		CatalogManager mgr = openManager();
		ListView list = (ListView) mgr.findViewById(R.id.lvCatalog);
		list.getAdapter().getView(row(list, "工作"), null, list).findViewById(R.id.btnEdit).performClick();
		CatalogEdit edit = follow(mgr, CatalogEdit.class, RequestCode.CATALOG_EDIT);
		edit.findViewById(R.id.cbEncrypt).performClick();
		save(edit);
		back(edit, mgr);
		leave(mgr);

		AlertDialog ask = open("工作");
		assertNotNull(ask);
		((EditText) ask.findViewById(R.id.etPin)).setText("ab12");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With the right pin Main starts NoteList, carrying the notebook in CATALOG_INFO.
		NoteList opened = follow(main, NoteList.class, RequestCode.NOTE_LIST);
		assertEquals("工作", ((CatalogInfo) opened.getIntent().getSerializableExtra("CATALOG_INFO")).catalog_name);
		// other notebooks open without a password
		assertNull(open("灵感"));
	}

	@Test
	public void passwordIsChangedOrClearedOnlyWithTheOldOne() {
		setPassword("", "ab12", "ab12");
		// A wrong old password leaves the first one in place.
		setPassword("xx11", "cd34", "cd34");
		assertEquals("ab12", MainPro.GetCatalogPassWord());
		// A confirmation that differs is refused too.
		setPassword("ab12", "cd34", "cd35");
		assertEquals("ab12", MainPro.GetCatalogPassWord());
		setPassword("ab12", "cd34", "cd34");
		assertEquals("cd34", MainPro.GetCatalogPassWord());
		// Empty new values with the right old password clear the password.
		setPassword("cd34", "", "");
		assertEquals("", MainPro.GetCatalogPassWord());
	}
}
