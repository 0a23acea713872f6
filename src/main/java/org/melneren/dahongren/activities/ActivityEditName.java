/*
 * Edits the user's name. The current name from the "data" extra is prefilled with the cursor at
 * its end, and saving sends a non-empty, changed name through the update worker. On success the
 * name sent is returned as "data", while an unchanged name closes without a request.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.widget.EditText;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.R;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.activity_edit_name)
public class ActivityEditName extends FragmentActivityBase {
	@ViewInject(R.id.edit_user_name)
	EditText name;
	@WorkerInject(id = 0, methodId = 13)
	TaskWorker<DHRRsp> update;
	private String oldName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		oldName = getIntent().getStringExtra("data");
		if (oldName != null) {
			name.setText(oldName);
			Editable info = name.getText();
			Selection.setSelection(info, info.length());
		}
	}

	@Override
	protected void onTitleClick(int id) {
		if (id == R.id.title_left_txt) {
			finish();
		} else {
			String input = name.getText().toString();
			if ((input == null) || (input.length() == 0)) {
				toast("姓名不能为空！");
			} else if (input.equals(oldName)) {
				finish();
			} else {
				hideInput(name);
				update.workOn(input, (byte) 3, null);
				setInProgress(true);
			}
		}
	}

	@Override
	public void comeResult(Task<?> task, Object result) {
		DHRRsp rsp = (DHRRsp) result;
		toast(rsp.info);
		if (rsp.code == 0) {
			Object[] datas = update.getParamsFromTask(task);
			Intent data = new Intent();
			// datas[0] is the name given to workOn, not the field text, which may have changed
			// while waiting.
			data.putExtra("data", (String) datas[0]);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void comeLast(Task<?> task) {
		setInProgress(false);
	}
}
