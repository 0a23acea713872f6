/*
 * Sets or changes the withdrawal password. The boolean "data" extra says whether one already
 * exists. onCreate nulls the unused worker, and in set mode the old-password field too, so later
 * code picks the request by whether old is null. The right title action checks the old password,
 * the new one and its confirmation before sending.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.R;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.activity_edit_cash_pswd)
public class ActivityEditCashPswd extends FragmentActivityBase {
	@ViewInject(R.id.edit_cash_pswd)
	EditText pswd;
	@ViewInject(R.id.edit_pswd_old)
	EditText old;
	@ViewInject(R.id.edit_pswd_confirm)
	EditText confirm;

	@WorkerInject(id = 0, methodId = 14)
	TaskWorker<DHRRsp> set;
	@WorkerInject(id = 1, methodId = 15)
	TaskWorker<DHRRsp> change;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a password already set means this screen changes it instead of setting it
		boolean hasSet = getIntent().getBooleanExtra("data", false);
		// With a password already set only change is used; otherwise the old field is hidden and
		// dropped.
		if (hasSet) {
			set = null;
		} else {
			old.setVisibility(View.GONE);
			old = null;
			change = null;
		}
	}

	@Override
	protected void onTitleClick(int id) {
		if (id == R.id.title_left_txt) {
			finish();
		} else {
			String oldString = null;
			if (old != null) {
				oldString = old.getText().toString();
				// Fewer than 8 characters is rejected; longer input passes.
				if (oldString.length() < 8) {
					toast("请输入原有效8位提现密码！");
					return;
				}
			}
			String pswdString = pswd.getText().toString();
			if (pswdString.length() < 8) {
				toast("请设置有效的8位提现密码！");
				return;
			}
			String confirmString = confirm.getText().toString();
			if (!pswdString.equals(confirmString)) {
				toast("两次输入的提现密码不一致");
			} else {
				hideInput(pswd);
				// old is null only in set mode, where set is the worker left in place.
				if (old == null) {
					set.workOn(pswdString);
				} else {
					change.workOn(oldString, pswdString);
				}
				setInProgress(true);
			}
		}
	}

	@Override
	public void comeResult(Task<?> task, Object result) {
		DHRRsp rsp = (DHRRsp) result;
		toast(rsp.info);
		if (rsp.code == 0) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void comeLast(Task<?> task) {
		setInProgress(false);
	}
}
