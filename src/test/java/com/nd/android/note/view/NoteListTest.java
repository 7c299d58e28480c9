/*
 * Tests the NoteList activity for the user logged in before each test. It covers adding a note
 * through the editor, deleting the notes selected in action mode, sorting and pinning, opening a
 * sub-notebook and going back, paging with the more footer, and sync between two devices. rows
 * flattens the lvNote adapter into prefixed strings, so each test compares the list's order and
 * contents as plain text. Activities the list starts are built by hand, and their results are
 * handed back with receiveResult.
 */
package com.nd.android.note.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.view.edit.NoteEditor;
import com.nd.android.note.view.edit.TxtEditNote;

@RunWith(RobolectricTestRunner.class)
public class NoteListTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("li", "secret1"));
	}

	/** What the list shows: N:title for notes, C:name for notebooks, H:text for headers. */
	private static ArrayList<String> rows(NoteList list) {
		ListView lv = (ListView) list.findViewById(R.id.lvNote);
		ArrayList<String> rows = new ArrayList<String>();
		// The adapter may still be null before the list loads; rows is then empty.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			// Anything that is neither a note nor a notebook is listed by its toString as a
			// header.
			if (o != null) // the "more" footer
				rows.add(o instanceof NoteInfo ? "N:" + ((NoteInfo) o).note_title
						: o instanceof CatalogInfo ? "C:" + ((CatalogInfo) o).catalog_name : "H:" + o);
		}
		return rows;
	}

	@Test
	public void noteWrittenInEditorIsListed() throws Exception {
		NoteList list = TestSupport.notebook();
		shadowOf(list).clickMenuItem(R.string.add_note);
		ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		// The editor is built from the exact intent NoteList sent, so it starts in the mode the
		// list asked for.
		final TxtEditNote editor = Robolectric.buildActivity(TxtEditNote.class, add.intent).setup().get();
		((EditText) editor.findViewById(R.id.etTitle)).setText("买菜");
		((NoteEditor) editor.findViewById(R.id.etContent)).setText("土豆 白菜");
		editor.findViewById(R.id.btnFinish).performClick();
		assertTrue(TestSupport.idleUntil(() -> editor.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The result is fed back against the same request intent; only then does NoteList list the
		// new note.
		shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertTrue(rows(list).contains("N:买菜"));
		// under the title, the start of the note's text as the editor shows it, not the stored file
		ListView lv = (ListView) list.findViewById(R.id.lvNote);
		TextView preview = (TextView) lv.getAdapter().getView(rows(list).indexOf("N:买菜"), null, lv).findViewById(R.id.tvContent);
		// The preview is filled in later, so the test waits for non-empty text before comparing it
		// with the typed content.
		assertTrue(TestSupport.idleUntil(() -> preview.getText().length() > 0));
		assertEquals("土豆 白菜", preview.getText().toString());
	}

	@Test
	public void notesSelectedInActionModeAreDeleted() throws Exception {
		TestSupport.addTextNote(null, "一", "");
		TestSupport.addTextNote(null, "二", "");
		TestSupport.addTextNote(null, "三", "");
		NoteList list = TestSupport.notebook();
		shadowOf(list).clickMenuItem(R.string.edit);
		ListView lv = (ListView) list.findViewById(R.id.lvNote);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof NoteInfo && !"二".equals(((NoteInfo) o).note_title))
				lv.getAdapter().getView(i, null, lv).findViewById(R.id.cbSelected).performClick();
		}
		// mActionMode is read by reflection because the ActionBarSherlock mode's menu is the one
		// that must fire del.
		ActionMode mode = ReflectionHelpers.getField(list, "mActionMode");
		mode.getMenu().performIdentifierAction(R.string.del, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> true);
		// Item 0 is a header, so subList(1, …) leaves just the notes. Only the unselected note
		// remains, and the database count for the default notebook drops to 1.
		assertEquals("[N:二]", rows(list).subList(1, rows(list).size()).toString());
		assertEquals(1, MainPro.GetNoteListCount(GlobalVar.getUserinfo().default_catalog_id));
	}

	@Test
	public void sortPopupAndTopNoteOrderTheList() {
		TestSupport.addTextNote(null, "乙", "");
		TestSupport.addTextNote(null, "甲", "");
		NoteList list = TestSupport.notebook();
		list.getActionBar().getCustomView().findViewById(R.id.tvTitle).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.sort_name_layout).performClick();
		// After the name sort, 甲 sits at position 1 and 乙 at 2, below the header at 0.
		assertEquals(Arrays.asList("N:甲", "N:乙"), rows(list).subList(1, 3)); // titles, descending
		// Position 2 is 乙 after the sort. Both handlers are called directly, the second with a
		// RoboMenuItem whose id is 0.
		list.onItemLongClick(null, null, 2, 0);
		list.onContextItemSelected(new RoboMenuItem(0)); // "置顶"
		// The pinned note moves under a top_area header at the head of the list, and 甲 is at index
		// 3, below a month header again.
		assertEquals(Arrays.asList("H:" + list.getString(R.string.top_area), "N:乙"), rows(list).subList(0, 2));
		assertEquals("N:甲", rows(list).get(3)); // under its month again
	}

	@Test
	public void subNotebookOpensAndBackReturns() {
		CatalogInfo sub = new CatalogInfo();
		sub.catalog_name = "旅行";
		assertEquals(0, MainPro.AddCatalogInfo(sub, MainPro.GetCatalogInfo(GlobalVar.getUserinfo().default_catalog_id)));
		TestSupport.addTextNote(null, "日记", "");
		NoteList list = TestSupport.notebook();
		assertEquals("C:旅行", rows(list).get(0));
		((ListView) list.findViewById(R.id.lvNote)).performItemClick(null, 0, 0);
		// Clicking position 0 opens the sub-notebook in place, and since it holds no notes the
		// list is empty.
		assertTrue(rows(list).isEmpty());
		// Back from a sub-notebook returns to the parent and leaves the activity running, so the
		// parent's note is listed again.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(list.isFinishing());
		assertTrue(rows(list).contains("N:日记"));
	}

	@Test
	public void moreShowsTheNextHundredNotes() {
		for (int i = 0; i < 105; i++)
			TestSupport.addTextNote(null, "n" + i, "");
		NoteList list = TestSupport.notebook();
		// With 105 notes, the first page shows one month header and 100 notes. moreNote adds the
		// other 5, and the footer is removed once nothing is left to load.
		assertEquals(101, rows(list).size()); // a month header and 100 notes
		list.moreNote.performClick();
		assertEquals(106, rows(list).size());
		assertEquals(0, ((ListView) list.findViewById(R.id.lvNote)).getFooterViewsCount());
	}

	@Test
	public void notebookSyncCarriesNotesToAnotherPhone() throws Exception {
		TestSupport.newDevice(); // a user of its own: the server keeps what is uploaded
		assertEquals(0, TestSupport.login("lisync", "secret1"));
		TestSupport.addTextNote(null, "会议", "十点");
		NoteList list = TestSupport.notebook();
		shadowOf(list).clickMenuItem(R.string.sync);
		// llUpLoad sends this phone's notes, and the wait ends when the latest dialog stops
		// showing.
		ShadowDialog.getLatestDialog().findViewById(R.id.llUpLoad).performClick();
		assertTrue(TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));

		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("lisync", "secret1"));
		NoteList other = TestSupport.notebook();
		// On the second device the note is absent until llDownLoad brings it down.
		assertFalse(rows(other).contains("N:会议"));
		shadowOf(other).clickMenuItem(R.string.sync);
		ShadowDialog.getLatestDialog().findViewById(R.id.llDownLoad).performClick();
		assertTrue(TestSupport.idleUntil(() -> rows(other).contains("N:会议")));
	}
}
