/*
 * Exercises the plain text editor and the screens around it under Robolectric, each test on a new
 * device with a logged-in user. Helpers open a note by tapping its title in the notebook list,
 * fill fields of the latest dialog, and read the editor's text; encrypt and openWith drive the
 * encrypt menu and the decrypt prompt. The tests cover wrong and right passwords, a password
 * change, an edit rated through SetRating, a move through SelectCatalog, a note made from a shared
 * text intent and the widget's start of the drawing screen. Activities started for a result are
 * built by hand from the recorded intent, and their results are handed back with receiveResult.
 */
package com.nd.android.note.view.edit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.entity.NoteInfo;

@RunWith(RobolectricTestRunner.class)
public class TxtEditNoteTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("wang", "secret1"));
	}

	/** Opens the note of that title from its notebook's list, as the user taps it. */
	private static TxtEditNote open(String title) {
		// tap returns the intent the notebook list would fire; setup runs the lifecycle so the
		// views exist.
		return Robolectric.buildActivity(TxtEditNote.class, TestSupport.tap(TestSupport.notebook(), title)).setup().get();
	}

	/**
	 * Sets the text of the field with that id in the most recent dialog and returns the dialog, so
	 * the caller can press a button after the last field.
	 */
	private static AlertDialog answer(int field, String text) {
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(field)).setText(text);
		return dlg;
	}

	private static String content(TxtEditNote editor) {
		// The NoteEditor's text, which stays empty until the note's content has loaded.
		return ((NoteEditor) editor.findViewById(R.id.etContent)).getText().toString();
	}

	/** Opens the encrypted note with that password; the editor, open or refused. */
	private static TxtEditNote openWith(String title, String password) throws Exception {
		final TxtEditNote editor = open(title);
		answer(R.id.etDecryptPsw, password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Stops waiting on either outcome, a refused password finishing the editor or the content
		// showing; the wait's result is not asserted, so callers check which one happened.
		TestSupport.idleUntil(() -> editor.isFinishing() || content(editor).length() > 0);
		return editor;
	}

	private static void encrypt(String title, String password) throws Exception {
		final TxtEditNote editor = open(title);
		shadowOf(editor).clickMenuItem(R.id.itemEncrypt);
		answer(R.id.etEncryptPsw, password);
		// Password and confirmation are the same; the editor finishes once the note is encrypted.
		answer(R.id.etEncryptPswConfirm, password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.idleUntil(() -> editor.isFinishing()));
	}

	@Test
	public void encryptedNoteOpensOnlyWithItsPassword() throws Exception {
		TestSupport.addTextNote(null, "日记", "今天很好");
		encrypt("日记", "pw1");
		TxtEditNote wrong = openWith("日记", "bad");
		// A wrong password closes the editor without ever showing the text.
		assertTrue(wrong.isFinishing());
		assertEquals("", content(wrong));
		assertEquals("今天很好", content(openWith("日记", "pw1")));
	}

	@Test
	public void changedPasswordOpensTheNote() throws Exception {
		TestSupport.addTextNote(null, "账号", "123");
		encrypt("账号", "old");
		// Opened with the old password, the encrypt menu now asks for the current password as
		// well, in etEncryptPswCur.
		final TxtEditNote editor = openWith("账号", "old");
		shadowOf(editor).clickMenuItem(R.id.itemEncrypt);
		// the note was uploaded when it was encrypted: the editor checks the server's version first
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etEncryptPswCur) != null);
		answer(R.id.etEncryptPswCur, "old");
		answer(R.id.etEncryptPsw, "new");
		answer(R.id.etEncryptPswConfirm, "new").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.idleUntil(() -> editor.isFinishing()));
		// After the change the old password is refused and only the new one shows the content.
		assertTrue(openWith("账号", "old").isFinishing());
		assertEquals("123", content(openWith("账号", "new")));
	}

	@Test
	public void editedAndRatedNoteIsSaved() throws Exception {
		TestSupport.addTextNote(null, "清单", "牛奶");
		final TxtEditNote editor = open("清单");
		assertTrue(TestSupport.idleUntil(() -> content(editor).equals("牛奶")));
		// The edit menu makes the content editable; the second line is appended straight to its
		// Editable.
		shadowOf(editor).clickMenuItem(R.id.itemEdit);
		((NoteEditor) editor.findViewById(R.id.etContent)).getText().append("\n面包");
		// A single ACTION_DOWN on the rating row is enough to start SetRating for a result.
		editor.findViewById(R.id.layoutRating).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ShadowActivity.IntentForResult rate = shadowOf(editor).getNextStartedActivityForResult();
		SetRating setRating = Robolectric.buildActivity(SetRating.class, rate.intent).setup().get();
		RatingBar stars = (RatingBar) setRating.findViewById(R.id.rbRating);
		stars.getOnRatingBarChangeListener().onRatingChanged(stars, 4, true); // the user's drag
		// SetRating's result code and intent are delivered to the editor as Android would.
		shadowOf(editor).receiveResult(rate.intent, shadowOf(setRating).getResultCode(), shadowOf(setRating).getResultIntent());
		editor.findViewById(R.id.btnFinish).performClick();
		assertTrue(TestSupport.idleUntil(() -> editor.isFinishing()));

		final TxtEditNote again = open("清单");
		// Reopening must show both lines, proving the edit was saved along with the rating.
		assertTrue(TestSupport.idleUntil(() -> content(again).equals("牛奶\n面包")));
		shadowOf(again).clickMenuItem(R.id.itemInfo);
		Dialog info = ShadowDialog.getLatestDialog();
		// The info dialog's bar must show exactly 4 stars, compared with a delta of 0.
		assertEquals(4f, ((RatingBar) info.findViewById(R.id.rbRating)).getRating(), 0);
	}

	@Test
	public void movedNoteIsInTheOtherNotebook() throws Exception {
		TestSupport.addTextNote(null, "菜谱", "红烧肉");
		final TxtEditNote editor = open("菜谱");
		shadowOf(editor).clickMenuItem(R.id.itemMove);
		ShadowActivity.IntentForResult move = shadowOf(editor).getNextStartedActivityForResult();
		SelectCatalog select = Robolectric.buildActivity(SelectCatalog.class, move.intent).setup().get();
		((ListView) shadowOf(select).getContentView()).performItemClick(null, 0, 0);
		Intent chosen = shadowOf(select).getResultIntent();
		shadowOf(editor).receiveResult(move.intent, shadowOf(select).getResultCode(), chosen);
		// The editor finishes as soon as it receives the chosen notebook.
		assertTrue(editor.isFinishing());

		// The default notebook must be left with no notes.
		assertEquals(0, MainPro.GetNoteListCount(GlobalVar.getUserinfo().default_catalog_id));
		ArrayList<Object> notes = new ArrayList<Object>();
		MainPro.GetNoteList(notes, MainPro.GetCatalogInfo(chosen.getStringExtra("CATALOG_ID")), "modify_time", "desc", GlobalVar.getUserinfo().user_id);
		// Takes the last note of the target notebook, listed by modify_time descending.
		NoteInfo moved = (NoteInfo) notes.get(notes.size() - 1);
		// Opens the moved note directly by passing it as the NOTE extra instead of tapping it.
		final TxtEditNote there = Robolectric.buildActivity(TxtEditNote.class, new Intent().putExtra("NOTE", moved)).setup().get();
		assertTrue(TestSupport.idleUntil(() -> content(there).equals("红烧肉")));
	}

	@Test
	public void textSentByAnotherAppBecomesANote() throws Exception {
		// A plain-text ACTION_SEND; the last assert shows the subject becomes the title and the
		// text the content.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "网页")
				.putExtra(Intent.EXTRA_TEXT, "http://example.com");
		final ShareEditNote editor = Robolectric.buildActivity(ShareEditNote.class, send).setup().get();
		editor.findViewById(R.id.btnFinish).performClick();
		assertTrue(TestSupport.idleUntil(() -> editor.isFinishing()));
		assertEquals("http://example.com", content(open("网页")));
	}

	@Test
	public void widgetOpensTheEditorToDraw() {
		Intent widget = new Intent(Intent.ACTION_VIEW, Uri.parse("note://widget?WIDGET_REQUEST=1&REQUEST=1024"));
		WriteWidgetEditNote editor = Robolectric.buildActivity(WriteWidgetEditNote.class, widget).setup().get();
		// The editor must at once start CustomDraw for a result.
		assertEquals(CustomDraw.class.getName(), shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
