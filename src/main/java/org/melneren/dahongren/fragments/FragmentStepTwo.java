/*
 * Second step of a registration or password-change form: it checks a verification code, a new
 * password and the agreement box, then passes them with the invite code to the host activity.
 * Every click casts getActivity to ActivityFindOrReg, so the host must be that activity. The
 * arguments choose the mode and an optional running countdown. The nested CountDown reposts itself
 * on the get-code button once a second, and startCountDown lets the host restart it.
 */
package org.melneren.dahongren.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.melneren.dahongren.R;
import org.melneren.dahongren.activities.ActivityFindOrReg;
import org.melneren.dahongren.activities.ActivityWebView;

public class FragmentStepTwo extends Fragment implements View.OnClickListener {
	/**
	 * The agreement page, sent as the "url" extra.
	 */
	public static final String WEB_URL = "http://app.example/help/agreement";
	/**
	 * Argument key for the seconds left on the countdown; when it is absent the default -1 leaves
	 * the get-code button enabled with its normal text.
	 */
	public static final String EXTRA_COUNTDOWN = "count";

	/**
	 * Counts the button label down from a start value: start(60) shows 60, each run decrements and
	 * shows 59 down to 1, and the run that reaches 0 re-enables the button and restores its text.
	 */
	private static class CountDown implements Runnable {
		private Button btnGetCode;
		private int count;

		CountDown(Button btn) {
			btnGetCode = btn;
		}

		void start(int c) {
			if (c > 0) {
				this.count = c;
				btnGetCode.setEnabled(false);
				btnGetCode.setText(Integer.toString(c));
				// postDelayed runs this Runnable on the button's UI thread one second later, and
				// each run posts the next tick.
				btnGetCode.postDelayed(this, 1000);
			} else {
				this.count = 0;
				btnGetCode.setEnabled(true);
				btnGetCode.setText(R.string.get_code);
			}
		}

		/**
		 * Drops the pending tick so that no later run touches the button after its view is gone.
		 */
		void stop() {
			btnGetCode.removeCallbacks(this);
		}

		@Override
		public void run() {
			System.out.println("got tick..");
			if (--count > 0) {
				btnGetCode.setText(Integer.toString(count));
				btnGetCode.postDelayed(this, 1000);
			} else {
				btnGetCode.setEnabled(true);
				btnGetCode.setText(R.string.get_code);
			}
		}
	}

	private TextView rules;
	private CheckBox ckb;
	private Button btnDo;
	private EditText editInviteCode, editCode, editPswd;
	private CountDown counter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_step_two, container, false);
		btnDo = (Button) v.findViewById(R.id.btn_do);
		btnDo.setOnClickListener(this);

		Button btn = (Button) v.findViewById(R.id.btn_get_code);
		btn.setOnClickListener(this);
		counter = new CountDown(btn);
		ckb = (CheckBox) v.findViewById(R.id.ckb_agree);
		rules = (TextView) v.findViewById(R.id.txt_torules);
		rules.setOnClickListener(this);

		// 设置参数
		Bundle args = getArguments();
		// Type 1 means registration: the submit button shows the complete-register text and the
		// invite field is visible. Any other value switches to change-password and hides the
		// invite field.
		int type = args.getByte("type");
		btnDo.setText(type == 1 ? R.string.complete_register
				: R.string.change_pswd);
		editInviteCode = (EditText) v.findViewById(R.id.edit_invitecode);
		editInviteCode.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
		int count = args.getInt(EXTRA_COUNTDOWN, -1);
		counter.start(count);

		editCode = (EditText) v.findViewById(R.id.edit_code);
		editPswd = (EditText) v.findViewById(R.id.edit_pswd);
		return v;
	}

	public void startCountDown(int time) {
		counter.start(time);
	}

	@Override
	public void onDestroyView() {
		// Stop before the view is torn down so that queued ticks do not run against the destroyed
		// button.
		counter.stop();
		super.onDestroyView();
	}

	private void onDo() {
		ActivityFindOrReg act = (ActivityFindOrReg) getActivity();

		String code = editCode.getText().toString();
		// Checks run in a fixed order: code, then password, then agreement. The first failure
		// shows a toast and returns without calling the activity. A code needs at least 4
		// characters and a password at least 8.
		if (code.length() < 4) {
			Toast.makeText(act, R.string.invalid_code, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		String pswd = editPswd.getText().toString();
		if (pswd.length() < 8) {
			Toast.makeText(act, R.string.check_pswd_length, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (!ckb.isChecked()) {
			Toast.makeText(act, R.string.uncheckagreement, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Read in both modes; in change-password mode the field is hidden and its text is passed
		// as it stands.
		String inviteCode = editInviteCode.getText().toString();
		act.complete(code, pswd, inviteCode);
	}

	@Override
	public void onClick(View v) {
		ActivityFindOrReg act = (ActivityFindOrReg) getActivity();
		switch (v.getId()) {
		case R.id.btn_get_code:
			// The button is disabled at once and shows the sending text, so further taps do
			// nothing until start or startCountDown runs again.
			counter.btnGetCode.setEnabled(false);
			counter.btnGetCode.setText(R.string.code_sending);
			act.getCode();
			break;
		case R.id.txt_torules:
			Intent i = new Intent(getActivity(), ActivityWebView.class);
			i.putExtra("title", getString(R.string.dhr_xieyi));
			i.putExtra("url", WEB_URL);
			startActivity(i);
			break;
		case R.id.btn_do:
			onDo();
			break;
		}
	}
}
