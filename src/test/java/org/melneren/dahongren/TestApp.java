/*
 * Shared helpers for the Robolectric tests. They hold the single running server, start activities
 * the way the host would and chain them through started intents. They wait on the paused main
 * looper while work finishes on other threads. They also reach the client's @MethodInject calls by
 * id and make taps, pulls and link clicks from test code. All state is static, so tests that use
 * it must not overlap.
 */
package org.melneren.dahongren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.rules.ExternalResource;
import org.melneren.dahongren.activities.ActivityLaunch;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import dhrserver.DHRServer;
import priv.tb.magi.MethodInject;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the replacement server on server_url's port, the host's starting of activities,
 * and waiting for Magi's pool and the paused main looper.
 */
public class TestApp {
	/**
	 * The running server, or null when stopped; tests read lastCode and codeLife through it.
	 */
	public static DHRServer server;

	public static DHRServer startServer() throws Exception {
		// A new instance on every start, built from data.json, so after a restart anything the
		// earlier instance held in memory, such as login tokens, is gone.
		server = new DHRServer(8086, "stubs/server/data.json");
		server.start();
		return server;
	}

	/** The replacement server around each test: {@code @Rule public final TestApp.Server server = new TestApp.Server();} */
	public static class Server extends ExternalResource {
		@Override
		protected void before() throws Exception {
			// With the class used as a @Rule, this runs before each test method.
			startServer();
		}

		@Override
		protected void after() {
			// ExternalResource runs after even when the test fails, so the port is freed for the
			// next test.
			stopServer();
		}
	}

	public static void stopServer() {
		// The null check makes a second stop harmless, as when a test stops the server itself
		// before the rule does.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Registers and logs in a new user through the app's client, as the register screen does. */
	public static DHRUser register(Context context, String phone, String pswd) throws Exception {
		DaHongRen dhr = DaHongRen.get(context);
		dhr.sendCode(phone, (byte) 1);
		DHRRsp rsp = dhr.register(phone, pswd, server.lastCode(phone, 1), "");
		// Any refusal fails the calling test with the server's info; on success register has left
		// this user logged in.
		if (rsp.code != 0) {
			throw new AssertionError(rsp.info);
		}
		return dhr.getLoginUser();
	}

	/** The guide step of the user stored in DHRSP, which the next start reads. */
	public static int storedStep(Context context) {
		// Expects a stored user, as after register; the StepTask of that JSON is returned.
		String json = context.getSharedPreferences(ActivityLaunch.DHRSP_NAME, Context.MODE_PRIVATE).getString("loginUser", null);
		return new Gson().fromJson(json, DHRUser.class).StepTask;
	}

	/** Runs the main looper until the condition holds (work on other threads included). */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// A 10-second deadline; each round first idles the paused main looper so callbacks posted
		// from worker threads run, and only then checks the condition.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The short sleep gives other threads time to post their results before the next
			// round.
			Thread.sleep(10);
		}
	}

	/** Starts an activity as the host does, up to its window's focus. */
	public static <T extends Activity> T start(Class<T> klass, Intent intent) {
		// setup runs create, start, postCreate, resume and visible; windowFocusChanged(true) then
		// adds the focus change on top.
		ActivityController<T> c = Robolectric.buildActivity(klass, intent).setup();
		c.windowFocusChanged(true);
		// Runs whatever those callbacks posted to the main looper before the activity is handed
		// back.
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	/** Starts the activity that the given one asked for last, or returns null. */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity from) throws Exception {
		// Robolectric removes the intent it returns here, so each started intent is taken once; a
		// second call gives the next one or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Intents without a component (implicit ones) are not started.
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The texts of the visible TextViews (buttons and edits included) under a view. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// An INVISIBLE or GONE view hides its whole subtree, so nothing below it is collected.
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		// Buttons and EditTexts extend TextView, so their texts count; empty texts are skipped.
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		// Depth-first in child order, so the texts come out in layout order.
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				out.addAll(texts(g.getChildAt(i)));
			}
		}
		return out;
	}

	/** Calls the app's client by its method id, as a worker does, for the logged-in user. */
	public static DHRRsp call(Context context, int id, Object... params) throws Exception {
		// Finds the declared method whose @MethodInject id matches and invokes it on the client.
		// invoke unboxes arguments, so a byte parameter needs a (byte) cast at the call site, and
		// errors the method throws come wrapped in InvocationTargetException.
		for (Method m : DaHongRen.class.getDeclaredMethods()) {
			MethodInject inject = m.getAnnotation(MethodInject.class);
			if (inject != null && inject.value() == id) {
				return (DHRRsp) m.invoke(DaHongRen.get(context), params);
			}
		}
		throw new AssertionError("no call " + id);
	}

	/** A friend opens the logged-in user's shared link of the mission. */
	public static void click(Context context, int taskId) throws Exception {
		// Builds the link from server_url, the logged-in user's token as uid and the mission id;
		// opening and closing the stream is enough for the server to count a click.
		new URL(context.getString(R.string.server_url) + "t/v2?uid="
				+ DaHongRen.get(context).getLoginUser().token + "&tid=" + taskId).openStream().close();
	}

	/** A user's pull on a laid-out view: drags by dy pixels (down > 0, up < 0) and lets go. */
	public static void pull(View v, int dy) {
		// Eleven events over 110 ms from the centre: a down, ten moves of dy/10 each (with dy =
		// -600: -60, -120 … -600 px), then an up at dy.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Runs what the release posted, such as the start of a refresh.
		ShadowLooper.idleMainLooper();
	}
}
