package com.nd.android.note;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.nd.android.common.FileFun;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.ScreenManager;
import com.nd.android.note.common.backtask.BackSyncThread;
import com.nd.android.note.common.backtask.UploadNoteController;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.view.Loading;
import com.nd.android.note.view.ScreenBroadCastReceiver;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.view.NoteList;
import com.nd.rj.common.login.NdLogin91Assistant;
import com.nd.rj.common.login.NdLogin91Platform;
import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.EncryptTool;
import com.nd.rj.common.login.dbreposit.CfgDBHelper;
import com.nd.stubserver.LocalServer;

/** What the host gives the app in the tests: the local server, a network, an SD card, and a fresh device. */
public class TestSupport {
	private static LocalServer server;
	private static Object serverOf;
	private static final AtomicInteger tasks = new AtomicInteger();
	/** Runs the app's AsyncTasks one after another on a background thread, as AsyncTask.execute does, counting them. */
	private static final Executor taskCounter = new Executor() {
		public void execute(final Runnable task) {
			tasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				public void run() {
					try {
						task.run();
					} finally {
						tasks.decrementAndGet();
					}
				}
			});
		}
	};

	/** The local server of this test, with the app pointed at it by the note.server setting. */
	public static LocalServer server() throws IOException {
		// each test (a new application) gets a new server; its devices within the test share it
		if (server == null || serverOf != RuntimeEnvironment.getApplication()) {
			if (server != null)
				server.stop();
			serverOf = RuntimeEnvironment.getApplication();
			server = LocalServer.start(0);
			System.setProperty("note.server", "http://127.0.0.1:" + server.port());
		}
		return server;
	}

	/**
	 * A fresh device: no app data, the app's process-wide state dropped (Robolectric keeps static
	 * fields from test to test), a Wi-Fi network and a new, mounted SD card.
	 */
	public static void newDevice() throws IOException {
		Context ctx = RuntimeEnvironment.getApplication();
		newProcess();
		ctx.deleteDatabase("note.db");
		ctx.deleteDatabase("Config.cfg");
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	/** The app's process ends and a new one starts: its static state is dropped, its data kept. */
	public static void newProcess() {
		SqliteHelper.close();
		CfgDBHelper.getInstance().close();
		ReflectionHelpers.setStaticField(SqliteHelper.class, "mDB", null);
		ReflectionHelpers.setStaticField(SqliteHelper.class, "mDBHelper", null);
		ReflectionHelpers.setStaticField(GlobalVar.class, "userinfo", null);
		ReflectionHelpers.setStaticField(appHttpServer.class, "mInstance", null);
		ReflectionHelpers.setStaticField(com.nd.rj.common.login.LoginPro.class, "mLoginPro", null);
		ReflectionHelpers.setStaticField(com.nd.android.note.business.LoginPro.class, "mInstance", null);
		ReflectionHelpers.setStaticField(NdLoginplatform.class, "mLogin", null);
		ReflectionHelpers.setStaticField(CfgDBHelper.class, "m_Instance", null);
		ReflectionHelpers.setStaticField(UploadNoteController.class, "mInstance", null);
		ReflectionHelpers.setStaticField(com.nd.rj.common.login.atomoperation.OperUserInfo.class, "mAtom", null);
		ReflectionHelpers.setStaticField(NdLogin91Platform.class, "mInstance", null);
		MainPro.SoftPin = null;
		ReflectionHelpers.setStaticField(ScreenManager.class, "instance", null);
		ReflectionHelpers.setStaticField(ScreenBroadCastReceiver.class, "mInstance", null);
		ReflectionHelpers.setStaticField(BackSyncThread.class, "mInstance", null);
		ReflectionHelpers.setStaticField(BackSyncThread.class, "isRunning", false);
		GlobalVar.pinConfirm = true;
		GlobalVar.waitstoptickthread = false;
		ShadowPausedAsyncTask.overrideExecutor(taskCounter);
	}

	/** Runs the main looper until the app's AsyncTasks are done and it waits on nothing (at most 20 s). */
	public static void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 4000; i++) {
			main.idle();
			if (tasks.get() == 0 && main.isIdle())
				return;
			Thread.sleep(5);
		}
	}

	/**
	 * Logs the user in on this device as the login screen does after the user typed name and
	 * password (the login SDK's cookie, the account platform, then the note server); the user is
	 * made on the local server when new. Returns 0 or the app's error code.
	 */
	public static int login(String name, String password) throws Exception {
		server();
		Context ctx = RuntimeEnvironment.getApplication();
		int ret = MainPro.OpenDB(ctx);
		if (ret != 0)
			return ret;
		UserInfo user = new UserInfo();
		user.setUserName(name);
		user.setUserPassMixedMd5(EncryptTool.getMD5str(password, "GB2312").toLowerCase());
		NdLogin91Assistant assistant = new NdLogin91Assistant(ctx);
		assistant.doInit();
		assistant.doLogin(name, user.getUserPassMixedMd5(), null);
		ret = com.nd.rj.common.login.LoginPro.getInstance(ctx).userLoginByCookie(0, assistant.getCookie(), user, null, new StringBuilder());
		return ret != 0 ? ret : MainPro._LoginApp(user.getSessionId(), user.getUserName(), user.getUapUid());
	}

	/** Starts the app as the launcher does: its launcher activity Loading, past its 200 ms splash. */
	public static Loading start() {
		Loading loading = Robolectric.buildActivity(Loading.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return loading;
	}

	/** The intent of the activity the app started last, which must be of the class. */
	public static Intent started(Class<? extends Activity> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	/** The activity the app started last, which must be of the class, created and shown as Android does. */
	public static <T extends Activity> ActivityController<T> next(Class<T> cls) {
		return Robolectric.buildActivity(cls, started(cls)).setup();
	}

	/** Runs the main looper until the app's progress dialog (doWithProgress) has closed, at most 10 s. */
	public static void waitProgress() throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (!(d instanceof ProgressDialog) || !d.isShowing())
				return;
			Thread.sleep(10);
		}
	}

	/**
	 * Adds a text note with its text file, and a jpg item for each photo given, to the notebook
	 * (null: the user's default one), as the editor saves one.
	 */
	public static NoteInfo addTextNote(String catalogId, String title, String text, byte[]... photos) {
		NoteInfo note = new NoteInfo();
		note.user_id = GlobalVar.getUserinfo().user_id;
		note.catalog_id = catalogId != null ? catalogId : GlobalVar.getUserinfo().default_catalog_id;
		note.note_title = title;
		note.items = new ArrayList<ItemInfo>();
		for (int i = 0; i <= photos.length; i++) {
			ItemInfo item = new ItemInfo();
			item.item_id = PubFun.GetGUID();
			item.item_type = i == 0 ? 61 : 53;
			item.item_ext = i == 0 ? "txt" : "jpg";
			byte[] data = i == 0 ? text.getBytes(StandardCharsets.UTF_8) : photos[i - 1];
			StringBuilder path = new StringBuilder();
			PubFunction.getItemDocPath(MainPro.GetUserName(note.user_id), item.item_id, item.item_ext, path);
			FileFun.bytesSaveToFile(data, new File(path.toString()));
			item.item_size = data.length;
			note.items.add(item);
		}
		if (MainPro.AddTextNote(note) != 0)
			throw new IllegalStateException("note not added");
		return note;
	}

	/** Runs the main looper until done holds (the app's worker threads post their results to it); false after 10 s. */
	public static boolean idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** The user's default notebook opened from the home screen (Main starts NoteList so). */
	public static NoteList notebook() {
		Intent intent = new Intent().putExtra("CATALOG_INFO", MainPro.GetCatalogInfo(GlobalVar.getUserinfo().default_catalog_id));
		return Robolectric.buildActivity(NoteList.class, intent).setup().get();
	}

	/** Taps the note of that title in the list; returns the intent of the editor the list starts. */
	public static Intent tap(NoteList list, String title) {
		ListView lv = (ListView) list.findViewById(R.id.lvNote);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof NoteInfo && title.equals(((NoteInfo) o).note_title))
				lv.performItemClick(null, i, 0);
		}
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}
}
