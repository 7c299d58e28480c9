package com.nd.android.note;

import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.android.note.view.Main;
import com.nd.rj.common.login.view.NdLogin;

/**
 * The start command (mvn -B -q test -Dtest=Start): the host's part only. It starts the local
 * server with the note.server setting pointing at it, makes an account there, launches the
 * manifest's launcher activity as Android does on a fresh install, follows each activity the app
 * starts and prints what each screen shows; on the login screen it types the account and presses
 * 登录, as the user would; it ends at Main.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final String NAME = "demo@mail.example", PASSWORD = "demo1234";
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private int toasts;

	@Test
	public void start() throws Exception {
		TestSupport.newDevice();
		register("http://127.0.0.1:" + TestSupport.server().port() + "/user");
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (Activity screen = follow(launch); screen != null; screen = follow(waitForNext())) {
			show(screen);
			if (screen instanceof Main)
				return;
			if (screen instanceof NdLogin) {
				((EditText) screen.findViewById(com.nd.rj.common.R.id.etAccount)).setText(NAME);
				((EditText) screen.findViewById(com.nd.rj.common.R.id.etPassword)).setText(PASSWORD);
				System.out.println("> 输入帐号 " + NAME + " 和密码，点“登录”");
				screen.findViewById(com.nd.rj.common.R.id.login).performClick();
			}
		}
		throw new AssertionError("Main was not reached");
	}

	/** The account, made on the account platform as its own web page would: POST user. */
	private static void register(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		OutputStream out = c.getOutputStream();
		out.write(("{\"username\":\"" + NAME + "\",\"password\":\"" + PASSWORD + "\",\"nickname\":\"demo\",\"rsa\":\"0\"}").getBytes("UTF-8"));
		out.close();
		System.out.println("(local server " + url + ": account " + NAME + " registered, HTTP " + c.getResponseCode() + ")");
	}

	/** Lets the app run and time pass (up to 30 s) until it starts an activity; null if it starts none. */
	private Intent waitForNext() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			TestSupport.settle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
				return next;
			showToasts();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return null;
	}

	/** Starts the activity as Android does: the one in front pauses, the new one shows, those behind stop or end. */
	private Activity follow(Intent intent) throws Exception {
		if (intent == null)
			return null;
		if (!stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing())
			stack.get(stack.size() - 1).pause();
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(stack)) {
			if (c == stack.get(stack.size() - 1) || c.get().isFinishing())
				c.stop();
			if (c.get().isFinishing()) {
				c.destroy();
				stack.remove(c);
			}
		}
		stack.add(next);
		return next.get();
	}

	/** The activity and the texts shown on it (an empty field shows its hint, a password dots). */
	private void show(Activity screen) {
		System.out.println("== " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
		showToasts();
	}

	private static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			String text = e.getText().toString();
			if (e.getTransformationMethod() instanceof PasswordTransformationMethod)
				text = text.replaceAll(".", "•");
			System.out.println("   [" + (text.length() > 0 ? text : e.getHint()) + "]");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("   " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}

	private void showToasts() {
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("   (提示) " + ShadowToast.getTextOfLatestToast());
		}
	}
}
