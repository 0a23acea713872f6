/*
 * Logs in with phone and password and starts the registration or password-reset flow. doLogin
 * checks the input before starting the login worker. onActivityResult either finishes at once
 * after a registration that returned no credentials, or fills the fields with the returned
 * credentials and logs in. A successful login reply finishes with RESULT_OK, and comeLast clears
 * the progress state.
 */
package org.melneren.dahongren.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.R;
import org.melneren.dahongren.Utils;

import priv.tb.magi.UIEvent;
import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(events = @UIEvent(views = { R.id.btn_register, R.id.txt_forget_pswd,
		R.id.btn_login }), layout = R.layout.activity_login)
public class ActivityLogin extends FragmentActivityBase implements View.OnClickListener {

	@ViewInject(R.id.edit_phone)
	EditText account;
	@ViewInject(R.id.edit_pswd)
	EditText pswd;

	@WorkerInject(id = 0, methodId = 1)
	TaskWorker<DHRRsp> login;

	private void doLogin() {
		// A null result means the input was rejected, and the login stops there.
		String phone = Utils.getInputMobile(this.account.getText().toString());
		if (phone == null)
			toast(getString(R.string.invalid_phone));
		else {
			String pswdStr = this.pswd.getText().toString();
			// An empty password gets its own message; otherwise at least 8 characters are needed.
			if (pswdStr.length() == 0)
				toast(getString(R.string.empty_pswd));
			else if (pswdStr.length() < 8) {
				toast(getString(R.string.invalid_pswd));
			} else {
				this.login.workOn(phone, pswdStr);
				setInProgress(true);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_forget_pswd:
		case R.id.btn_register:
			Intent intent = new Intent(this, ActivityFindOrReg.class);
			// 1 = register, 2 = reset password
			intent.putExtra(ActivityFindOrReg.EXTRA_TYPE,
					v.getId() == R.id.btn_register ? (byte) 1
							: (byte) 2);
			// The clicked view id's lower 16 bits (all FragmentActivity allows) serve as the
			// request code, so onActivityResult can tell registration from reset.
			startActivityForResult(intent, v.getId() & 0xffff);
			break;
		case R.id.btn_login:
			doLogin();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes are compared using the same 16-bit mask applied when the flow was started.
		if (((requestCode == (R.id.btn_register & 0xffff)) || (requestCode == (R.id.txt_forget_pswd & 0xffff)))
				&& (resultCode == RESULT_OK)) {
			String phone = data.getStringExtra(ActivityFindOrReg.RES_EXTRA_PHONE);
			String password = data.getStringExtra(ActivityFindOrReg.RES_EXTRA_PSWD);
			// A registration that returns null phone and password means the flow needs no login
			// here, so this screen closes with RESULT_OK.
			if ((requestCode == (R.id.btn_register & 0xffff)) && (phone == null)
					&& (password == null)) {
				setResult(RESULT_OK);
				finish();
			} else {
				// Otherwise the returned credentials are filled in and go through the usual checks
				// before login.
				this.account.setText(phone);
				this.pswd.setText(password);
				doLogin();
			}
		}
	}

	@Override
	public void comeResult(Task<?> task, Object result) {
		if (task.id() == 0) {
			DHRRsp rsp = (DHRRsp) result;
			toast(rsp.info);
			if (rsp.code == 0) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void comeLast(Task<?> task) {
		// Clears the progress shown by doLogin once the task ends, whether it succeeded or failed.
		setInProgress(false);
	}

}
