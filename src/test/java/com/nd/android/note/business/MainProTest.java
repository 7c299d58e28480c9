/*
 * Checks MainPro on a fresh device for each test. Opening the database must create the listed
 * tables, the is_top column and the user's default catalog. A text note added through TestSupport
 * must appear in its catalog's note list. An item file encrypted with a password and master key
 * must decrypt back only with the same password and only when complete.
 */
package com.nd.android.note.business;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;

import com.nd.android.common.FileFun;
import com.nd.android.note.TestSupport;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.NoteInfo;

@RunWith(RobolectricTestRunner.class)
public class MainProTest {

	/**
	 * Runs before each test. Without it, the open database and the logged-in user left in static
	 * fields would carry over from the previous test.
	 */
	@Before
	public void newDevice() throws Exception {
		TestSupport.newDevice();
	}

	@Test
	public void openDbCopiesTheAssetAndRunsTheUpgrades() {
		assertEquals(0, MainPro.OpenDB(RuntimeEnvironment.getApplication()));
		// A count(*) query returns exactly one row, so moveToFirst succeeding shows that each
		// table exists after OpenDB.
		for (String table : new String[] { "ADVISE_INFO", "tb_person_contact", "tb_temp_share", "tb_coproject_info", "tb_catalog_share" }) {
			Cursor c = SqliteHelper.QuerySql("select count(*) from " + table);
			assertTrue(table, c.moveToFirst());
			c.close();
		}
		// Selecting only is_top checks that the column exists in tb_note_info; the test relies on
		// a non-null cursor for that.
		Cursor c = SqliteHelper.QuerySql("select is_top from tb_note_info");
		assertNotNull(c);
		c.close();
		// the default catalogs of the user are made
		assertFalse(GlobalVar.getUserinfo().default_catalog_id.isEmpty());
	}

	@Test
	public void addedTextNoteIsListedInItsCatalog() {
		assertEquals(0, MainPro.OpenDB(RuntimeEnvironment.getApplication()));
		// A null catalog id makes addTextNote use the user's default catalog, which OpenDB has
		// just set up.
		NoteInfo note = TestSupport.addTextNote(null, "买牛奶", "两盒");

		CatalogInfo catalog = MainPro.GetCatalogInfo(note.catalog_id);
		ArrayList<Object> list = new ArrayList<Object>();
		// list holds plain Objects, so the loop below skips any entry that is not a NoteInfo.
		assertEquals(0, MainPro.GetNoteList(list, catalog, "modify_time", "desc", note.user_id));
		boolean found = false;
		for (Object o : list)
			if (o instanceof NoteInfo && "买牛奶".equals(((NoteInfo) o).note_title))
				found = true;
		assertTrue(found);
	}

	@Test
	public void encryptedItemFileDecryptsOnlyWithItsPassword() throws Exception {
		byte[] masterKey = "01234567".getBytes();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		String enc = new File(dir, "enc").getPath(), dec = new File(dir, "dec").getPath();
		byte[] plain = "秘密的便签内容".getBytes("UTF-8");
		// Encrypts to enc, reads those bytes back and decrypts them to dec with the same password
		// and key.
		assertEquals(0, MainPro.EncryptItemFile(plain, "pass", masterKey, enc));
		byte[] cipher = FileFun.GetFileBytes(enc);
		assertEquals(0, MainPro.DecryptItemFile(cipher, "pass", masterKey, dec));
		assertArrayEquals(plain, FileFun.GetFileBytes(dec));
		// A wrong password must give a nonzero code. dec is reused as output here, so the earlier
		// round trip had to be checked first.
		assertNotEquals(0, MainPro.DecryptItemFile(cipher, "wrong", masterKey, dec));
		// a file cut short, as an interrupted download leaves it, is refused rather than thrown on
		assertNotEquals(0, MainPro.DecryptItemFile(Arrays.copyOf(cipher, cipher.length - 1), "pass", masterKey, dec));
	}
}
