/*
 * Tests the note editor's attachments under Robolectric: drawings from CustomDraw, recorded sound,
 * camera photos, picked images, the ImagesGallery viewer, and PaintView's undo, redo, width and
 * colour. newNote and open build TxtEditNote the way Main and the note list do, and finish saves
 * the note and reloads it from the database, so each test checks what was stored. The test plays
 * the other apps itself: results go back through receiveResult, and MediaStub answers the "media"
 * authority with file paths for content Uris and records scan requests.
 */
package com.nd.android.note.view.edit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.nd.android.common.FileFun;
import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.AudioUtil;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PaintView;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.thirdlib.photoviewer.HackyViewPager;
import com.nd.android.note.thirdlib.photoviewer.ImagesGallery;

/** The editor's attachments: drawing, sound, photo and picked image, the image gallery, and their sync. */
@RunWith(RobolectricTestRunner.class)
public class AttachTest {
	@Before
	public void newDevice() throws Exception {
		TestSupport.newDevice();
		// MediaStub's collections are static and outlive each test, so they are cleared before the
		// provider is registered under "media".
		MediaStub.files.clear();
		MediaStub.scanned.clear();
		Robolectric.setupContentProvider(MediaStub.class, "media");
		// These mappings give jpg and amr the MIME types the editor's intents are checked against,
		// such as audio/amr for playback.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("amr", "audio/amr");
	}

