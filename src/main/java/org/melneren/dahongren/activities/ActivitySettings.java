/*
 * Handles the settings screen's clicks: logging out, calling the support number, opening the Q&A
 * text and opening the about page. Logout and call share one AlertDialog, built on first use. Each
 * of them sets a new message and positive action before showing it, and onDestroy dismisses it.
 * The Q&A text is read whole from an asset and handed to ActivityWebView; if reading fails the
 * user sees a toast instead.
 */
package org.melneren.dahongren.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;

import priv.tb.magi.UIEvent;
import priv.tb.magi.UIInject;

@UIInject(layout = R.layout.activity_settings, events = {
        @UIEvent(views = {R.id.btn_logout, R.id.layout_clear_cache,
                R.id.layout_contact_us, R.id.txt_question_answer,
                R.id.txt_about_us})})
public class ActivitySettings extends FragmentActivityBase implements View.OnClickListener {
    public static final String ABOUT_US_URL = "http://service.example/help/aboutus";
    // The one dialog used by both the logout and the call prompts. It is created on first use and
    // reused afterwards, so neither prompt may rely on settings left by the other.
    private AlertDialog dialog;
    private String tel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; both the call prompt text and the tel: URI use it.
        tel = getString(R.string.contact_tel);
    }

    // Reads the whole Q&A.txt asset into a string through a 2048-char buffer. Any Throwable,
    // including a missing asset, is logged and gives null, which onClick turns into a toast. The
    // finally block closes both streams on every path, also after the return inside try.
    private String getQAndA() {
        BufferedReader in = null;
        StringWriter out = null;
        try {
            in = new BufferedReader(new InputStreamReader(getAssets().open(
                    "Q&A.txt")));
            out = new StringWriter();
            char[] data = new char[2048];
            // x holds the count from each read; the loop ends when read returns -1 at the end of
            // the stream.
            for (int x = 0; (x = in.read(data)) >= 0; ) {
                out.write(data, 0, x);
            }
            return out.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Cancelable, and its negative button has a null listener, so that button only closes the
    // dialog. The caller sets the message and the positive button.
    private AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setNegativeButton("取消", null);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logout:
                if (dialog == null) {
                    dialog = createDialog();
                }
                dialog.setMessage("是否确定注销当前账号？");
                // setButton replaces the positive listener on each call, so the shared dialog
                // always runs the action of whichever prompt opened it last.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    DaHongRen.get(ActivitySettings.this)
                                            .logoutUser();
                                    Intent i = new Intent(ActivitySettings.this,
                                            ActivityMain.class);
                                    // CLEAR_TOP closes the activities above an existing
                                    // ActivityMain in the task, and finish() removes this screen
                                    // as well.
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        });
                dialog.show();
                break;
            case R.id.txt_about_us:
                startActivity(new Intent(this, ActivityAboutUs.class));
                break;
            case R.id.layout_contact_us:
                if (dialog == null) {
                    dialog = createDialog();
                }
                dialog.setMessage(String.format("是否确定拨打电话:%s？", tel));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    Intent intent = new Intent(
                                            Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                                    startActivity(intent);
                                }
                            }
                        });
                dialog.show();
                break;
            case R.id.txt_question_answer:
                String content = getQAndA();
                if (content == null) {
                    toast("抱歉，读取失败");
                } else {
                    // The text reaches the web view inline under "data", not as a URL.
                    Intent i = new Intent(this, ActivityWebView.class);
                    i.putExtra("title",
                            getString(R.string.question_answer));
                    i.putExtra("data", content);
                    startActivity(i);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction so that a dialog still on screen does not leak its window.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
