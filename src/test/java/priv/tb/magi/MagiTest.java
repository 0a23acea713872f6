/*
 * Checks the Magi injector on an activity, a support fragment and plain objects. Targets opt in by
 * implementing Injection. UIInject on the class gives a layout and listener wiring. Field
 * annotations give views (ViewInject) and task workers (WorkerInject), bound by method id on the
 * Magi or by method name on the target. Listener calls and delivered task results are appended to
 * the shared calls list, which is cleared before each test, so each test asserts on their order.
 * One SubMagi instance serves every test.
 */
package priv.tb.magi;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskCallback;
import priv.tb.magi.task.TaskWorker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Magi's injection of activities, fragments and plain objects. */
@RunWith(RobolectricTestRunner.class)
public class MagiTest {
	/**
	 * Static so the handlers in the nested classes can reach it; setUp clears it so no test sees
	 * another's entries.
	 */
	static final List<String> calls = new ArrayList<>();

	static class BaseMagi extends Magi {
		/**
		 * Ids 1 and 2 are what WorkerInject methodId refers to.
		 */
		@MethodInject(1)
		String one(String s) { return "base one " + s; }

		@MethodInject(2)
		String two() { return "two on " + getClass().getSimpleName(); }
	}

	/** Its method 1 shadows the superclass's. */
	static class SubMagi extends BaseMagi {
		/**
		 * Uses the same id 1 as the base class; the test expects "sub one x", so the subclass's
		 * method wins.
		 */
		@MethodInject(1)
		String shadow(String s) { return "sub one " + s; }
	}

	/**
	 * Its two() reports getClass, so "two on SubMagi" shows the worker ran on this instance.
	 */
	static final SubMagi magi = new SubMagi();

	/** Not an Injection: its field is left alone. */
	public static class PlainActivity extends Activity {
		/**
		 * InjectedActivity inherits this field, and the test expects it to stay null: fields
		 * declared on a class that is not itself an Injection are left alone.
		 */
		@ViewInject(R.id.txt_code)
		TextView notInjected;
	}

	/**
	 * An event with no handler goes to the target's own listener interface, here onClick for the
	 * copy button; type 1 is touch and type 2 is item click. Of the two views in the last entry,
	 * only the inner list is an AdapterView, so only it gets the handler.
	 */
	@UIInject(layout = R.layout.activity_invitation_code, events = {
			@UIEvent(views = R.id.btn_copy),
			@UIEvent(handler = "onShare", views = R.id.btn_share),
			@UIEvent(type = 1, handler = "onTouchCode", views = R.id.txt_code),
			@UIEvent(type = 1, views = R.id.activity_title), // not an OnTouchListener: skipped
			@UIEvent(type = 2, handler = "onItem", views = { R.id.pull_list, android.R.id.list }) })
	public static class InjectedActivity extends PlainActivity implements Injection, View.OnClickListener {
		@ViewInject(R.id.txt_code)
		TextView code;
		@WorkerInject(id = 1, methodId = 1)
		TaskWorker<String> one;
		@WorkerInject(id = 2, methodId = 2)
		TaskWorker<String> two;
		// Resolved by name and parameter type on the activity, so the private twice(String) runs
		// on this instance.
		@WorkerInject(id = 3, methodName = "twice", methodParams = String.class)
		TaskWorker<String> byName;
		// No method has this name, so the field stays null.
		@WorkerInject(id = 4, methodName = "missing")
		TaskWorker<String> none;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// After this call code is the same view that findViewById returns, so the layout and
			// views are in place from here on.
			magi.injectAct(this);
		}

		public void onClick(View v) { calls.add("click tag " + v.getId()); }

		private void onShare(View v) { calls.add("click share " + v.getId()); }

		// Returning true consumes the touch, and dispatchTouchEvent passes that true back to the
		// test.
		private boolean onTouchCode(View v, MotionEvent e) { calls.add("touch code"); return true; }

		private void onItem(AdapterView<?> parent, View v, int position, long id) { calls.add("item " + position); }

