package com.nd.android.note;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.rj.common.login.NdLoginplatform;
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
		ctx.deleteDatabase("note.db");
		ctx.deleteDatabase("Config.cfg");
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}
}
