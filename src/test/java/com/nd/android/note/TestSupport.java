package com.nd.android.note;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.ScreenManager;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.view.ScreenBroadCastReceiver;
import com.nd.rj.common.login.NdLogin91Assistant;
import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.EncryptTool;
import com.nd.rj.common.login.dbreposit.CfgDBHelper;
import com.nd.stubserver.LocalServer;

/** What the host gives the app in the tests: the local server, a network, an SD card, and a fresh device. */
public class TestSupport {
	private static LocalServer server;

	/** The local server, started once, with the app pointed at it by the note.server setting. */
	public static LocalServer server() throws IOException {
		if (server == null) {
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
		SqliteHelper.close();
		ReflectionHelpers.setStaticField(SqliteHelper.class, "mDB", null);
		ReflectionHelpers.setStaticField(SqliteHelper.class, "mDBHelper", null);
		ReflectionHelpers.setStaticField(GlobalVar.class, "userinfo", null);
		ReflectionHelpers.setStaticField(appHttpServer.class, "mInstance", null);
		ReflectionHelpers.setStaticField(com.nd.rj.common.login.LoginPro.class, "mLoginPro", null);
		ReflectionHelpers.setStaticField(com.nd.android.note.business.LoginPro.class, "mInstance", null);
		ReflectionHelpers.setStaticField(NdLoginplatform.class, "mLogin", null);
		ReflectionHelpers.setStaticField(CfgDBHelper.class, "m_Instance", null);
		MainPro.SoftPin = null;
		ReflectionHelpers.setStaticField(ScreenManager.class, "instance", null);
		ReflectionHelpers.setStaticField(ScreenBroadCastReceiver.class, "mInstance", null);
		GlobalVar.pinConfirm = true;
		GlobalVar.waitstoptickthread = false;
		ctx.deleteDatabase("note.db");
		ctx.deleteDatabase("Config.cfg");
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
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
}