		private String twice(String s) { return s + s + " on " + getClass().getSimpleName(); }
	}

	/**
	 * No handlers are named, so the fragment's own OnTouchListener and OnItemClickListener take
	 * both events.
	 */
	@UIInject(layout = R.layout.activity_simple_pull_list, events = {
			@UIEvent(type = 1, views = R.id.activity_title),
			@UIEvent(type = 2, views = android.R.id.list) })
	public static class InjectedFragment extends Fragment implements Injection, View.OnTouchListener,
			AdapterView.OnItemClickListener, TaskCallback<Object> {
		@ViewInject(android.R.id.list)
		ListView list;
		@WorkerInject(id = 5, methodId = 2)
		TaskWorker<String> two;
		ViewGroup.LayoutParams params;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The test expects FrameLayout.LayoutParams here, which match the host's content frame
			// that the fragment is added to.
			View v = magi.injectFragment(this);
			params = v.getLayoutParams();
			return v;
		}

		// Returns false, so the touch is recorded but not consumed.
		public boolean onTouch(View v, MotionEvent event) { calls.add("touch tag"); return false; }

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) { calls.add("item tag " + position); }

		public void comeSignal(Task<?> task, int type, Object signal) {}

		// Results of the fragment's worker reach it here because it implements TaskCallback.
		public void comeResult(Task<?> task, Object result) { calls.add("result " + task.id() + " " + result); }

		public void comeException(Task<?> task, Throwable t) {}

		public void comeCancellation(Task<?> task) {}

		public void comeLast(Task<?> task) {}
	}

	static class Plain {
		@WorkerInject(id = 6, methodId = 2)
		TaskWorker<String> notInjected;
	}

	/**
	 * Its own worker field is injected, but Plain's field is not, since Plain is no Injection.
	 */
	static class Target extends Plain implements Injection {
		@WorkerInject(id = 7, methodName = "hello")
		TaskWorker<String> hello;

		private String hello() { return "hello"; }
	}

	/**
	 * The same worker as Target's, but this class is a TaskCallback, so the result is delivered
	 * and recorded.
	 */
	static class Listening extends Target implements TaskCallback<String> {
		public void comeSignal(Task<?> task, int type, Object signal) {}

		public void comeResult(Task<?> task, String result) { calls.add("result " + task.id() + " " + result); }

		public void comeException(Task<?> task, Throwable t) {}

		public void comeCancellation(Task<?> task) {}

		public void comeLast(Task<?> task) {}
	}

	@Before
	public void setUp() {
		calls.clear();
	}

	/**
	 * A single ACTION_DOWN at (1, 1) is enough to reach an OnTouchListener.
	 */
	private static MotionEvent down() {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
	}

	/**
	 * get(true) waits for the result; the sleep lets the pool thread post its callbacks, and
	 * idling the main looper then runs them.
	 */
	private static void settle(Task<?> task) throws Exception {
		task.get(true);
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void activityGetsLayoutViewsListenersAndWorkers() throws Exception {
		// setup runs through onCreate, where the injection happens.
		InjectedActivity act = Robolectric.buildActivity(InjectedActivity.class).setup().get();
		assertSame(act.findViewById(R.id.txt_code), act.code);
		assertNull(act.notInjected);

		act.findViewById(R.id.btn_copy).performClick();
		act.findViewById(R.id.btn_share).performClick();
		assertTrue(act.code.dispatchTouchEvent(down()));
		// The activity is no OnTouchListener, so this touch reaches no handler and adds nothing to
		// calls.
		act.findViewById(R.id.activity_title).dispatchTouchEvent(down());
		// the pull-to-refresh wrapper is no AdapterView and is passed over; its inner list gets it
		ListView list = (ListView) act.findViewById(android.R.id.list);
		list.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList("click tag " + R.id.btn_copy, "click share " + R.id.btn_share, "touch code", "item 2"), calls);

		// by id on the Magi, the subclass's method first; by name on the activity; an unknown name gives none
		assertEquals("sub one x", act.one.workOn("x").get(true));
		assertEquals("two on SubMagi", act.two.workOn().get(true));
		Task<String> task = act.byName.workOn("y");
		assertEquals("yy on InjectedActivity", task.get(true));
		assertNull(act.none);
		settle(task); // the activity is no TaskCallback: no callback, nothing breaks
		assertEquals(4, calls.size());
	}

	@Test
	public void fragmentGetsContainerParamsListenersAndCallbacks() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		InjectedFragment fragment = new InjectedFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the transaction now, so onCreateView and the injection have happened before the
		// assertions.
		host.getSupportFragmentManager().executePendingTransactions();
		assertTrue(fragment.params instanceof FrameLayout.LayoutParams);
		assertSame(fragment.getView().findViewById(android.R.id.list), fragment.list);

		fragment.getView().findViewById(R.id.activity_title).dispatchTouchEvent(down());
		fragment.list.performItemClick(null, 1, 1);
		// The worker bound by method id 2 runs on the Magi, and its result comes back to the
		// fragment's comeResult.
		settle(fragment.two.workOn());
		assertEquals(Arrays.asList("touch tag", "item tag 1", "result 5 two on SubMagi"), calls);
	}

	@Test
	public void plainObjectsGetWorkersOnlyBelowInjection() throws Exception {
		Target target = new Target();
		// Only fields declared on classes at or below an Injection are injected.
		magi.injectWorkers(target);
		assertNull(target.notInjected);
		settle(target.hello.workOn());
		assertTrue(calls.isEmpty());

		Listening listening = new Listening();
		magi.injectWorkers(listening);
		settle(listening.hello.workOn());
		assertEquals(Arrays.asList("result 7 hello"), calls);
	}
}
