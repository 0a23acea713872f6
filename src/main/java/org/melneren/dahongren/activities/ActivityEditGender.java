/*
 * Lets the user pick male or female and saves a change. The current value comes from the byte
 * "data" extra. The male and female rows carry tags 1 and 2, which onClick reads to move the check
 * mark. Saving sends the new value and returns it as "data" on success, while an unchanged value
 * just closes.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.R;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.activity_edit_gender)
public class ActivityEditGender extends FragmentActivityBase implements View.OnClickListener {
	@ViewInject(R.id.txt_female)
	TextView female;
	@ViewInject(R.id.txt_male)
	TextView male;
	/**
	 * Value passed in; compared on save so an unchanged pick sends nothing.
	 */
	private byte oldSex;
	private byte sex;
	@WorkerInject(id = 0, methodId = 13)
	TaskWorker<DHRRsp> update;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 1 = male, 2 = female
		sex = (oldSex = getIntent().getByteExtra("data", (byte) 0));
		if (oldSex == 1) {
			male.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_selected, 0);
		} else if (oldSex == 2) {
			female.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_selected, 0);
		}
		male.setTag((byte) 1);
		male.setOnClickListener(this);
		female.setTag((byte) 2);
		female.setOnClickListener(this);
	}

	protected void onTitleClick(int id) {
		if (id == R.id.title_left_txt) {
			finish();
		} else if ((sex != 2) && (sex != 1)) {
			toast("请选择你的性别");
		} else if (sex == oldSex) {
			finish();
		} else {
			update.workOn(null, sex, null);
			setInProgress(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Re-tapping the checked row changes nothing.
		byte select = (Byte) v.getTag();
		if (select != sex) {
			sex = select;
			if (sex == 1) {
				male.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_selected, 0);
				female.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				male.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				female.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_selected, 0);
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
			// datas[1] is the sex byte passed as the second workOn argument.
			data.putExtra("data", (Byte) datas[1]);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void comeLast(Task<?> task) {
		setInProgress(false);
	}
}