	/** The editor as Main's "new note" button opens it. */
	private ActivityController<TxtEditNote> newNote() {
		// Opens the database when no user info is loaded yet, so default_catalog_id can be read.
		if (GlobalVar.getUserinfo() == null)
			assertEquals(0, MainPro.OpenDB(RuntimeEnvironment.getApplication()));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TxtEditNote.class);
		intent.putExtra("CATALOG_ID", GlobalVar.getUserinfo().default_catalog_id);
		return Robolectric.buildActivity(TxtEditNote.class, intent).setup();
	}

	/** The editor as the note list opens a saved note; waits until its attachments are listed. */
	private TxtEditNote open(String noteId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TxtEditNote.class);
		// The saved note is loaded with OperNoteInfo and passed as the NOTE extra, which opens it
		// as an existing note.
		intent.putExtra("NOTE", OperNoteInfo.GetNoteInfo(noteId));
		TxtEditNote viewer = Robolectric.buildActivity(TxtEditNote.class, intent).setup().get();
		// Attachments are listed after setup; polls up to 300 times at 20 ms, about 6 seconds,
		// until the adapter has an item.
		for (int i = 0; i < 300 && viewer.mAdapter.getCount() == 0; i++)
			idle(20);
		return viewer;
	}

	/** Taps 完成 and waits for the save; returns the saved note. */
	private NoteInfo finish(TxtEditNote editor) throws Exception {
		editor.findViewById(R.id.btnFinish).performClick();
		// The same 300 × 20 ms limit applies while the save runs, and the result must then be
		// RESULT_OK.
		for (int i = 0; i < 300 && !editor.isFinishing(); i++)
			idle(20);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		NoteInfo note = new NoteInfo();
		// Only note_id is taken from the result, and GetNoteInfo fills the rest from the database,
		// so the returned note is what was stored.
		note.note_id = ((NoteInfo) shadowOf(editor).getResultIntent().getSerializableExtra("NOTE")).note_id;
		assertEquals(0, MainPro.GetNoteInfo(note));
		return note;
	}

	/** Where a saved note keeps the item's file. */
	private static String docFile(NoteInfo note, ItemInfo it) {
		StringBuilder path = new StringBuilder();
		// getItemDocPath appends the path to the StringBuilder, built from the user id, item id
		// and extension.
		PubFunction.getItemDocPath(note.user_id, it.item_id, it.item_ext, path);
		return path.toString();
	}

	private static void idle(long ms) throws InterruptedException {
		// The sleep gives background threads time to post, and idle then runs what they posted on
		// the main looper.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void stroke(View v, float x0, float y0, float x1, float y1) {
		// Down, one move and up at event times 0, 10 and 20 ms draw a single straight line from
		// (x0,y0) to (x1,y1).
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private static void tap(View v, float x, float y, long t) {
		// Up follows down by 30 ms at the same point. Callers choose t, so two taps 100 ms apart
		// make a double tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void writeJpeg(String path) throws Exception {
		FileOutputStream fos = new FileOutputStream(path);
		// Writes a blank 40 by 30 bitmap as a quality-90 JPEG; the gallery's zoom check depends on
		// the 30-pixel height.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();
	}

	/** The camera app: writes the photo to EXTRA_OUTPUT, or only hands back a thumbnail in "data". */
	private void takePhoto(TxtEditNote editor, boolean toFile) throws Exception {
		editor.findViewById(R.id.btnCamera).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.intent.getAction());
		Intent data = new Intent();
		// With toFile, the JPEG goes to the path the editor gave in EXTRA_OUTPUT and data stays
		// empty; otherwise only a thumbnail bitmap comes back under "data".
		if (toFile)
			writeJpeg(((Uri) sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		else
			data.putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(editor).receiveResult(sent.intent, Activity.RESULT_OK, data);
	}

	@Test
	public void drawingSavedInCustomDrawIsAttachedToTheNote() throws Exception {
		TxtEditNote editor = newNote().get();
		editor.findViewById(R.id.btnDraw).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(editor).getNextStartedActivityForResult();
		CustomDraw draw = Robolectric.buildActivity(CustomDraw.class, sent.intent).setup().get();
		// The drawing surface is the content frame's first child, and one stroke is drawn before
		// finish returns the result.
		stroke(((ViewGroup) draw.findViewById(android.R.id.content)).getChildAt(0), 10, 10, 100, 100);
		shadowOf(draw).clickMenuItem(R.string.finish);
		assertTrue(draw.isFinishing());
		shadowOf(editor).receiveResult(sent.intent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
		// A drawing gives an untitled note a title starting with 涂鸦_.
		assertTrue(editor.etTitle.getText().toString().startsWith("涂鸦_"));

		NoteInfo note = finish(editor);
		// The drawing is the second of the saved note's two items, stored as a JPG whose file is
		// not empty.
		assertEquals(2, note.items.size());
		ItemInfo drawing = note.items.get(1);
		assertEquals(53, drawing.item_type);
		assertEquals(Const.FILE_EXT.JPG, drawing.item_ext);
		assertTrue(new File(docFile(note, drawing)).length() > 0);
	}

	/**
	 * NATIVE graphics mode makes the bitmap real, so getPixel reads what the strokes drew.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void paintViewUndoesRedoesAndTakesWidthAndColour() throws Exception {
		assertEquals(0, MainPro.OpenDB(RuntimeEnvironment.getApplication()));
		CustomDraw draw = Robolectric.buildActivity(CustomDraw.class).setup().get();
		PaintView paint = (PaintView) ((ViewGroup) draw.findViewById(android.R.id.content)).getChildAt(0);
		stroke(paint, 10, 50, 100, 50);
		// The default pen is black and thin: the line at y=50 colours (50,50) but leaves (50,58),
		// 8 pixels below, white.
		assertEquals(0xFF000000, paint.getBitmap().getPixel(50, 50));
		assertEquals(0xFFFFFFFF, paint.getBitmap().getPixel(50, 58));
		shadowOf(draw).clickMenuItem(R.string.undo);
		assertEquals(0xFFFFFFFF, paint.getBitmap().getPixel(50, 50));
		shadowOf(draw).clickMenuItem(R.string.redo);
		assertEquals(0xFF000000, paint.getBitmap().getPixel(50, 50));

		shadowOf(draw).clickMenuItem(R.string.set_strokewidth);
		// Child 1 of the dialog's view is the SeekBar, and progress 20 widens the stroke before
		// the red line is drawn.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) ((ViewGroup) shadowOf(dlg).getView()).getChildAt(1)).setProgress(20);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(draw).clickMenuItem(R.string.stroke_color);
		// the second row's first swatch is red
		float cell = 48 * draw.getResources().getDisplayMetrics().density;
		View swatches = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		swatches.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cell / 2, cell * 1.5f, 0));
		stroke(paint, 10, 150, 100, 150);
		// With the wider stroke, the red line at y=150 reaches (50,158), a distance the thin black
		// line did not cover.
		assertEquals(0xFFFF0000, paint.getBitmap().getPixel(50, 158));
		// undo takes back the red line only
		shadowOf(draw).clickMenuItem(R.string.undo);
		assertEquals(0xFFFFFFFF, paint.getBitmap().getPixel(50, 150));
		assertEquals(0xFF000000, paint.getBitmap().getPixel(50, 50));
	}

	@Test
	public void recordedSoundIsAttachedAndPlays() throws Exception {
		ActivityController<TxtEditNote> ctl = newNote();
		TxtEditNote editor = ctl.get();
		// too short: nothing is attached
		editor.findViewById(R.id.btnRecord).performClick();
		// Clicking tvRecordTime stops the recording. Right after starting it is too short, so a
		// toast says so, nothing is attached and the record button shows again.
		editor.findViewById(R.id.tvRecordTime).performClick();
		assertEquals("录音时间太短了", ShadowToast.getTextOfLatestToast());
		assertEquals(0, editor.mAdapter.getCount());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.btnRecord).getVisibility());

		editor.findViewById(R.id.btnRecord).performClick();
		// the device's recorder writes the file the app named
		MediaRecorder recorder = ReflectionHelpers.getField(AudioUtil.getInstance(editor), "mRecorder");
		FileOutputStream fos = new FileOutputStream(shadowOf(recorder).getOutputPath());
		fos.write("#!AMR\n".getBytes());
		fos.close();
		// leaving the app while recording shows a notification
		ctl.pause().stop();
		NotificationManager nm = (NotificationManager) editor.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		ctl.restart().start().resume();
		// Sleeps just over a second so the recording is no longer too short when it is stopped.
		Thread.sleep(1100);
		editor.findViewById(R.id.tvRecordTime).performClick();
		assertEquals(View.GONE, editor.findViewById(R.id.tvRecordTime).getVisibility());
		ItemInfo sound = (ItemInfo) editor.mAdapter.getItem(0);
		// The sound is the adapter's first item, since nothing else was attached, and it is stored
		// as AMR.
		assertEquals(56, sound.item_type);
		assertEquals(Const.FILE_EXT.AMR, sound.item_ext);

		ListView lv = (ListView) editor.findViewById(R.id.lvAttach);
		shadowOf(lv).populateItems();
		// populateItems lays out the list so row 0 can be clicked, and the editor then starts
		// ACTION_VIEW with audio/amr on the item's own file.
		shadowOf(lv).performItemClick(0);
		Intent play = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/amr", play.getType());
		assertEquals(sound.file_path, play.getData().getPath());
		assertEquals(2, finish(editor).items.size());
	}

	@Test
	public void photoFromCameraAndPickedImageAreAttached() throws Exception {
		TxtEditNote editor = newNote().get();
		editor.findViewById(R.id.btnCamera).performClick();
		// A cancelled camera and an OK result with an empty intent both leave the adapter empty.
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, editor.mAdapter.getCount());
		editor.findViewById(R.id.btnCamera).performClick(); // a camera that hands back no photo
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals(0, editor.mAdapter.getCount());
		takePhoto(editor, true);
		takePhoto(editor, false);
		// Taking photos gives the title the prefix 拍照_.
		assertTrue(editor.etTitle.getText().toString().startsWith("拍照_"));

		editor.findViewById(R.id.btnImage).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, sent.intent.getAction());
		assertEquals("image/*", sent.intent.getType());
		File pic = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
		pic.getParentFile().mkdirs();
		writeJpeg(pic.getPath());
		// The picked Uri is mapped in MediaStub to the written file, so the editor's query of the
		// DATA column finds its path.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		MediaStub.files.put(picked, pic.getPath());
		shadowOf(editor).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// the picked image is copied, the gallery's file stays
		assertTrue(pic.exists());

		// Two photos and the picked image make three items, each an image with a non-empty file.
		assertEquals(3, editor.mAdapter.getCount());
		for (ItemInfo it : editor.mAdapter.getData()) {
			assertEquals(53, it.item_type);
			assertTrue(new File(it.file_path).length() > 0);
		}
	}

	@Test
	public void galleryOpensOnTheTappedImageAndSavesIt() throws Exception {
		TxtEditNote editor = newNote().get();
		takePhoto(editor, true);
		takePhoto(editor, true);
		NoteInfo note = finish(editor);
		// Two photos are saved and the note is reopened; clicking row 1 opens the gallery on the
		// second image.
		TxtEditNote viewer = open(note.note_id);
		ListView lv = (ListView) viewer.findViewById(R.id.lvAttach);
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(1);
		ImagesGallery gallery = Robolectric.buildActivity(ImagesGallery.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
		// Draining the looper lets the pager create its pages before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		HackyViewPager pager = (HackyViewPager) gallery.findViewById(R.id.imagePager);
		assertEquals(1, pager.getCurrentItem());

		// a tap hides the bars, the next shows them
		View bars = gallery.findViewById(R.id.bottom_navbar);
		// The pager's child 1 is used as the page showing the tapped image.
		View photo = pager.getChildAt(1);
		tap(photo, 160, 235, SystemClock.uptimeMillis());
		// idleFor moves time past the tap handling, so the single tap takes effect before
		// visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, bars.getVisibility());
		tap(photo, 160, 235, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, bars.getVisibility());

		// double taps zoom in up to the image filling the screen
		float[] m = new float[9];
		// Makes two double taps, each with its taps 100 ms apart. The inner loop both sleeps and
		// advances the looper because the zoom follows real time.
		for (int k = 0; k < 2; k++) {
			long t = SystemClock.uptimeMillis();
			tap(photo, 160, 235, t);
			tap(photo, 160, 235, t + 100);
			// the zoom animates by the wall clock
			for (int i = 0; i < 20; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}
		((ImageView) photo).getImageMatrix().getValues(m);
		// m[4] is the vertical scale, so the 30-pixel image times it must equal the pager height
		// within half a pixel: zooming stops once the image fills the height.
		assertEquals(pager.getHeight(), 30 * m[4], 0.5);

		// Saving copies the shown image byte for byte to NoteImage/<item_id>.jpg in external
		// storage and then asks for a scan, which reaches MediaStub's call as scan_file.
		gallery.findViewById(R.id.tvSaveImage).performClick();
		ItemInfo tapped = (ItemInfo) viewer.mAdapter.getItem(1);
		File saved = new File(Environment.getExternalStorageDirectory(), "NoteImage/" + tapped.item_id + ".jpg");
		assertTrue(Arrays.equals(FileFun.GetFileBytes(tapped.file_path), FileFun.GetFileBytes(saved.getPath())));
		// The scan request comes later, so this waits up to 100 × 20 ms for the first entry.
		for (int i = 0; i < 100 && MediaStub.scanned.isEmpty(); i++)
			idle(20);
		assertEquals(saved.getPath(), MediaStub.scanned.get(0));

		// swiping right goes back to the first image
		long t = SystemClock.uptimeMillis();
		// Drags from x=20 to x=300 in 40-pixel steps along y=300, then lets the pager settle with
		// idleFor.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
		for (int x = 60; x <= 300; x += 40)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 4, MotionEvent.ACTION_MOVE, x, 300, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, pager.getCurrentItem());
	}

	/** The device's media store: what the gallery app's content Uris point at, and the media scanner. */
	public static class MediaStub extends ContentProvider {
		/**
		 * Maps content Uris to file paths and is filled by the tests; query returns the path for a
		 * Uri, or null for an unmapped one.
		 */
		static Map<Uri, String> files = new HashMap<Uri, String>();
		/**
		 * Holds the argument of each scan_file call in the order received.
		 */
		static List<String> scanned = new ArrayList<String>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Every query gets one row with only the DATA column, whatever projection, selection or
		 * order was asked for.
		 */
		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { files.get(uri) });
			return c;
		}

		/**
		 * Methods other than scan_file are ignored, and every call returns an empty Bundle.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			if ("scan_file".equals(method))
				scanned.add(arg);
			return new Bundle();
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}
}
