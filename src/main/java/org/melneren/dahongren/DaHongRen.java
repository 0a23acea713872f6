/*
 * Keeps one instance per application context, holding the HTTP agent, the server address and the
 * cached login user. Each numbered call goes through post, which builds the form, adds the stored
 * user's token, checks the HTTP status and reads code, info and, on success, data into a DHRRsp;
 * any failure becomes a DHRNetException with a type. Calls that return a user go through loggedIn
 * to setLoginUser, which caches the user in memory, writes it as JSON to preferences and
 * broadcasts it with ACTION_USER; logoutUser undoes all three.
 */
package org.melneren.dahongren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.melneren.dahongren.activities.ActivityLaunch;

import priv.tb.magi.Magi;
import priv.tb.magi.MethodInject;
import priv.tb.magi.gson.JsonSelector;
import priv.tb.magi.net.http.EncodedFormBuilder;
import priv.tb.magi.net.http.HttpAgent;
import priv.tb.magi.net.http.HttpReq;
import priv.tb.magi.net.http.HttpRsp;
import priv.tb.magi.net.http.StringParser;

/**
 * The server's calls, run on the workers by id, and the logged-in user. Every call is a form
 * POST to server_url; after login it carries the token.
 */
public class DaHongRen extends Magi {
	/**
	 * The ACTION_USER broadcast carries the user under EXTRA_USER, or null on logout;
	 * ACTION_MSG_READ is sent with no extras.
	 */
	public static final String ACTION_USER = "ACTION.org.melneren.dahongren.user";
	public static final String ACTION_MSG_READ = "ACTION.org.melneren.dahongren.msgRead";
	public static final String EXTRA_USER = "loginUser";
	/**
	 * Preference key for the user's JSON, in the ActivityLaunch.DHRSP_NAME file.
	 */
	private static final String KEY_USER = "loginUser";

	private static DaHongRen instance;

	private Context context;
	private String serverUrl;
	private HttpAgent agent;
	private Gson gson = new Gson();
	/**
	 * Memory copy of the login user, guarded by the synchronized methods; null until it is loaded
	 * from preferences or set.
	 */
	private DHRUser user;

	private DaHongRen(Context app) {
		context = app;
		serverUrl = app.getString(R.string.server_url);
		agent = new HttpAgent(app.getPackageName());
	}

	/**
	 * The instance is replaced when the application context differs, so the agent and the cached
	 * user belong to a single application.
	 */
	public static synchronized DaHongRen get(Context context) {
		Context app = context.getApplicationContext();
		// a new application (process) gets a new instance
		if (instance == null || instance.context != app) {
			instance = new DaHongRen(app);
		}
		return instance;
	}

