/*
 * End-to-end Robolectric tests of sharing between accounts. An owner picks or invites contacts in
 * SetShareActivity, AddContactActivity and AddInviteActivity, and grants read-only or read-write
 * access. Other accounts log in on a new device, sync in ViewShareActivity, and see the shared
 * notebooks and notes in ShareNoteList and ShareTxtEditNote with or without edit items.
 * TestSupport.newDevice switches devices and each account is registered by its first login, so
 * every test builds its users through ordered login calls, and data crosses devices only through
 * the server by upload and sync. Background work is awaited with waitUntil, which pumps the main
 * looper and sleeps within a bound. Contact editing, invite validation and search in the device
 * address book, served by the DeviceContacts provider, are covered too.
 */
package com.nd.android.note.view.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.android.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.ActionMode;
import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.entity.ContactInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.PersonContact;
import com.nd.android.note.view.edit.NoteEditor;
import com.nd.android.note.view.edit.TxtEditNote;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Before
	public void newDevice() throws Exception {
		// Only a new device is prepared here; each test logs in the accounts it needs itself.
		TestSupport.newDevice();
	}

	@Test
	public void notebookSharedReadWriteWithTwoPickedContactsComesDownToBoth() throws Exception {
		// wangqi registers first; ownerWithNote then registers wangwu and leaves zhaoliu logged in
		// as owner.
		assertEquals(0, TestSupport.login("wangqi@example.com", "pw"));
		TestSupport.newDevice();
		NoteInfo note = ownerWithNote("wangwu@example.com", "zhaoliu@example.com", "会议纪要");
		// Both addresses go into the owner's contact list on the server, so SetShareActivity lists
		// them as its two rows.
		knownContact("wangwu@example.com");
		knownContact("wangqi@example.com");
		SetShareActivity set = Robolectric.buildActivity(SetShareActivity.class, shareIntent(note.catalog_id)).setup().get();
		ListView contacts = rows(set, 2);
		contacts.getChildAt(0).performClick();
		contacts.getChildAt(1).performClick();
		// The action mode is opened by picking contacts and is read from a private field by its
		// name, so renaming that field breaks this test.
		ActionMode mode = ReflectionHelpers.getField(set, "mActionMode");
		mode.getMenu().performIdentifierAction(R.string.share, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 可读写
		waitUntil(finished(set));

		// Each openSharedNotebook call moves to a new device and logs in as that contact, so the
		// two checks see only server data.
		assertEquals("会议纪要", onlyNote(openSharedNotebook("wangqi@example.com")).note_title);
		ShareNoteList list = openSharedNotebook("wangwu@example.com");
		assertEquals("会议纪要", onlyNote(list).note_title);
		// The add_note item appears for a read-write share; the invite test shows it absent for
		// read-only.
		assertNotNull(optionsMenu(list).findItem(R.string.add_note));
		((ListView) list.findViewById(R.id.lvNote)).performItemClick(null, 1, 1);
		waitUntil(started(list));
		final ShareTxtEditNote editor = next(list, ShareTxtEditNote.class);
		waitUntil(new Callable<Boolean>() { // the editor fetches the content itself
			public Boolean call() {
				return ((NoteEditor) editor.findViewById(R.id.etContent)).getText().toString().equals("带上会议记录");
			}
		});
		// An edit item in the editor's menu means the share allows writing.
		assertNotNull(optionsMenu(editor).findItem(R.string.edit));
	}

	@Test
	public void noteSentToSetShareComesDownReadOnlyToThePickedContact() throws Exception {
		NoteInfo note = ownerWithNote("zhengshi@example.com", "fengyi@example.com", "读书笔记");
		knownContact("zhengshi@example.com");
		// a mail app on the device takes shared images
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "image/*");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(mail);
		pm.addIntentFilterForActivity(mail, send);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), TxtEditNote.class);
		// A note passed as the NOTE extra opens it in the viewer.
		open.putExtra("NOTE", note);
		TxtEditNote viewer = Robolectric.buildActivity(TxtEditNote.class, open).setup().get();
		// the note's send item offers this app's share screen first, then the apps that take the note
		MenuBuilder menu = (MenuBuilder) optionsMenu(viewer);
		menu.performIdentifierAction(R.id.itemSend, 0);
		MenuBuilder targets = (MenuBuilder) menu.findItem(R.id.itemSend).getSubMenu();
		assertEquals(3, targets.size()); // SetShareActivity, the mail app, this app's ShareEditNote
		targets.performItemAction(targets.getItem(1), 0);
		// Item 1 of the three targets is the mail app.
		Intent toMail = shadowOf(viewer).getNextStartedActivity();
		assertEquals("com.example.mail.Compose", toMail.getComponent().getClassName());
		// The note's text travels to the mail app as EXTRA_TEXT.
		assertEquals("带上会议记录", toMail.getStringExtra(Intent.EXTRA_TEXT));
		targets.performItemAction(targets.getItem(0), 0);
		SetShareActivity set = next(viewer, SetShareActivity.class);
		pickOnlyContactAndShare(set);
		waitUntil(finished(set));

		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("zhengshi@example.com", "pw"));
		ViewShareActivity view = syncedShares();
		// The second tab lists single shared notes in lvNote, with the note at position 1 behind
		// its header.
		view.getActionBar().selectTab(view.getActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		ListView notes = (ListView) view.findViewById(R.id.lvNote);
		assertEquals("读书笔记", ((NoteInfo) notes.getAdapter().getItem(1)).note_title);
		notes.performItemClick(null, 1, 1);
		waitUntil(started(view));
		ShareTxtEditNote editor = next(view, ShareTxtEditNote.class);
		assertEquals("带上会议记录", ((NoteEditor) editor.findViewById(R.id.etContent)).getText().toString());
		// The shared note has no edit item, so the contact can only read it.
		assertNull(optionsMenu(editor).findItem(R.string.edit));
	}

	@Test
	public void invitedAddressGetsAReadShareAndTheSharerAsContact() throws Exception {
		NoteInfo note = ownerWithNote("qianqi@example.com", "sunba@example.com", "周末野餐");
		SetShareActivity set = Robolectric.buildActivity(SetShareActivity.class, shareIntent(note.catalog_id)).setup().get();
		shadowOf(set).clickMenuItem(R.string.add_share_contact);
		// The invite path runs three screens, each started for a result; the results are handed
		// back below in reverse order.
		ShadowActivity.IntentForResult toAdd = shadowOf(set).getNextStartedActivityForResult();
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, toAdd.intent).setup().get();
		// This row starts AddInviteActivity for a result.
		add.findViewById(R.id.llFromACount).performClick();
		ShadowActivity.IntentForResult toInvite = shadowOf(add).getNextStartedActivityForResult();
		AddInviteActivity invite = Robolectric.buildActivity(AddInviteActivity.class, toInvite.intent).setup().get();
		typeContact(invite, "钱七", "qianqi@example.com");
		// The field name is mActioniMode in this activity, spelled as it stands.
		ActionMode mode = ReflectionHelpers.getField(invite, "mActioniMode");
		mode.getMenu().performIdentifierAction(R.string.share, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 只读
		waitUntil(finished(invite));
		// AddContactActivity finishes once AddInviteActivity's result arrives, and
		// SetShareActivity finishes once AddContactActivity's arrives.
		shadowOf(add).receiveResult(toInvite.intent, shadowOf(invite).getResultCode(), null);
		assertTrue(add.isFinishing());
		shadowOf(set).receiveResult(toAdd.intent, shadowOf(add).getResultCode(), null);
		waitUntil(finished(set));

		ShareNoteList list = openSharedNotebook("qianqi@example.com");
		assertEquals("周末野餐", onlyNote(list).note_title);
		// No add_note item, so the invited contact got a read-only share.
		assertNull(optionsMenu(list).findItem(R.string.add_note));
		// the sharer came down as a contact: the filter offers all shares and the sharer's
		ViewShareActivity view = Robolectric.buildActivity(ViewShareActivity.class).setup().get();
		IcsSpinner filter = (IcsSpinner) view.getActionBar().getCustomView();
		// Entry 0 is the all-shares choice and entry 1 the sharer, who came down as a contact.
		assertEquals(2, filter.getAdapter().getCount());
		assertEquals("sunba@example.com", ((PersonContact) filter.getAdapter().getItem(1)).contact_name);
	}

	@Test
	public void shareTakenBackInManageShareOnTheOwnersOtherDeviceIsGoneForTheContact() throws Exception {
		NoteInfo note = ownerWithNote("chenyi@example.com", "chuer@example.com", "旅行计划");
		knownContact("chenyi@example.com");
		Intent share = new Intent(RuntimeEnvironment.getApplication(), SetShareActivity.class);
		share.putExtra("CATALOG_ID", note.note_id); // as the note's share action sends it
		share.putExtra("IS_CATALOG", false);
		share.putExtra("FROM_NOTE", true);
		SetShareActivity set = Robolectric.buildActivity(SetShareActivity.class, share).setup().get();
		pickOnlyContactAndShare(set);
		waitUntil(finished(set));

		// on his other device the owner's contacts, shares and the note come down with a sync
		TestSupport.newDevice();
		// chuer is the owner; the sync on this device brings down his contacts, his shares and the
		// note.
		assertEquals(0, TestSupport.login("chuer@example.com", "pw"));
		syncedShares();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), TxtEditNote.class);
		open.putExtra("NOTE", note);
		TxtEditNote viewer = Robolectric.buildActivity(TxtEditNote.class, open).setup().get();
		// onCreateOptionsMenu runs first, as it would before a user could pick the info item.
		optionsMenu(viewer);
		shadowOf(viewer).clickMenuItem(R.id.itemInfo);
		// The info dialog's tvEditShare opens ManageShareActivity for this note.
		ShadowDialog.getLatestDialog().findViewById(R.id.tvEditShare).performClick();
		ManageShareActivity manage = next(viewer, ManageShareActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ListView shared = (ListView) manage.findViewById(R.id.lvShare);
		assertEquals("chenyi@example.com", ((PersonContact) shared.getAdapter().getItem(0)).contact_name);
		// Clicking the only row, chenyi, marks that share to be taken back when finish is pressed.
		shared.getChildAt(0).performClick();
		shadowOf(manage).clickMenuItem(R.string.finish);
		waitUntil(finished(manage));

		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("chenyi@example.com", "pw"));
		ViewShareActivity view = syncedShares();
		view.getActionBar().selectTab(view.getActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		// With no shared notes left, the contact's lvNote is hidden rather than shown empty.
		assertEquals(View.GONE, view.findViewById(R.id.lvNote).getVisibility());
	}

	@Test
	public void contactsRenamedAndDeletedComeDownOnTheOtherDevice() throws Exception {
		assertEquals(0, TestSupport.login("weiyi@example.com", "pw"));
		// Two phone numbers become the user's contacts on the server.
		knownContact("13900000001");
		knownContact("13900000002");
		String notebook = GlobalVar.getUserinfo().default_catalog_id;
		SetShareActivity set = Robolectric.buildActivity(SetShareActivity.class, shareIntent(notebook)).setup().get();
		shadowOf(set).clickMenuItem(R.string.edit_contact);
		Intent toEdit = shadowOf(set).getNextStartedActivityForResult().intent;
		EditContactActivity edit = Robolectric.buildActivity(EditContactActivity.class, toEdit).setup().get();
		ListView contacts = rows(edit, 2);
		// The rename dialog reuses the etDecryptPsw field for the nickname.
		contacts.getChildAt(0).findViewById(R.id.btnEdit).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.etDecryptPsw)).setText("老魏");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((CheckBox) contacts.getChildAt(1).findViewById(R.id.cbContact)).setChecked(true);
		ActionMode mode = ReflectionHelpers.getField(edit, "mActionMode");
		mode.getMenu().performIdentifierAction(R.string.del, 0);
		// Waits until the delete leaves one row.
		rows(edit, 1);
		// This sync uploads the rename and the delete before the device is replaced.
		syncedShares();

		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("weiyi@example.com", "pw"));
		syncedShares();
		EditContactActivity other = Robolectric.buildActivity(EditContactActivity.class).setup().get();
		// The remaining contact keeps its number as name and carries the new nickname.
		PersonContact left = (PersonContact) rows(other, 1).getAdapter().getItem(0);
		assertEquals("13900000001", left.contact_name);
		assertEquals("老魏", left.contact_nick_name);
	}

	@Test
	public void inviteRefusesAMissingNameAndAnInvalidAddress() throws Exception {
		assertEquals(0, TestSupport.login("zhoujiu@example.com", "pw"));
		Intent intent = shareIntent(GlobalVar.getUserinfo().default_catalog_id);
		AddInviteActivity invite = Robolectric.buildActivity(AddInviteActivity.class, intent).setup().get();
		// An empty name is refused before the address is looked at.
		typeContact(invite, "", "wu@example.com");
		assertEquals(invite.getString(R.string.please_input_contact_name), ShadowToast.getTextOfLatestToast());
		// Each value fails differently: an address with no dot after the @, ten digits where the
		// valid numbers in this file have eleven, and free text; each gets the error_contact
		// toast.
		for (String address : new String[] { "wu@example", "1380000000", "not an address" }) {
			typeContact(invite, "吴十", address);
			assertEquals(address, invite.getString(R.string.error_contact), ShadowToast.getTextOfLatestToast());
		}
		// Nothing was added and no action mode opened, since that only follows a picked contact.
		assertEquals(0, ((ListView) invite.findViewById(R.id.lvContacts)).getAdapter().getCount());
		assertNull(ReflectionHelpers.getField(invite, "mActioniMode"));
	}

	@Test
	public void deviceContactsAreFilteredByNameOrPinyinInitials() throws Exception {
		// The fake provider is registered under the ContactsContract authority so the screen's
		// address book query reaches it.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		assertEquals(0, MainPro.OpenDB(RuntimeEnvironment.getApplication()));
		ActivityController<ImportContactActivity> screen = Robolectric.buildActivity(ImportContactActivity.class, shareIntent("x")).setup();
		ImportContactActivity imp = screen.get();
		final ListView contacts = (ListView) imp.findViewById(android.R.id.list);
		// The six provider rows group by _id into three contacts, so the list is complete at three
		// entries.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return contacts.getAdapter() != null && contacts.getAdapter().getCount() == 3;
			}
		});
		SearchView search = (SearchView) optionsMenu(imp).getItem(0).getActionView();
		// Each pair is a query and the name expected first; zs matches the initials of two names,
		// and every other query matches one.
		String[][] cases = { { "zs", "张三" }, { "lisi", "李四" }, { "李", "李四" }, { "zsf", "张三丰" } };
		for (String[] c : cases) {
			search.setQuery(c[0], false);
			assertEquals(c[0], c[1], ((ContactInfo) contacts.getAdapter().getItem(0)).name);
			// The count is 2 only for zs and 1 for every other query.
			assertEquals(c[0], c[0].equals("zs") ? 2 : 1, contacts.getAdapter().getCount());
		}
		// the phone is turned: the screen is made again and still lists the whole address book
		final ListView turned = (ListView) screen.recreate().get().findViewById(android.R.id.list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return turned.getAdapter() != null && turned.getAdapter().getCount() == 3;
			}
		});
	}

	/** The device's address book: 张三 and 张三丰 with phone numbers, 李四 with an e-mail. */
	public static class DeviceContacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The query ignores its URI, projection, selection and order and returns the same six
			// rows each time; rows with the same _id make one contact.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "mimetype", "data1" });
			c.addRow(new Object[] { 1, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "张三" });
			c.addRow(new Object[] { 1, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "13800000001" });
			c.addRow(new Object[] { 2, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "李四" });
			c.addRow(new Object[] { 2, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "lisi@example.com" });
			c.addRow(new Object[] { 3, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "张三丰" });
			c.addRow(new Object[] { 3, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "13800000003" });
			return c;
		}

		public boolean onCreate() {
			// Returning true marks the provider as loaded; the write methods below change nothing.
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The contact registers; then the owner logs in on a new device and writes a note in his notebook. */
	private static NoteInfo ownerWithNote(String contact, String owner, String title) throws Exception {
		// The contact logs in first so its account exists; the new device then drops that login
		// before the owner logs in and adds a note whose text later tests compare with the share.
		assertEquals(0, TestSupport.login(contact, "pw"));
		TestSupport.newDevice();
		assertEquals(0, TestSupport.login(owner, "pw"));
		return TestSupport.addTextNote(null, title, "带上会议记录");
	}

	/** The contact, added on another device, is known to the server. */
	private static void knownContact(String address) {
		// The address is stored as the contact name, added locally and uploaded; both calls must
		// return 0.
		PersonContact pc = new PersonContact();
		pc.contact_name = address;
		ArrayList<PersonContact> pcs = new ArrayList<PersonContact>();
		pcs.add(pc);
		assertEquals(0, SharePro.AddPersonContacts(pcs));
		assertEquals(0, SharePro.UploadContacts(new StringBuilder()));
	}

	/** The contact list of the activity once it shows n rows. */
	private static ListView rows(Activity activity, final int n) throws Exception {
		// The list is waited on by its child views, so n counts rows laid out, not adapter items.
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == n;
			}
		});
		return list;
	}

	private static void pickOnlyContactAndShare(SetShareActivity set) throws Exception {
		// The one row must already be shown before it is clicked, which rows checks.
		rows(set, 1).getChildAt(0).performClick();
		ActionMode mode = ReflectionHelpers.getField(set, "mActionMode");
		mode.getMenu().performIdentifierAction(R.string.share, 0);
	}

	/** What NoteList sends to share a notebook. */
	private static Intent shareIntent(String catalogId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetShareActivity.class);
		intent.putExtra("CATALOG_ID", catalogId);
		// IS_CATALOG true marks the id as a notebook rather than a note.
		intent.putExtra("IS_CATALOG", true);
		return intent;
	}

	private static void typeContact(AddInviteActivity invite, String name, String address) {
		// Idling first runs work posted earlier so the fields and list are ready.
		shadowOf(Looper.getMainLooper()).idle();
		EditText etName = (EditText) invite.findViewById(R.id.etName);
		shadowOf(invite).setCurrentFocus(etName);
		etName.setText(name);
		((EditText) invite.findViewById(R.id.etContact)).setText(address);
		// Clicking add-more validates the name and address and, if both pass, adds a row to
		// lvContacts.
		invite.findViewById(R.id.tvAddMoreContact).performClick();
	}

	/** On a new device the user logs in, syncs in ViewShareActivity and opens the shared notebook. */
	private static ShareNoteList openSharedNotebook(String user) throws Exception {
		TestSupport.newDevice();
		assertEquals(0, TestSupport.login(user, "pw"));
		ViewShareActivity view = syncedShares();
		ListView catalogs = (ListView) view.findViewById(R.id.lvCatalog);
		// Exactly one shared notebook is expected for the user.
		assertEquals(1, catalogs.getAdapter().getCount());
		catalogs.performItemClick(null, 0, 0);
		return next(view, ShareNoteList.class);
	}

	/** ViewShareActivity after its sync item was used. */
	private static ViewShareActivity syncedShares() throws Exception {
		final ViewShareActivity view = Robolectric.buildActivity(ViewShareActivity.class).setup().get();
		// Clearing old toasts keeps an earlier sync_finish from ending the wait before this sync
		// is done.
		ShadowToast.reset();
		shadowOf(view).clickMenuItem(R.string.sync);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(view.getString(R.string.sync_finish));
			}
		});
		return view;
	}

	/** Starts the activity that from started next, as Android would. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// taken only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The notes listed (after the month header); there must be exactly one. */
	private static NoteInfo onlyNote(ShareNoteList list) {
		ListView notes = (ListView) list.findViewById(R.id.lvNote);
		ArrayList<NoteInfo> found = new ArrayList<NoteInfo>();
		// Headers are skipped by keeping only NoteInfo items.
		for (int i = 0; i < notes.getAdapter().getCount(); i++)
			if (notes.getAdapter().getItem(i) instanceof NoteInfo)
				found.add((NoteInfo) notes.getAdapter().getItem(i));
		assertEquals(1, found.size());
		return found.get(0);
	}

	/** The options menu as the activity fills it when the menu is shown. */
	private static Menu optionsMenu(Activity activity) {
		// A bare MenuBuilder is filled by onCreateOptionsMenu without any menu being shown.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private static Callable<Boolean> started(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		};
	}

	private static Callable<Boolean> finished(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/** Runs the main looper until done, while background tasks work (bounded). */
	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// At most 200 rounds, each advancing the looper clock 50 ms and sleeping 20 ms so
		// background threads progress: about 4 s of real time and 10 s of looper time before
		// giving up.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// A condition still false after the last round fails the test here.
		assertTrue(done.call());
	}
}
