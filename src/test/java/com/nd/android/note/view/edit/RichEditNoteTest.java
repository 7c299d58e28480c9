/*
 * Drives the rich-note editor under Robolectric, from a tap in the notebook list through its edit
 * menu, once for each answer to the edit dialog. setUp writes a rich note's HTML file and
 * registers the note, keeping that file's path in html so the tests can read it back. The positive
 * answer edits in place: the test plays the page script by calling the editor's JavaScript
 * interface directly, then checks the saved file. The negative answer hands the note to the plain
 * text editor, which saves it as a text note.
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
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ToggleButton;

import com.nd.android.common.FileFun;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.view.customwidget.NoteWebView;

@RunWith(RobolectricTestRunner.class)
public class RichEditNoteTest {
	/**
	 * Path of the note's HTML item file, filled in setUp; the editable page sits beside it, named
	 * by replacing ".html" with "_editable.html".
	 */
	private String html;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
		// Login must return 0 before the note is built, because the user id and default notebook
		// id are read from GlobalVar's user info.
		assertEquals(0, TestSupport.login("zhao", "secret1"));
		// a rich note, as the editor saves a drawing or photo note
		NoteInfo note = new NoteInfo();
		note.user_id = GlobalVar.getUserinfo().user_id;
		note.catalog_id = GlobalVar.getUserinfo().default_catalog_id;
		note.note_title = "游记";
		ItemInfo item = new ItemInfo();
		// A fresh GUID names the item, so its document path, built from id and extension, is new
		// on every run.
		item.item_id = PubFun.GetGUID();
		item.item_type = 51;
		item.item_ext = "html";
		note.items = new ArrayList<ItemInfo>();
		note.items.add(item);
		StringBuilder path = new StringBuilder();
		// getItemDocPath writes the path into the StringBuilder rather than returning it.
		PubFunction.getItemDocPath(item.item_id, item.item_ext, path);
		html = path.toString();
		// The converted body is written to the item's path before AddHtmlNote registers the note,
		// which must return 0.
		FileFun.string2File(MainPro.ConvertToHTML(item, note.items, "第一段<br>第二段"), html);
		assertEquals(0, MainPro.AddHtmlNote(note));
	}

	/** Opens the note from its notebook and picks "edit" and then merge (edit in place) or not. */
	private RichEditNote edit(int button) {
		// tap returns the intent the list would fire, and it must target RichEditNote.
		Intent intent = TestSupport.tap(TestSupport.notebook(), "游记");
		assertEquals(RichEditNote.class.getName(), intent.getComponent().getClassName());
		RichEditNote editor = Robolectric.buildActivity(RichEditNote.class, intent).setup().get();
		shadowOf(editor).clickMenuItem(R.id.itemEdit);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling the main looper runs what the dialog click posted, so the editor is already in
		// the chosen mode when it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	@Test
	public void editedParagraphIsSaved() throws Exception {
		final RichEditNote editor = edit(DialogInterface.BUTTON_POSITIVE);
		final NoteWebView wv = (NoteWebView) editor.findViewById(R.id.wvContent);
		final String page = html.replace(".html", "_editable.html");
		assertTrue(TestSupport.idleUntil(() -> ("file://" + page).equals(shadowOf(wv).getLastLoadedUrl())));
		String editable = FileFun.readStrFromFile(page);
		// The editable copy marks the first paragraph with an editable span, which is what the
		// page script reports taps on.
		assertTrue(editable, editable.contains("<span class=\"editable\">第一段</span>"));

		// the page's script, on a tap on the first paragraph
		RichEditNote.NoteJavaScriptInterface note = (RichEditNote.NoteJavaScriptInterface) shadowOf(wv).getJavascriptInterface("note");
		note.htmldata("第一段", "400", "normal", "none");
		TestSupport.idleUntil(() -> true);
		CompoundEdit input = (CompoundEdit) editor.findViewById(R.id.edit_html_input);
		assertEquals(View.VISIBLE, input.getVisibility());
		assertEquals("第一段", input.getText().toString());
		// Replaces all three characters of the first paragraph; selecting everything afterwards
		// makes the bold toggle apply to the whole new text.
		input.getText().replace(0, 3, "新的开头");
		input.mEditText.selectAll();
		((ToggleButton) input.findViewById(R.id.bold_toggle)).performClick();
		shadowOf(editor).setCurrentFocus(input.mEditText); // Robolectric's getCurrentFocus gives only what is set
		input.findViewById(R.id.confirm_edit).performClick();
		String url = shadowOf(wv).getLastLoadedUrl(); // Html.toHtml writes the characters as &#...;
		// The raw URL must open with a bold tag, while Html.fromHtml decodes the entities and
		// drops the tags, so the decoded text must be the plain edit call.
		assertTrue(url, url.startsWith("javascript:edit('<b>") && Html.fromHtml(url).toString().equals("javascript:edit('新的开头')"));

		editor.findViewById(R.id.btnFinish).performClick();
		// Finish only asks the page for its HTML through getHtml(); nothing is saved until the
		// script answers.
		assertEquals("javascript:getHtml()", shadowOf(wv).getLastLoadedUrl());
		// the page's script edits the paragraph and hands back the page
		note.getHtml(editable.replace(">第一段<", "><b>新的开头</b><"));
		assertTrue(TestSupport.idleUntil(() -> editor.isFinishing()));
		String saved = FileFun.readStrFromFile(html);
		// The saved file keeps the bold paragraph before the second one, and the editing markup,
		// script reference and placeholder text must all be gone.
		assertTrue(saved, saved.contains("<b>新的开头</b><br>第二段"));
		assertFalse(saved, saved.contains("editable") || saved.contains("handler.js") || saved.contains("插入文本"));
	}

	@Test
	public void noteConvertedToPlainIsSavedAsText() throws Exception {
		// The negative answer converts the note to plain text: the rich editor finishes and starts
		// TxtEditNote for a result.
		final RichEditNote editor = edit(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(editor.isFinishing());
		// Robolectric only records the start, so the plain editor is built from the recorded
		// intent.
		final TxtEditNote plain = Robolectric.buildActivity(TxtEditNote.class, shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
		final NoteEditor text = (NoteEditor) plain.findViewById(R.id.etContent);
		// The HTML line break has to arrive as a newline between the two paragraphs.
		assertTrue(TestSupport.idleUntil(() -> text.getText().toString().startsWith("第一段\n第二段")));
		plain.findViewById(R.id.btnFinish).performClick();
		assertTrue(TestSupport.idleUntil(() -> plain.isFinishing()));
		NoteInfo note = (NoteInfo) shadowOf(plain).getResultIntent().getSerializableExtra("NOTE");
		// GetNoteInfo reloads the returned note from storage, so the type and extension checked
		// below are what was saved.
		MainPro.GetNoteInfo(note);
		assertEquals(12, note.note_type);
		assertEquals("txt", note.items.get(0).item_ext);
	}
}
