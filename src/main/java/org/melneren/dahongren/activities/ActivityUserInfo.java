/*
 * Displays the logged-in user's profile taken from DaHongRen and keeps the screen rows and the
 * user object in step with what the editor activities return. onCreate fills the text views, the
 * phone number and the avatar. onClick puts the current value into the EXTRA_DATA extra for the
 * matching editor, and onActivityResult writes the returned value back into both user and the row.
 * The find-password link is clickable only while a cash password is set, and it is switched on in
 * place once the first one is saved.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.melneren.dahongren.AreaInfo;
import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;

import priv.tb.magi.UIEvent;
import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;

/**
 * Shows the logged-in user's profile. Each editable row starts an editor for result, with the
 * clicked view id's lower 16 bits as the request code, and onActivityResult routes on that id.
 */
@UIInject(layout = R.layout.activity_user_info, events = @UIEvent(views = {
        R.id.layout_user_name, R.id.layout_user_gender, R.id.layout_user_area,
        R.id.layout_user_wexin, R.id.layout_user_cash_pswd}))
public class ActivityUserInfo extends FragmentActivityBase implements View.OnClickListener {
    public static final String WEB_URL = "http://service.example/help/wechat";
    public static final String EXTRA_DATA = "data";

    // These views are read right after super.onCreate, which relies on the injection run there
    // having filled them.
    @ViewInject(R.id.txt_user_nick)
    TextView nick;
    @ViewInject(R.id.txt_user_gender)
    TextView gender;
    @ViewInject(R.id.txt_user_weixin)
    TextView weixin;
    @ViewInject(R.id.txt_user_cash_pswd)
    TextView pswd;
    @ViewInject(R.id.txt_user_area)
    TextView area;

    private DHRUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = DaHongRen.get(this).getLoginUser();
        // Without a logged-in user the screen closes; the return keeps the code below from reading
        // a null user.
        if (user == null) {
            finish();
            return;
        }
        nick.setText(user.NickName);
        setGender(user.Sex);
        pswd.setText(user.IsSetAccountPwd == 1 ? "修改" : "未设置");
        weixin.setText(user.IsBindWX == 1 ? "" : "未绑定");
        area.setText(String.format("%s %s", user.Province, user.City));
        // The find-password link is not among the annotated click views, so it reacts only when
        // this listener is set. Otherwise it is grayed out and made unclickable.
        if (user.IsSetAccountPwd == 1) {
            findViewById(R.id.txt_find_cash_pswd).setOnClickListener(this);
        } else {
            View v = findViewById(R.id.txt_find_cash_pswd);
            v.setBackgroundColor(getResources().getColor(R.color.disable_gray));
            v.setClickable(false);
        }
        TextView tel = (TextView) findViewById(R.id.txt_user_phone);
        tel.setText(user.Tel);
        ImageView face = (ImageView) findViewById(R.id.img_user_face);
        int size = getResources().getDimensionPixelSize(R.dimen.user_face_size);
        // The same default drawable covers both loading and failure. The image is scaled to a
        // size-by-size square and center-cropped.
        Picasso.with(this).load(user.HeadImgUrl).placeholder(R.drawable.img_logo_default)
                .error(R.drawable.img_logo_default).resize(size, size).centerCrop().into(face);
    }

    // Codes 1 and 2 each have their own label. Any other value, such as the 3 used as a default in
    // onActivityResult, gets the third label.
    private void setGender(byte sex) {
        String name;
        switch (sex) {
            case 1:
                name = "男";
                break;
            case 2:
                name = "女";
                break;
            default:
                name = "保密";
                break;
        }
        gender.setText(name);
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.layout_user_name:
                i = new Intent(this, ActivityEditName.class);
                i.putExtra(EXTRA_DATA, user.NickName);
                break;
            case R.id.layout_user_gender:
                i = new Intent(this, ActivityEditGender.class);
                i.putExtra(EXTRA_DATA, user.Sex);
                break;
            case R.id.layout_user_area:
                i = new Intent(this, ActivityEditArea.class);
                AreaInfo info = new AreaInfo();
                info.id = user.areaIdValue;
                info.province = user.Province;
                info.city = user.City;
                i.putExtra(EXTRA_DATA, info);
                break;
            case R.id.layout_user_wexin:
                i = new Intent(this, ActivityWebView.class);
                i.putExtra("title",
                        getString(R.string.userinfo_bindwx));
                i.putExtra("url", WEB_URL);
                break;
            case R.id.layout_user_cash_pswd:
                i = new Intent(this, ActivityEditCashPswd.class);
                // The editor gets true when a password already exists (IsSetAccountPwd == 1) and
                // false otherwise.
                i.putExtra(EXTRA_DATA, user.IsSetAccountPwd == 1 ? true : false);
                break;
            // Reached only through the listener set in onCreate or onActivityResult.
            // onActivityResult has no case for this id, so its result changes nothing here.
            case R.id.txt_find_cash_pswd:
                i = new Intent(this, ActivityFindOrReg.class);
                i.putExtra(ActivityFindOrReg.EXTRA_TYPE, (byte) 3);
                break;
        }
        if (i != null) {
            // The request code is the clicked view id's lower 16 bits (FragmentActivity allows no
            // more), matched by the cases in onActivityResult.
            startActivityForResult(i, v.getId() & 0xffff);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a canceled editor, leaves user and the rows
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // the view ids' upper 16 bits put back
            switch (requestCode | (R.id.layout_user_area & ~0xffff)) {
                // Example: if both ids have the upper half 0x7f0a, a click on 0x7f0a0042 sends
                // 0x0042, and 0x0042 | 0x7f0a0000 gives back 0x7f0a0042. An id with different
                // upper bits would match no case.
                case R.id.layout_user_area:
                    AreaInfo info = (AreaInfo) data.getSerializableExtra(EXTRA_DATA);
                    user.areaIdValue = info.id;
                    user.Province = info.province;
                    user.City = info.city;
                    area.setText(String.format("%s %s", info.province, info.city));
                    break;
                case R.id.layout_user_gender:
                    // When the extra is missing, byte 3 is used, which shows the third label.
                    user.Sex = data.getByteExtra(EXTRA_DATA, (byte) 3);
                    setGender(user.Sex);
                    break;
                case R.id.layout_user_name:
                    user.NickName = data.getStringExtra(EXTRA_DATA);
                    nick.setText(user.NickName);
                    break;
                case R.id.layout_user_cash_pswd:
                    // Only the first save changes anything: the row text flips, and the
                    // find-password link gets its background and click listener back, undoing the
                    // gray set in onCreate.
                    if (user.IsSetAccountPwd != 1) {
                        user.IsSetAccountPwd = 1;
                        pswd.setText("修改");
                        View v = findViewById(R.id.txt_find_cash_pswd);
                        v.setBackgroundResource(R.drawable.underline_menu_bg);
                        v.setOnClickListener(this);
                    }
                    break;
            }
        }
    }
}
