/*
 * Runs a two-step phone verification flow for registration, password reset or cash-password
 * recovery, chosen by a byte extra. The step-one fragment calls onNext with a phone number, which
 * requests a code through the getCode worker. A successful reply swaps in step two with a
 * 60-second countdown, and step two calls complete, which hands off to the register, changePswd or
 * cashPswd worker according to type. Replies arrive in comeResult, keyed by worker id, and success
 * ends the activity with phone and password extras. The stored phone and the next allowed request
 * time are shared across these calls.
 */
package org.melneren.dahongren.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;
import org.melneren.dahongren.fragments.FragmentStepOne;
import org.melneren.dahongren.fragments.FragmentStepTwo;
import org.melneren.dahongren.widgets.ActivityTitle;

import priv.tb.magi.UIInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.activity_find_or_reg)
public class ActivityFindOrReg extends FragmentActivityBase
  implements View.OnClickListener
{
  private static final String STEP_TWO_TAG = "stepTwo";
  public static final String EXTRA_TYPE = "type";
  public static final String RES_EXTRA_PHONE = "phone";
  public static final String RES_EXTRA_PSWD = "pswd";
  /**
   * Flow mode read once in onCreate: 1 register, 2 reset, 3 cash password. Any other value shows
   * the register title, and complete then does nothing.
   */
  private byte type;
  /**
   * Phone the last code request was sent for; it is null until onNext runs, so getCode ignores
   * calls before that.
   */
  private String phone;
  /**
   * Wall-clock millis before which no new code is requested for the same phone; each successful
   * code reply sets it to now plus 60000.
   */
  private long nextGetTime = 0L;

  /**
   * Worker ids here are the task ids that comeResult and comeException switch on.
   */
  @WorkerInject(id=0, methodId=2)
  private TaskWorker<DHRRsp> getCode;

  @WorkerInject(id=1, methodId=0)
  private TaskWorker<DHRRsp> register;

  @WorkerInject(id=2, methodId=3)
  private TaskWorker<DHRRsp> changePswd;

  @WorkerInject(id=3, methodId=16)
  private TaskWorker<DHRRsp> cashPswd;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // 1 = register, 2 = reset password, 3 = find cash password
    this.type = getIntent().getByteExtra(EXTRA_TYPE, (byte) 1);
    ActivityTitle title = (ActivityTitle)findViewById(R.id.activity_title);
    title.setOnClickListener(this);
    FragmentStepOne fragmentStepOne = new FragmentStepOne();
    if (this.type == 3) {
      title.setTitle(R.string.find_cash_pswd);
      Bundle bundle = new Bundle();
      // In cash-password mode the logged-in account is passed to step one as its phone argument.
      bundle.putString("phone", DaHongRen.get(this).getLoginUser().Account);
      fragmentStepOne.setArguments(bundle);
    }
    else if (this.type == 2)
      title.setTitle(R.string.reset_pswd);
    else {
      title.setTitle(R.string.register);
    }

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(R.id.layout_container, fragmentStepOne);
    transaction.commit();
  }

  /**
   * Shows step two with count seconds left. If step two is already present, only its countdown
   * restarts, so repeated code replies do not stack fragments. The replace goes on the back stack
   * so the title's back text can return to step one.
   */
  private void toStepTwo(int count) {
    FragmentStepTwo fragmentStepTwo = (FragmentStepTwo)getSupportFragmentManager().findFragmentByTag(STEP_TWO_TAG);
    if (fragmentStepTwo != null)
    {
      fragmentStepTwo.startCountDown(count);
      return;
    }
    FragmentStepTwo stepTwo = new FragmentStepTwo();
    Bundle bundle = new Bundle();
    bundle.putByte("type", this.type);
    bundle.putInt(FragmentStepTwo.EXTRA_COUNTDOWN, count);
    stepTwo.setArguments(bundle);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.layout_container, stepTwo, STEP_TWO_TAG);
    transaction.addToBackStack(null);
    transaction.commit();
  }

  public void onNext(String _phone)
  {
    // Example: a code granted 20500 ms ago leaves time at 39500, so the same phone reopens step
    // two with 39 seconds instead of sending a request. A different phone or an expired wait sends
    // one.
    long time = this.nextGetTime - System.currentTimeMillis();
    if ((!_phone.equals(this.phone)) || (time <= 0L)) {
      this.phone = _phone;
      this.getCode.workOn(_phone, this.type);
      setInProgress(true);
    } else {
      toStepTwo((int)(time / 1000L));
    }
  }

  public void getCode() {
    // Resends for the stored phone; unlike onNext it neither checks the wait nor shows progress.
    if (this.phone == null) return;
    this.getCode.workOn(this.phone, this.type);
  }

  /**
   * Register passes phone, password, code and referral code, reset passes phone, password and
   * code, and cash-password mode sends only code and password.
   */
  public void complete(String code, String newPswd, String recommandCode) {
    switch (this.type)
    {
    default:
      break;
    case 1:
      setInProgress(true);
      this.register.workOn(this.phone, newPswd, code, recommandCode);
      break;
    case 2:
      this.changePswd.workOn(this.phone, newPswd, code);
      break;
    case 3:
      this.cashPswd.workOn(code, newPswd);
    }
  }

  private void setResult(String phone, String pswd)
  {
    Intent intent = new Intent();
    intent.putExtra(RES_EXTRA_PHONE, phone);
    intent.putExtra(RES_EXTRA_PSWD, pswd);
    setResult(RESULT_OK, intent);
    finish();
  }

  public void comeResult(Task<?> task, Object result)
  {
    setInProgress(false);
    DHRRsp rsp = (DHRRsp)result;
    toast(rsp.info);
    // Any non-zero code is a failure. For a code request, step two gets startCountDown(-1) if it
    // is present, and nothing else changes.
    if (rsp.code != 0) {
      if (task.id() == 0) {
        FragmentStepTwo stepTwo = (FragmentStepTwo)getSupportFragmentManager().findFragmentByTag(STEP_TWO_TAG);
        if (stepTwo != null) stepTwo.startCountDown(-1); 
      }
      return;
    }

    switch (task.id())
    {
    case 0:
      // Starts the 60-second wait that onNext compares against.
      this.nextGetTime = (System.currentTimeMillis() + 60000L);
      toStepTwo(60);
      break;
    case 1:
      if (rsp.data() == null) {
        // Task params keep workOn order, so index 0 is the phone and 1 the new password.
        Object[] params = this.register.getParamsFromTask(task);
        setResult((String)params[0], (String)params[1]); } else {
        // Null extras tell ActivityLogin to finish with RESULT_OK instead of logging in itself.
        setResult(null, null);
      }break;
    case 2:
      Object[] params = this.changePswd.getParamsFromTask(task);
      setResult((String)params[0], (String)params[1]);
      break;
    case 3:
      // Cash-password mode returns empty strings as both extras.
      setResult("", "");
    }
  }

  public void comeException(Task<?> task, Throwable t)
  {
    setInProgress(false);
    super.comeException(task, t);
    // Same countdown call as a failed code reply.
    if (task.id() == 0) {
      FragmentStepTwo stepTwo = (FragmentStepTwo)getSupportFragmentManager().findFragmentByTag(STEP_TWO_TAG);
      if (stepTwo != null) stepTwo.startCountDown(-1);
    }
  }

  public void onClick(View v)
  {
    // Only the title's left text acts as back: it pops step two if it is stacked, otherwise it
    // closes the activity.
    if (v.getId() != R.id.title_left_txt) return;
    FragmentManager manager = getSupportFragmentManager();
    if (manager.getBackStackEntryCount() > 0) manager.popBackStack(); else
      finish();
  }
}
