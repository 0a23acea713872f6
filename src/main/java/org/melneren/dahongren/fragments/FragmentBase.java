/*
 * Builds a base fragment whose view comes from the DaHongRen injector and which takes task
 * callbacks for its subclasses. The only callback with behaviour is comeException: it turns
 * DHRNetException types into toasts and, for type 3, returns to ActivityMain. Its toast and
 * hideInput helpers need the fragment to be attached to an activity.
 */
package org.melneren.dahongren.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.melneren.dahongren.DHRNetException;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;
import org.melneren.dahongren.activities.ActivityMain;

import priv.tb.magi.Injection;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskCallback;

public class FragmentBase extends Fragment implements TaskCallback<Object>,
		Injection {

	/**
	 * A null or empty message shows nothing, so callers can pass server text straight through.
	 */
	protected void toast(String msg) {
		if (msg != null && msg.length() > 0) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	protected void hideInput(EditText edit) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Subclasses call this first, so injected view fields are set before they are used.
		return DaHongRen.get(getActivity()).injectFragment(this);
	}

	@Override
	public void comeSignal(Task<?> task, int type, Object signal) {

	}

	@Override
	public void comeResult(Task<?> task, Object result) {

	}

	@Override
	public void comeException(Task<?> task, Throwable t) {
		// Other throwables and unlisted types show no toast, but the stack trace is still printed.
		if (t instanceof DHRNetException) {
			DHRNetException e = (DHRNetException) t;
			switch (e.type()) {
			// login required
			case 3:
				toast("需要登录！");
				Intent intent = new Intent(getActivity(), ActivityMain.class);
				// CLEAR_TOP finishes the activities above an existing ActivityMain instead of
				// stacking a new copy on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case 1:
				toast(getString(R.string.network_error));
				break;
			case 0:
			case 2:
				toast(getString(R.string.server_error));
				break;
			case -2:
				toast(getString(R.string.unknow_error));
				break;
			}
		}
		t.printStackTrace();
	}

	@Override
	public void comeCancellation(Task<?> task) {

	}

	@Override
	public void comeLast(Task<?> task) {

	}

}