	public String getCoverImgURL() {
		return serverUrl + "uploads/app/cover.jpg";
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(ActivityLaunch.DHRSP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored JSON only while nothing is cached; if nothing is stored it returns null and
	 * looks again on the next call.
	 */
	public synchronized DHRUser getLoginUser() {
		if (user == null) {
			String json = prefs().getString(KEY_USER, null);
			if (json != null) {
				user = gson.fromJson(json, DHRUser.class);
			}
		}
		return user;
	}

	public synchronized void setLoginUser(DHRUser u) {
		user = u;
		// apply writes in the background, but the memory copy set just before is what later calls
		// read first.
		prefs().edit().putString(KEY_USER, gson.toJson(u)).apply();
		sendUser(u);
	}

	public synchronized void logoutUser() {
		user = null;
		prefs().edit().remove(KEY_USER).apply();
		sendUser(null);
	}

	private void sendUser(DHRUser u) {
		Intent i = new Intent(ACTION_USER);
		i.putExtra(EXTRA_USER, u);
		context.sendBroadcast(i);
	}

	/**
	 * fields are name, value pairs; a null value leaves its field out. dataType null: data is
	 * not read.
	 */
	private DHRRsp post(String path, Type dataType, Object... fields) throws DHRNetException {
		// fields must come in pairs. Example: post("user/code", null, "phone", "p", "type", null)
		// sends only phone=p, plus the token when a user is stored.
		EncodedFormBuilder form = new EncodedFormBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			if (fields[i + 1] != null) {
				// Values are sent as toString, so a Byte 2 or an Integer 2 both go out as "2".
				form.addPart((String) fields[i], fields[i + 1].toString());
			}
		}
		// The token comes from whichever user is stored, so login and register also carry it when
		// an earlier user is still kept.
		DHRUser u = getLoginUser();
		if (u != null) {
			form.addPart("token", u.token);
		}
		String body;
		try {
			HttpReq req = agent.newRequest(serverUrl + path);
			req.setMethod(HttpReq.Method.POST);
			req.setEntity(form.buildEntity());
			HttpRsp rsp = agent.send(req);
			int status = rsp.getStatusCode();
			// HTTP 401 becomes type 3 and any other status besides 200 becomes type 0; the body is
			// read only for 200.
			if (status == 401) {
				throw new DHRNetException(3, path + ": login required", null);
			} else if (status != 200) {
				throw new DHRNetException(0, path + ": HTTP " + status, null);
			}
			body = new StringParser().parseResponse(rsp);
		} catch (IOException e) {
			throw new DHRNetException(1, path, e);
		} catch (InterruptedException e) {
			throw new DHRNetException(-2, path, e);
		}
		DHRRsp result = new DHRRsp();
		try {
			// Only code, info and data are read from the answer object. Any IOException or
			// RuntimeException during reading, such as a failed cast or unboxing, becomes type 2.
			JsonSelector selector = new JsonSelector(gson, new JsonReader(new StringReader(body)));
			selector.selectObject("code", "info", "data");
			result.code = selector.<Integer>getNameAs("code", int.class);
			result.info = selector.getNameAs("info", String.class);
			// data is read only on success and when a type is given, so a failed answer always
			// leaves data null.
			if (result.code == 0 && dataType != null) {
				result.data = selector.getNameAs("data", dataType);
			}
			selector.endThisSelect();
		} catch (IOException | RuntimeException e) {
			throw new DHRNetException(2, path + ": bad answer", e);
		}
		return result;
	}

	/**
	 * The user is stored, with its broadcast, only for a successful answer that carried data.
	 */
	private DHRRsp loggedIn(DHRRsp rsp) {
		if (rsp.code == 0 && rsp.data != null) {
			setLoginUser((DHRUser) rsp.data);
		}
		return rsp;
	}

	@MethodInject(0)
	DHRRsp register(String phone, String pswd, String code, String inviteCode) throws DHRNetException {
		// register and login both store the returned user, which then supplies the token for every
		// later call.
		return loggedIn(post("user/register", DHRUser.class, "phone", phone, "pswd", pswd,
				"code", code, "invite", inviteCode));
	}

	@MethodInject(1)
	DHRRsp login(String phone, String pswd) throws DHRNetException {
		return loggedIn(post("user/login", DHRUser.class, "phone", phone, "pswd", pswd));
	}

	@MethodInject(2)
	DHRRsp sendCode(String phone, Byte type) throws DHRNetException {
		return post("user/code", null, "phone", phone, "type", type);
	}

	@MethodInject(3)
	DHRRsp resetPswd(String phone, String pswd, String code) throws DHRNetException {
		return post("user/reset", null, "phone", phone, "pswd", pswd, "code", code);
	}

	@MethodInject(4)
	DHRRsp userInfo() throws DHRNetException {
		// The returned user gets the stored user's token before it replaces that user, so later
		// calls keep the token even though the new copy came from user/info.
		DHRRsp rsp = post("user/info", DHRUser.class);
		DHRUser old = getLoginUser();
		if (rsp.code == 0 && rsp.data != null && old != null) {
			((DHRUser) rsp.data).token = old.token;
		}
		return loggedIn(rsp);
	}

	@MethodInject(5)
	DHRRsp hotMissions() throws DHRNetException {
		return post("mission/hot", new TypeToken<ArrayList<MissionBrief>>() {}.getType());
	}

	@MethodInject(6)
	DHRRsp missions(Byte size, Integer page, Integer type) throws DHRNetException {
		// The answer is an IntObj page: Int holds the total count and obj this page's items.
		return post("mission/list", new TypeToken<IntObj<ArrayList<MissionBrief>>>() {}.getType(),
				"size", size, "page", page, "type", type);
	}

	@MethodInject(7)
	DHRRsp homeInfo() throws DHRNetException {
		return post("user/home", FragmentHomeInfo.class);
	}

	@MethodInject(8)
	DHRRsp mineInfo() throws DHRNetException {
		return post("user/mine", FragmentMineInfo.class);
	}

	@MethodInject(9)
	DHRRsp missionDetail(Integer id) throws DHRNetException {
		return post("mission/detail", MissionDetail.class, "id", id);
	}

	@MethodInject(10)
	DHRRsp bills(Integer page, Byte size, Integer type) throws DHRNetException {
		return post("user/bills", new TypeToken<IntObj<ArrayList<BillInfo>>>() {}.getType(),
				"page", page, "size", size, "type", type);
	}

	@MethodInject(12)
	DHRRsp myMissions(Integer page, Byte size, String key) throws DHRNetException {
		return post("mission/mine", new TypeToken<IntObj<ArrayList<MyMission>>>() {}.getType(),
				"page", page, "size", size, "key", key);
	}

	/**
	 * sex is sent only when 1 or 2; a null name or area is left out.
	 */
	@MethodInject(13)
	DHRRsp updateUser(String name, Byte sex, AreaInfo area) throws DHRNetException {
		// Only 1 or 2 counts as a sex. Example: sex 3 gives hasSex false, so the field is not sent
		// and the local Sex is not changed.
		boolean hasSex = sex != null && (sex == 1 || sex == 2);
		DHRRsp rsp = post("user/update", null, "name", name, "sex", hasSex ? sex : null,
				"areaId", area == null ? null : area.id,
				"province", area == null ? null : area.province,
				"city", area == null ? null : area.city);
		// After a success the local user is patched with just the fields that were sent and stored
		// again, which also rebroadcasts it.
		DHRUser u = getLoginUser();
		if (rsp.code == 0 && u != null) {
			if (name != null) {
				u.NickName = name;
			}
			if (hasSex) {
				u.Sex = sex;
			}
			if (area != null) {
				u.areaIdValue = area.id;
				u.Province = area.province;
				u.City = area.city;
			}
			setLoginUser(u);
		}
		return rsp;
	}

	@MethodInject(14)
	DHRRsp setCashPswd(String pswd) throws DHRNetException {
		return post("cash/set", null, "pswd", pswd);
	}

	@MethodInject(15)
	DHRRsp changeCashPswd(String old, String pswd) throws DHRNetException {
		return post("cash/change", null, "old", old, "pswd", pswd);
	}

	@MethodInject(16)
	DHRRsp findCashPswd(String code, String pswd) throws DHRNetException {
		return post("cash/find", null, "code", code, "pswd", pswd);
	}

	@MethodInject(17)
	DHRRsp messages(Integer page, Byte size) throws DHRNetException {
		return post("message/list", new TypeToken<IntObj<ArrayList<MessageItem>>>() {}.getType(),
				"page", page, "size", size);
	}

	@MethodInject(18)
	DHRRsp readMessage(MessageItem m) throws DHRNetException {
		// The read broadcast goes out only when the server accepts the call.
		DHRRsp rsp = post("message/read", null, "id", m.MessageId);
		if (rsp.code == 0) {
			context.sendBroadcast(new Intent(ACTION_MSG_READ));
		}
		return rsp;
	}

	/**
	 * data: the red packet in fen, as a string
	 */
	@MethodInject(19)
	DHRRsp join(Integer id) throws DHRNetException {
		return post("mission/join", String.class, "id", id);
	}

	/**
	 * type 1 the last 7 days, 2 the last 30; data: [day index, profit in yuan] points
	 */
	@MethodInject(20)
	DHRRsp chart(Integer userShareId, Byte type) throws DHRNetException {
		// Each float[] is one chart point.
		return post("mission/chart", new TypeToken<List<float[]>>() {}.getType(),
				"id", userShareId, "type", type);
	}

	@MethodInject(21)
	DHRRsp drawCash(Integer fen, String pswd) throws DHRNetException {
		return post("cash/draw", null, "amount", fen, "pswd", pswd);
	}

	/**
	 * data: null when current, else [versionName, apk address]
	 */
	@MethodInject(22)
	DHRRsp checkUpdate() throws DHRNetException {
		// The installed versionCode is sent; a missing package info is reported as type -2 without
		// calling the server.
		int version;
		try {
			version = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new DHRNetException(-2, "no package info", e);
		}
		return post("app/version", String[].class, "version", version);
	}

	@MethodInject(23)
	DHRRsp updateStep(Integer step) throws DHRNetException {
		return post("user/step", null, "step", step);
	}

	@MethodInject(24)
	DHRRsp invitedUsers() throws DHRNetException {
		return post("user/invited", new TypeToken<IntObj<ArrayList<InviteUserItem>>>() {}.getType());
	}

	@MethodInject(25)
	DHRRsp profitDays(Integer userShareId) throws DHRNetException {
		return post("mission/days", new TypeToken<ArrayList<MissionNDDayItem>>() {}.getType(),
				"id", userShareId);
	}
}
