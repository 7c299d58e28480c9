/*
 * Checks that the app's default uncaught-exception handler stores a crash thrown on a background
 * thread in the local crash table and still passes it to the handler it replaced. It then checks
 * that the upload service sends the stored crash to the local server and empties the table. setUp
 * prepares a fresh device and server before the application context is read.
 */
package com.nd.crashcollection.lib;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;

import com.nd.android.note.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CrashCollectionTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
		TestSupport.server();
		ctx = RuntimeEnvironment.getApplication();
	}

	/** NoteApp installed the handler: a crash on a thread is stored, and the handler before it still runs. */
	@Test
	public void crashOnAThreadIsStoredAndUploaded() throws Exception {
		final Throwable[] seenByPrevious = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashHandler);
		// The replaced handler is swapped through reflection for one that only records the
		// throwable, so the chain is observable without the real previous handler running inside
		// the test JVM.
		java.lang.reflect.Field previous = CrashHandler.class.getDeclaredField("mDefaultHandler");
		previous.setAccessible(true);
		Object before = previous.get(handler);
		previous.set(handler, new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				seenByPrevious[0] = e;
			}
		});
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {
					throw new IllegalStateException("boom in the background 后台出错");
				}
			});
			t.start();
			// The handler runs on the dying thread before it terminates, so after join returns the
			// crash is already stored.
			t.join();
		} finally {
			// Restored in finally so later tests keep the real chain even if start or join throws.
			previous.set(handler, before);
		}
		assertNotNull(seenByPrevious[0]);
		List<CrashInfo> stored = new CrashInfoSQLiteHelper(ctx).getCrashInfo(5);
		// Exactly one row: the crash was stored once, typed by the exception's class name.
		assertEquals(1, stored.size());
		assertEquals(IllegalStateException.class.getName(), stored.get(0).getCrashType());
		assertTrue(stored.get(0).getCrashInfo().contains("boom in the background 后台出错"));

		// the next start uploads it to the crash server, which confirms it, and the table empties
		Robolectric.buildIntentService(UploadCrashInfoService.class, new Intent(ctx, UploadCrashInfoService.class))
				.create().get().onHandleIntent(null);
		// onHandleIntent runs synchronously here, so by the next line the table is empty and the
		// server has received the crash; the Chinese text in crash_info shows it survived the
		// upload intact.
		assertTrue(new CrashInfoSQLiteHelper(ctx).getCrashInfo(5).isEmpty());
		assertTrue(((Map<?, ?>) TestSupport.server().crashes().get(0)).get("crash_info").toString().contains("后台出错"));
	}
}
