/*
 * Withdraws cash from a balance that arrives in cents through the EXTRA_AVAILABLE extra. A watcher
 * on the amount field trims the text to two decimals and caps it at the balance. It keeps the
 * result in cents in lastInput, which the price label mirrors. The withdraw button checks the
 * range and opens a bottom password dialog; typing the eighth password character sends lastInput
 * and the password through the draw worker. A successful reply subtracts the sent amount from the
 * balance and resets the field, while isFromInner marks edits made by the code so the watcher
 * ignores them.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.R;

import priv.tb.magi.UIEvent;
import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.activity_draw_cash, events = @UIEvent(views = { R.id.txt_draw_all, R.id.btn_draw_now }))
public class ActivityDrawCash extends FragmentActivityBase implements View.OnClickListener, TextWatcher {
	
	
	public static final String EXTRA_AVAILABLE = "available";
	public static final String WEB_URL = "http://help-center.example/help/withdraw";
	@ViewInject(R.id.edit_draw_amount)
	EditText  amount;
	@ViewInject(R.id.txt_jifen_available)
	TextView  canDraw;
	@ViewInject(R.id.txt_draw_rmb)
	TextView  price;
	// Balance that can still be withdrawn, in cents; 0 when the extra is missing.
	private int available;
	// amount currently entered, in cents
	private int lastInput = 0;

	@WorkerInject(id = 0, methodId = 21)
	TaskWorker<DHRRsp> draw;
	// True while the code itself rewrites the amount text, so afterTextChanged returns early
	// instead of reprocessing its own edit.
	private boolean isFromInner = false;
	// Created on the first valid withdraw tap and reused afterwards.
	private PswdDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		available = getIntent().getIntExtra(EXTRA_AVAILABLE, 0);
		canDraw.setText(String.format("%s：%.2f元", getString(R.string.jifen_cancash),
				available / 100f));
		price.setText("0.00元");
		amount.addTextChangedListener(this);
	}

	@Override
	protected void onTitleClick(int id) {
		super.onTitleClick(id);
		if(id == R.id.title_right_txt){
			Intent i= new Intent(this,ActivityWebView.class);
			i.putExtra("title", getString(R.string.md_right));
			i.putExtra("url", WEB_URL);
			startActivity(i);
		}
	}

	@Override
	public void onClick(View v) {
		// Fills in the whole balance, e.g. 1050 cents becomes "10.5". The text goes through
		// setAmountInner, so the watcher skips it and lastInput has to be set here directly.
		if (v.getId() == R.id.txt_draw_all) {
			setAmountInner(Float.toString(available / 100f));
			setInput(available);
		} else {
			// lastInput is in cents, so only 100 to 20000 inclusive, 1 to 200 yuan, opens the
			// dialog.
			if (lastInput < 100) {
				toast("提现金额不得低于1元");
			} else if (lastInput > 20000) {
				toast("单次体现金额不得超过200元");
			} else {
				hideInput(amount);
				if (dialog == null) {
					dialog = new PswdDialog(this);
				}
				dialog.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	public class PswdDialog extends Dialog implements Runnable, TextWatcher {
		private EditText editPswd;

		public PswdDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(context).inflate(
					R.layout.layout_cash_pswd_dialog, null, false);
			editPswd = (EditText) view.findViewById(R.id.edit_cash_pswd);
			setContentView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			Window dialogWindow = getWindow();
			dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			dialogWindow.setGravity(Gravity.BOTTOM);
			dialogWindow.setWindowAnimations(R.style.mystyle);
			setCanceledOnTouchOutside(true);
		}

		@Override
		public void onAttachedToWindow() {
			// Schedules run() 300 ms later to focus the field and raise the keyboard; removing any
			// pending run first keeps repeated attaches from queuing it twice.
			editPswd.addTextChangedListener(this);
			editPswd.removeCallbacks(this);
			editPswd.postDelayed(this, 300);
		}

		@Override
		public void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// The watcher is removed before the text is cleared, so the reset never reaches
			// afterTextChanged and the next show starts empty.
			editPswd.removeTextChangedListener(this);
			editPswd.setText("");
		}

		@Override
		public void run() {
			editPswd.setFocusable(true);
			editPswd.setFocusableInTouchMode(true);
			editPswd.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) editPswd
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(editPswd, InputMethodManager.SHOW_IMPLICIT);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// submit as soon as the full 8-digit password is entered
			if (s.length() == 8) {
				// The dialog closes before the request, and the progress state stays on until
				// comeLast.
				this.dismiss();
				setInProgress(true);
				draw.workOn(lastInput, s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	private void setInput(int input) {
		if (lastInput != input) {
			// Only a changed value touches the label, e.g. 1050 shows "10.50元".
			lastInput = input;
			price.setText(String.format("%.2f元", input / 100f));
		}
	}

	private void setAmountInner(String set) {
		isFromInner = true;
		amount.setText(set);
		Editable info = amount.getText();
		Selection.setSelection(info, info.length());
		isFromInner = false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (isFromInner) {
			return;
		}
		System.out.println("s:" + s.toString());
		// Each s.replace below fires this watcher again; the flag makes those nested calls return
		// at once.
		isFromInner = true;
		float input = 0.00f;
		if (s.length() != 0) {
			DecimalFormat df = new DecimalFormat("0.00");
			df.setRoundingMode(RoundingMode.DOWN);
			// keep at most two decimal places
			if (s.toString().contains(".")) {
				// Example: "12.345" has its dot at index 2 and length 6, so 3 decimals; it is cut
				// to its first 5 chars, "12.34".
				if (s.length() - 1 - s.toString().indexOf(".") > 2) {
					s.replace(0, s.length(),
									s.toString().subSequence(0,
											s.toString().indexOf(".") + 3));
				}
			}
			try {
				input = Float.parseFloat(s.toString());
			} catch (Exception e) {
				e.printStackTrace();
				// Text that won't parse, such as a lone ".", is replaced by the last valid amount.
				input = lastInput / 100f;
				s.replace(0, s.length(), Float.toString(input));
			}
			// clamp to the available amount
			if (input * 100 > available) {
				input = available / 100f;
				s.replace(0, s.length(), Float.toString(input));
			}
		}
		// Rounding rather than truncating keeps float error in input * 100 from dropping a cent;
		// empty text leaves input at 0.
		setInput(Math.round(input * 100));
		isFromInner = false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void comeResult(Task<?> task, Object result) {
		DHRRsp info = (DHRRsp) result;
		toast(info.info);
		if (info.code == 0) {
			// objs[0] is the cents amount handed to draw.workOn, so the balance drops by what was
			// sent even if the field changed meanwhile.
			Object[] objs = draw.getParamsFromTask(task);
			Integer use = (Integer) objs[0];
			available -= use.intValue();
			canDraw.setText(String.format("%s：%.2f元", getString(R.string.jifen_cancash),
					available / 100f));
			setAmountInner("0");
			setInput(0);
		}
		// Set after every reply, successful or not.
		setResult(Activity.RESULT_OK);
	}

	@Override
	public void comeLast(Task<?> task) {
		setInProgress(false);
	}
}
