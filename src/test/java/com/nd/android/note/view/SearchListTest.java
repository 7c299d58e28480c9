/*
 * Checks SearchList in the two ways Main opens it. One is with a KEY_WORD that is searched on the
 * server after the notes were uploaded and the device reset. The other is with a null KEY_WORD,
 * which lists recent notes a page at a time. notes counts only the NoteInfo items in lvNote, so
 * headers and footers do not affect the compared numbers.
 */
package com.nd.android.note.view;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.entity.NoteInfo;

@RunWith(RobolectricTestRunner.class)
public class SearchListTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
	}

	private static int notes(ListView lv) {
		int n = 0;
		ListAdapter a = lv.getAdapter();
		// A null adapter counts as 0 notes, so idleUntil can poll before the list has one.
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) instanceof NoteInfo)
				n++;
		return n;
	}

	@Test
	public void serverSearchFindsNotesByTitle() throws Exception {
		assertEquals(0, TestSupport.login("zhou", "secret1"));
		// Only even i (0, 2 and 4) get the keyword in the title, so 3 of the 6 notes must be
		// found.
		for (int i = 0; i < 6; i++)
			TestSupport.addTextNote(null, "笔记" + i + (i % 2 == 0 ? "苹果" : ""), "");
		String catalog = GlobalVar.getUserinfo().default_catalog_id;
		// Notebook and notes are uploaded and the device is then reset, so the search can only
		// find them through the server.
		assertEquals(0, MainPro.UpLoadCatalogs(catalog, null, new StringBuilder()));
		assertEquals(0, MainPro.UpLoadNotes(catalog, null, new StringBuilder()));
		TestSupport.newDevice(); // another phone: the notes are only on the server
		assertEquals(0, TestSupport.login("zhou", "secret1"));
		// Main's search bar
		SearchList search = Robolectric.buildActivity(SearchList.class, new Intent().putExtra("KEY_WORD", "苹果")).setup().get();
		final ListView lv = (ListView) search.findViewById(R.id.lvNote);
		assertTrue(TestSupport.idleUntil(() -> notes(lv) == 3));
	}

	@Test
	public void keyWordWithSpaceAndPercentIsSearched() throws Exception {
		assertEquals(0, TestSupport.login("zheng", "secret1"));
		TestSupport.addTextNote(null, "打折 50%", "");
		assertEquals(0, MainPro.UpLoadCatalogs(GlobalVar.getUserinfo().default_catalog_id, null, new StringBuilder()));
		assertEquals(0, MainPro.UpLoadNotes(null, null, new StringBuilder()));
		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("zheng", "secret1"));
		// The keyword holds a space and a %, and the one note whose title contains it must be
		// found.
		SearchList search = Robolectric.buildActivity(SearchList.class, new Intent().putExtra("KEY_WORD", "折 50%")).setup().get();
		final ListView lv = (ListView) search.findViewById(R.id.lvNote);
		assertTrue(TestSupport.idleUntil(() -> notes(lv) == 1));
	}

	@Test
	public void recentNotesPageThroughAll() throws Exception {
		assertEquals(0, TestSupport.login("wu", "secret1"));
		for (int i = 0; i < 15; i++)
			TestSupport.addTextNote(null, "n" + i, "");
		// Main's "recent notes": no key word
		SearchList recent = Robolectric.buildActivity(SearchList.class, new Intent().putExtra("KEY_WORD", (String) null)).setup().get();
		final ListView lv = (ListView) recent.findViewById(R.id.lvNote);
		// A condition that never holds makes idleUntil keep running the looper up to its own limit
		// before the count is read.
		TestSupport.idleUntil(() -> false); // its background download of new notes ends and reloads the list
		// The first page shows 10 of the 15 notes with a footer; moreNote loads the other 5 and
		// removes the footer.
		assertEquals(10, notes(lv));
		assertEquals(1, lv.getFooterViewsCount());
		recent.moreNote.performClick();
		assertEquals(15, notes(lv));
		assertEquals(0, lv.getFooterViewsCount());
	}
}
