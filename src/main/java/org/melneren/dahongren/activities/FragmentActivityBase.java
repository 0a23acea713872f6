/*
 * Base activity for the app's screens. onCreate runs DaHongRen's injection for the subclass and,
 * when the layout has an activity_title view, forwards its clicks to onTitleClick. setInProgress
 * creates a single ProgressDialog on first use, and onDestroy dismisses it. toast drops null or
 * empty text. Of the TaskCallback methods, only comeException acts: it turns DHRNetException types
 * into messages, and for type 3 also brings up ActivityMain. The other callbacks are empty, for
 * subclasses to override.
 */
package org.melneren.dahongren.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.melneren.dahongren.DHRNetException;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;

import priv.tb.magi.Injection;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskCallback;

public class FragmentActivityBase extends FragmentActivity implements
        Injection, TaskCallback<Object> {
    private ProgressDialog progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclasses shown never call setContentView and use their views right after
        // super.onCreate, so they depend on this call. The title lookup below also comes after it.
        DaHongRen.get(this).injectAct(this);
        View title = findViewById(R.id.activity_title);
        if (title != null) {
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTitleClick(v.getId());
                }
            });
        }
    }

    /**
     * Uses the window token of edit, so edit must be attached to a window.
     */
    protected void hideInput(EditText edit) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * The default handles only title_left_txt, by finishing; subclasses override this to react to
     * other ids.
     */
    protected void onTitleClick(int type) {
        switch (type) {
            case R.id.title_left_txt:
                finish();
                break;
        }
    }

    /**
     * Repeated true calls reuse the one dialog and call show again. false dismisses it only when
     * it is showing, so calling false before any true does nothing.
     */
    protected void setInProgress(boolean busy) {
        if (busy) {
            if (progress == null) {
                progress = new ProgressDialog(this);
                progress.setTitle(R.string.loading);
                progress.setMessage(getString(R.string.please_wait));
            }
            progress.show();
        } else {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }
    }

    /**
     * Null or empty text shows nothing, so callers can pass a message that may be missing without
     * checking it first.
     */
    protected void toast(String msg) {
        if (msg != null && msg.length() > 0) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        if (progress != null) {
            progress.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void comeSignal(Task<?> task, int type, Object signal) {
    }

    @Override
    public void comeResult(Task<?> task, Object result) {
    }

    @Override
    public void comeException(Task<?> task, Throwable t) {
        // Types 0 and 2 share the server-error text, 1 gets the network-error text and -2 the
        // unknown-error text. Any other type, and any exception that is not a DHRNetException,
        // gets no toast.
        if (t instanceof DHRNetException) {
            DHRNetException e = (DHRNetException) t;
            switch (e.type()) {
                case 0:
                case 2:
                    toast(getString(R.string.server_error));
                    break;
                case 1:
                    toast(getString(R.string.network_error));
                    break;
                case 3:
                    toast("需要登录！");
                    // CLEAR_TOP closes the screens above ActivityMain when it is already in the
                    // task. This activity makes no finish call of its own here.
                    Intent i = new Intent(this, ActivityMain.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                case -2:
                    toast(getString(R.string.unknow_error));
                    break;

            }
        }
        // Every throwable is logged, whether or not a toast was shown.
        t.printStackTrace();
    }

    @Override
    public void comeCancellation(Task<?> task) {
    }

    @Override
    public void comeLast(Task<?> task) {
    }
}
