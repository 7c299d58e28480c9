/*
 * Drives MainPro's sync calls against the local server, using two logins of one account on
 * successive fresh devices to stand for two phones. What the first uploads must come down on the
 * second. TestSupport.login starts the server for the test and points the app at it.
 * TestSupport.newDevice between the halves drops local data and static state, while the server,
 * kept for the whole test, keeps the account and its notes. Further tests cover a conflicting
 * older upload, a stale session, a user cancel and downloading many new notes.
 */
package com.nd.android.note.business;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Handler;
import android.os.Looper;

import com.nd.android.note.TestSupport;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperItemInfo;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;

/** The sync jobs against the local server, through MainPro as the sync screens call it. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Every MainPro call of a test appends its error text here; it serves as the assertion message
	 * when a return code is nonzero.
	 */
	private final StringBuilder err = new StringBuilder();
	/**
	 * A main-looper Handler passed to the calls that report progress.
	 */
	private Handler progress;

	@Before
	public void newDevice() throws Exception {
		TestSupport.newDevice();
		progress = new Handler(Looper.getMainLooper());
	}

	/**
	 * Reads an item's file from the path getItemDocPath builds from user name, item id and
	 * extension, the same path addTextNote writes to.
	 */
	private byte[] itemFile(ItemInfo item) throws Exception {
		StringBuilder path = new StringBuilder();
		PubFunction.getItemDocPath(MainPro.GetUserName(GlobalVar.getUserinfo().user_id), item.item_id, item.item_ext, path);
		return Files.readAllBytes(new File(path.toString()).toPath());
	}

	@Test
	public void notesAndNotebookComeDownOnSecondDevice() throws Exception {
		assertEquals(0, TestSupport.login("li", "pw1"));
		CatalogInfo catalog = new CatalogInfo();
		catalog.catalog_name = "旅行";
		catalog.can_sync = true;
		assertEquals(0, MainPro.AddCatalogInfo(catalog));
		byte[] photo = new byte[45000]; // three chunks of upItemFile
		// A fixed seed makes the photo bytes identical on every run, so a failure repeats.
		new Random(7).nextBytes(photo);
		NoteInfo note = TestSupport.addTextNote(catalog.catalog_id, "行程", "第一天", photo);
		// as the notebook's upload in NoteList runs it (UpLoadNotesProgress)
		assertEquals(0, MainPro.UpLoadCatalogs(catalog.catalog_id, null, err));
		assertEquals(err.toString(), 0, MainPro.UpLoadNotes(catalog.catalog_id, progress, err));
		// After the catalog and note uploads, no record may remain unsynced.
		assertEquals(0, MainPro.GetUnSyncCount(null));

		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("li", "pw1"));
		assertEquals(0, MainPro.DownLoadCatalogs(null, err));
		assertEquals(err.toString(), 0, MainPro.DownNewNote(GlobalVar.getUserinfo().user_id, progress, err));
		assertEquals("旅行", MainPro.GetCatalogInfo(catalog.catalog_id).catalog_name);
		NoteInfo down = OperNoteInfo.GetNoteInfo(note.note_id);
		assertEquals("行程", down.note_title);
		// DownLoadNote fetches the note's items and files. GetNoteInfo then returns them in the
		// order addTextNote made them: item 0 is the text and item 1 is the photo.
		int ret = MainPro.DownLoadNote(down, null, false, null, err);
		assertTrue(err.toString(), ret == 0 || ret == 230); // 230: same version, as DownLoadItemsProgress takes it
		NoteInfo full = new NoteInfo();
		full.note_id = note.note_id;
		assertEquals(0, MainPro.GetNoteInfo(full));
		assertEquals(2, full.items.size());
		assertArrayEquals(photo, itemFile(full.items.get(1)));
		// trim allows for padding around the downloaded text file.
		assertEquals("第一天", new String(itemFile(full.items.get(0))).trim());
		assertTrue(OperItemInfo.IsExists(full.items.get(1).item_id)); // so the next sync doesn't fetch it again
	}

	@Test
	public void finishDateOfANoteGoesUpAndComesDown() throws Exception {
		assertEquals(0, TestSupport.login("qian", "pw5"));
		// Rereads the note from the database, so SetNoteInfo updates the stored record rather than
		// the object addTextNote returned.
		NoteInfo note = OperNoteInfo.GetNoteInfo(TestSupport.addTextNote(null, "交房租", "月底").note_id);
		note.finish_state = 1;
		note.finish_date = "2013-05-01 10:00:00";
		assertEquals(0, MainPro.SetNoteInfo(note));
		assertEquals(0, MainPro.UpLoadNotes(null, progress, err));

		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("qian", "pw5"));
		assertEquals(err.toString(), 0, MainPro.DownNewNote(GlobalVar.getUserinfo().user_id, progress, err));
		assertEquals("2013-05-01 10:00:00", OperNoteInfo.GetNoteInfo(note.note_id).finish_date);
	}

	@Test
	public void uploadOfAnEditedItemEndsWhenTheUserCancels() throws Exception {
		assertEquals(0, TestSupport.login("feng", "pw6"));
		NoteInfo note = TestSupport.addTextNote(null, "清单", "牛奶");
		assertEquals(0, MainPro.UpLoadNotes(null, progress, err));
		NoteInfo full = new NoteInfo();
		full.note_id = note.note_id;
		assertEquals(0, MainPro.GetNoteInfo(full));
		ItemInfo text = full.items.get(0);
		text.Oper_Source = Const.OPER_SOURCE.USER_OPER; // the text is edited after its upload
		assertEquals(0, OperItemInfo.UpdateItemInfo(text));
		// The one-element array lets the lambda pass the upload's return code back to the test
		// thread.
		final int[] ret = { 0 };
		// progress is null here because the test thread, blocked in join, cannot idle the main
		// looper.
		Thread sync = new Thread(() -> ret[0] = MainPro.UpLoadNotes(null, null, err));
		sync.setDaemon(true);
		// Set before the thread starts, so the upload sees the cancel from its first check. It is
		// reset in finally because GlobalVar is static and would otherwise cancel later syncs.
		GlobalVar.cancelProgress = true;
		try {
			sync.start();
			// Waits at most 10 s. The daemon flag keeps a hung upload from holding up the JVM, and
			// the assertion below reports it.
			sync.join(10000);
		} finally {
			GlobalVar.cancelProgress = false;
		}
		assertFalse("the upload never ends", sync.isAlive());
		// The cancel comes back as the string resource id, used as the result code.
		assertEquals(R.string.user_cancel_oper, ret[0]);
	}

	@Test
	public void olderUploadGets409AndPullsServerCopy() throws Exception {
		assertEquals(0, TestSupport.login("wang", "pw2"));
		NoteInfo note = TestSupport.addTextNote(null, "草稿", "内容", new byte[] { 1, 2, 3 });
		assertEquals(0, MainPro.UpLoadNotes(null, progress, err));
		// another device renames the note on the server
		NoteInfo other = OperNoteInfo.GetNoteInfo(note.note_id);
		other.note_title = "别处改过";
		// Sends this copy to the server directly through appHttpServer, bypassing MainPro, to play
		// the other device.
		assertEquals(0, com.nd.android.note.communication.appHttpServer.getInstance().UpLoadNotes(other, err));
		// here the note is renamed too, from the older version
		NoteInfo mine = OperNoteInfo.GetNoteInfo(note.note_id);
		mine.note_title = "本机改过";
		assertEquals(0, MainPro.SetNoteInfo(mine));
		// The upload still returns 0. Afterwards the local title is the server's and curr_ver is
		// above the version mine was based on, so the server copy has replaced the local edit.
		assertEquals(0, MainPro.UpLoadNotes(null, progress, err));
		NoteInfo local = OperNoteInfo.GetNoteInfo(note.note_id);
		assertEquals("别处改过", local.note_title);
		assertTrue(local.curr_ver > mine.curr_ver);
	}

	@Test
	public void expiredSessionLogsInAgainAndRetries() throws Exception {
		assertEquals(0, TestSupport.login("zhao", "pw3"));
		CatalogInfo catalog = new CatalogInfo();
		catalog.catalog_name = "读书";
		catalog.can_sync = true;
		assertEquals(0, MainPro.AddCatalogInfo(catalog));
		GlobalVar.getUserinfo().sid = "0123456789abcdef0123456789abcdef"; // a session the server no longer knows
		// Must still succeed with the stale sid. The changed sid and a positive catalog curr_ver
		// show that it logged in again and that the catalog reached the server.
		assertEquals(err.toString(), 0, MainPro.UpLoadCatalogs(null, null, err));
		assertNotEquals("0123456789abcdef0123456789abcdef", GlobalVar.getUserinfo().sid);
		assertTrue(MainPro.GetCatalogInfo(catalog.catalog_id).curr_ver > 0);
	}

	@Test
	public void newNotesComeDownTwentyAPageThenNoneAreNew() throws Exception {
		assertEquals(0, TestSupport.login("sun", "pw4"));
		// 21 notes are uploaded in one call and must all arrive on the second device from a single
		// DownNewNote.
		for (int i = 0; i < 21; i++)
			TestSupport.addTextNote(null, "笔记" + i, "第" + i + "条");
		assertEquals(0, MainPro.UpLoadNotes(null, progress, err));

		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("sun", "pw4"));
		long user = GlobalVar.getUserinfo().user_id;
		assertEquals(err.toString(), 0, MainPro.DownNewNote(user, progress, err));
		assertEquals(21, MainPro.GetNoteListCount(null));
		// A second call finds nothing new and returns the none_note string id instead of 0.
		assertEquals(com.nd.android.note.R.string.none_note, MainPro.DownNewNote(user, progress, err));
	}
}
