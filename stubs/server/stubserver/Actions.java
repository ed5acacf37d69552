/*
 * Stand-in for the app's server, for tests and the launcher: it is not part of the app.
 * Every .action the app calls, each doing its work on data kept in memory: users (the md5 hash
 * the app sends), verification codes, medicines, reminders, cases, health records and shares,
 * voices, devices, device settings and readings, alerts and uploaded files.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers each action name through the synchronized handle switch, which returns null for a name
 * it does not know, working on maps and lists held only in this object's memory. The
 * package-private hooks let tests and the launcher add users, alerts, readings and a release, and
 * read back sent codes and app tokens. Every reply comes from reply, which repeats one code and
 * message under several keys and in head and rcm objects, with 0 for success and 1 for failure.
 * Medicines, cases, records, voices, alerts and uploaded file names all take the next value of the
 * one shared nextId counter.
 */
final class Actions {

	/** The digest the app's login hash is combined with, md5(md5(user:branerel:pwd):DIGEST). */
	static final String DIGEST = "telrerex";
	/** Service addresses handed out by getServiceAddress; they reach only the JNI stand-ins. */
	static final String SERVICE_HOST = "203.0.113.10";
	/** A verification code is good for this long, and only the newest one counts. */
	static final long CODE_MILLIS = 10 * 60 * 1000L;

	static final class Upload {
		final String filename;
		final byte[] bytes;

		Upload(String filename, byte[] bytes) {
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	static final class StoredFile {
		final byte[] bytes;
		final String type;

		StoredFile(byte[] bytes, String type) {
			this.bytes = bytes;
			this.type = type;
		}
	}

	private static final class User {
		String ha1;
		String appToken;
		String devType;
	}

	private static final class Code {
		String kind;
		String value;
		long time;
	}

	private static final class Med {
		int medId;
		String userName, name, dose, validate, pic;
	}

	private static final class TakeMed {
		int medId;
		String userName, beginDate, endDate;
		int warnStatus;
		List<String> times = new ArrayList<>();
	}

	private static final class Case {
		int caseId;
		String userName, name, intro, created;
		List<String> pics = new ArrayList<>();
		List<Integer> medIds = new ArrayList<>();
	}

	private static final class Record {
		int recordId;
		String userName;
		Map<String, String> fields = new LinkedHashMap<>();
		int gender;
		Set<String> shares = new LinkedHashSet<>();
	}

	private static final class Voice {
		int id;
		String userName, name, url;
	}

	private static final class Device {
		String userName, mac, deviceId, name, url, bindTime;
		int deviceType;
	}

	private static final class Alert {
		int id;
		String userName, title, msgTime;
		int msgType;
	}

	private static final String[] RECORD_TEXT = {"recordName", "realName", "birthday", "email", "height",
			"weight", "blood", "area", "tel", "pic", "lastedSystolic", "lastedDiastoic", "lastedPr",
			"lastedWeight", "lastNibpTime", "cuffValue"};
	private static final String[] CONFIG_SWITCHES = {"led", "tellTime", "haspersonNotice", "offlineNotice",
			"temperature", "humidity"};

	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Code> codes = new HashMap<>();
	private final Map<Integer, Med> meds = new LinkedHashMap<>();
	private final List<TakeMed> takeMeds = new ArrayList<>();
	private final List<Case> cases = new ArrayList<>();
	private final Map<Integer, Record> records = new LinkedHashMap<>();
	private final List<Voice> voices = new ArrayList<>();
	private final List<Device> devices = new ArrayList<>();
	private final Map<String, Map<String, String>> configs = new HashMap<>();
	private final Map<String, Map<String, String[]>> envDatas = new HashMap<>();
	private final List<Alert> alerts = new ArrayList<>();
	private final Map<String, StoredFile> files = new HashMap<>();
	private int nextId = 1;
	private String latestVersion = "2.5";
	private String apkName;
	private String notes = "";

	// ---- hooks for tests and the launcher ----

	synchronized void release(String version, byte[] apk, String notes) {
		latestVersion = version;
		this.notes = notes == null ? "" : notes;
		apkName = null;
		if (apk != null) {
			apkName = "telrerex-" + version + ".apk";
			files.put(apkName, new StoredFile(apk, "application/vnd.android.package-archive"));
		}
	}

	synchronized void addUser(String userName, String password) {
		User u = new User();
		u.ha1 = md5(userName + ":branerel:" + password);
		users.put(userName, u);
	}

	synchronized String sentCode(String phone) {
		Code c = codes.get(phone);
		return c == null ? null : c.value;
	}

	synchronized String appToken(String userName) {
		User u = users.get(userName);
		return u == null ? null : u.appToken;
	}

	synchronized void alert(String userName, int msgType, String title) {
		Alert a = new Alert();
		a.id = nextId++;
		a.userName = userName;
		a.msgType = msgType;
		a.title = title;
		a.msgTime = now();
		alerts.add(a);
	}

	synchronized void envData(String deviceId, String envType, String value) {
		envDatas.computeIfAbsent(deviceId, k -> new LinkedHashMap<>()).put(envType, new String[]{value, now()});
	}

	synchronized StoredFile file(String name) {
		return files.get(name);
	}

	// ---- the actions ----

	synchronized JsonObject handle(String action, JsonObject req, Upload upload, String base) {
		switch (action) {
			case "regCheck": return regCheck(req);
			case "getPasswordKey": return getPasswordKey(req);
			case "reg": return reg(req);
			case "resetPassword": return resetPassword(req);
			case "attc": return attc(req);
			case "changePassword": return changePassword(req);
			case "logout": return logout(req);
			case "checkVersion": return checkVersion(req);
			case "getServiceAddress": return getServiceAddress();
			case "upFile":
			case "upVoice": return upFile(upload, base);
			case "getMed": return getMed(req);
			case "addMed": return saveMed(req, false);
			case "modMed": return saveMed(req, true);
			case "deleteMed": return deleteMed(req);
			case "getTakeMed": return getTakeMed(req);
			case "addTakeMed": return saveTakeMed(req, false);
			case "modTakeMed": return saveTakeMed(req, true);
			case "deleteTakeMed": return deleteTakeMed(req);
			case "modTakeMedWarnStatus": return modTakeMedWarnStatus(req);
			case "getCase": return getCase(req);
			case "addCase": return addCase(req);
			case "getHealthRecord": return getHealthRecord(req);
			case "getRecordDetail": return getRecordDetail(req);
			case "addHealthRecord": return addHealthRecord(req);
			case "modHealthRecord": return modHealthRecord(req);
			case "delHealthRecord": return delHealthRecord(req);
			case "getRecordShare": return getRecordShare(req);
			case "doRecordShare": return doRecordShare(req);
			case "getPushMsg": return getPushMsg(req);
			case "getVoices": return getVoices(req);
			case "addVoice": return addVoice(req);
			case "getDevice": return getDevice(req);
			case "deviceBinding": return deviceBinding(req);
			case "clearBinding": return clearBinding(req);
			case "getUserConfig": return userConfig(req, false);
			case "modUserConfig": return userConfig(req, true);
			case "getLastedEnvData": return getLastedEnvData(req);
			default: return null;
		}
	}

	private JsonObject regCheck(JsonObject req) {
		String phone = str(req, "userName");
		if (empty(phone)) {
			return fail("请输入手机号");
		}
		if (users.containsKey(phone)) {
			return fail("该手机号已注册");
		}
		return issueCode(phone, "reg");
	}

	private JsonObject getPasswordKey(JsonObject req) {
		String phone = str(req, "userName");
		if (empty(phone) || !users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		return issueCode(phone, "reset");
	}

	private JsonObject issueCode(String phone, String kind) {
		Code c = new Code();
		c.kind = kind;
		c.value = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
		c.time = System.currentTimeMillis();
		codes.put(phone, c);
		JsonObject r = ok();
		r.addProperty("msg", "验证码已发送");
		return r;
	}

	/** Checks and uses up the newest code of that kind for the phone. */
	private boolean takeCode(String phone, String kind, String value) {
		Code c = codes.get(phone);
		if (c == null || !c.kind.equals(kind) || !c.value.equals(value)
				|| System.currentTimeMillis() - c.time > CODE_MILLIS) {
			return false;
		}
		codes.remove(phone);
		return true;
	}

	private JsonObject reg(JsonObject req) {
		String phone = str(req, "userName");
		String ha1 = str(req, "password");
		if (empty(phone) || users.containsKey(phone)) {
			return fail("该手机号已注册");
		}
		if (!isHash(ha1)) {
			return fail("密码格式错误");
		}
		if (!takeCode(phone, "reg", str(req, "regKey"))) {
			return fail("验证码错误或已过期");
		}
		User u = new User();
		u.ha1 = ha1.toLowerCase(Locale.ROOT);
		users.put(phone, u);
		return ok();
	}

	private JsonObject resetPassword(JsonObject req) {
		String phone = str(req, "userName");
		String ha1 = str(req, "password");
		User u = phone == null ? null : users.get(phone);
		if (u == null) {
			return fail("该手机号未注册");
		}
		if (!isHash(ha1)) {
			return fail("密码格式错误");
		}
		if (!takeCode(phone, "reset", str(req, "resetKey"))) {
			return fail("验证码错误或已过期");
		}
		u.ha1 = ha1.toLowerCase(Locale.ROOT);
		return ok();
	}

	private JsonObject attc(JsonObject req) {
		String phone = str(req, "userName");
		User u = phone == null ? null : users.get(phone);
		String password = str(req, "password");
		if (u == null || password == null || !password.equalsIgnoreCase(md5(u.ha1 + ":" + DIGEST))) {
			return fail("用户名或者密码错误");
		}
		if (req.has("appToken")) {
			u.appToken = str(req, "appToken");
			u.devType = str(req, "devType");
		}
		return ok();
	}

	private JsonObject changePassword(JsonObject req) {
		User u = user(req);
		if (u == null) {
			return fail("该手机号未注册");
		}
		String oldHa1 = str(req, "oldPassword");
		String ha1 = str(req, "password");
		if (oldHa1 == null || !oldHa1.equalsIgnoreCase(u.ha1)) {
			return fail("原密码错误");
		}
		if (!isHash(ha1)) {
			return fail("密码格式错误");
		}
		u.ha1 = ha1.toLowerCase(Locale.ROOT);
		return ok();
	}

	private JsonObject logout(JsonObject req) {
		User u = user(req);
		if (u == null) {
			return fail("该手机号未注册");
		}
		u.appToken = null;
		return ok();
	}

	private JsonObject checkVersion(JsonObject req) {
		String sw = str(req, "swVersion");
		boolean newer = apkName != null && compareVersions(latestVersion, sw) > 0;
		JsonObject r = ok();
		r.addProperty("needUpdate", newer ? 1 : 0);
		r.addProperty("updatepackage", newer ? StubServer.API_BASE + "/files/" + apkName : "");
		r.addProperty("notes", newer ? notes : "");
		return r;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = (b == null ? "0" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? number(x[i]) : 0;
			int q = i < y.length ? number(y[i]) : 0;
			if (p != q) {
				return Integer.compare(p, q);
			}
		}
		return 0;
	}

	private static int number(String s) {
		String digits = s.replaceAll("\\D.*$", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private JsonObject getServiceAddress() {
		JsonArray list = new JsonArray();
		list.add(address("sip", 5060, "media server"));
		list.add(address("xmpp", 5222, "chat server"));
		list.add(address("mqtt", 1883, "sensor server"));
		JsonObject r = ok();
		r.add("addressList", list);
		return r;
	}

	private static JsonObject address(String code, int port, String note) {
		JsonObject a = new JsonObject();
		a.addProperty("serviceCode", code);
		a.addProperty("serviceAddr", SERVICE_HOST);
		a.addProperty("port", port);
		a.addProperty("note", note);
		return a;
	}

	private JsonObject upFile(Upload upload, String base) {
		if (upload == null || upload.bytes.length == 0) {
			return fail("没有收到文件");
		}
		String original = upload.filename.replace('\\', '/');
		original = original.substring(original.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		String name = (nextId++) + "_" + (original.isEmpty() ? "file" : original);
		files.put(name, new StoredFile(upload.bytes, contentType(name)));
		JsonObject r = ok();
		r.addProperty("url", base + "/files/" + name);
		return r;
	}

	private static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".amr")) return "audio/amr";
		if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	// ---- medicines ----

	private JsonObject getMed(JsonObject req) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		JsonArray list = new JsonArray();
		for (Med m : meds.values()) {
			if (m.userName.equals(phone)) {
				list.add(medJson(m));
			}
		}
		JsonObject r = ok();
		r.add("meds", list);
		return r;
	}

	private static JsonObject medJson(Med m) {
		JsonObject o = new JsonObject();
		o.addProperty("medId", m.medId);
		o.addProperty("name", m.name);
		o.addProperty("dose", m.dose);
		o.addProperty("validate", m.validate);
		o.addProperty("pic", m.pic);
		o.addProperty("userName", m.userName);
		return o;
	}

	private JsonObject saveMed(JsonObject req, boolean mod) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		String name = text(req, "name");
		if (name.isEmpty()) {
			return fail("请填写药品名称");
		}
		Med m;
		if (mod) {
			m = ownMed(phone, str(req, "medId"));
			if (m == null) {
				return fail("药品不存在");
			}
		} else {
			m = new Med();
			m.medId = nextId++;
			m.userName = phone;
		}
		m.name = name;
		m.dose = text(req, "dose");
		m.validate = text(req, "validate");
		m.pic = text(req, "pic");
		meds.put(m.medId, m);
		JsonObject r = ok();
		r.addProperty("medId", m.medId);
		return r;
	}

	private Med ownMed(String phone, String medId) {
		Integer id = intOrNull(medId);
		Med m = id == null ? null : meds.get(id);
		return m != null && m.userName.equals(phone) ? m : null;
	}

	private JsonObject deleteMed(JsonObject req) {
		String phone = str(req, "userName");
		Med m = ownMed(phone, str(req, "medId"));
		if (m == null) {
			return fail("药品不存在");
		}
		meds.remove(m.medId);
		takeMeds.removeIf(t -> t.medId == m.medId);
		return ok();
	}

	// ---- reminders (addressed by user and medicine) ----

	private TakeMed takeMed(String phone, String medId) {
		Integer id = intOrNull(medId);
		for (TakeMed t : takeMeds) {
			if (id != null && t.medId == id && t.userName.equals(phone)) {
				return t;
			}
		}
		return null;
	}

	private JsonObject getTakeMed(JsonObject req) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		JsonArray list = new JsonArray();
		for (TakeMed t : takeMeds) {
			if (!t.userName.equals(phone)) {
				continue;
			}
			JsonArray times = new JsonArray();
			for (String s : t.times) {
				JsonObject tt = new JsonObject();
				tt.addProperty("takeTime", s);
				times.add(tt);
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", t.medId);
			o.addProperty("medId", t.medId);
			o.addProperty("medName", meds.get(t.medId).name);
			o.addProperty("beginDate", t.beginDate);
			o.addProperty("endDate", t.endDate);
			o.addProperty("warnStatus", t.warnStatus);
			o.add("takeTimes", times);
			o.add("ttList", times);
			list.add(o);
		}
		JsonObject r = ok();
		r.add("takeMeds", list);
		return r;
	}

	private JsonObject saveTakeMed(JsonObject req, boolean mod) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		String medId = str(req, "medId");
		if (ownMed(phone, medId) == null) {
			return fail("药品不存在");
		}
		List<String> times = new ArrayList<>();
		if (req.has("takeTimes") && req.get("takeTimes").isJsonArray()) {
			for (JsonElement e : req.getAsJsonArray("takeTimes")) {
				String s = e.isJsonObject() ? str(e.getAsJsonObject(), "takeTime") : null;
				if (s == null || !s.matches("\\d{1,2}:\\d{1,2}")) {
					return fail("服药时间格式错误");
				}
				times.add(s);
			}
		}
		if (times.isEmpty()) {
			return fail("请添加服药时间");
		}
		TakeMed t;
		if (mod) {
			t = takeMed(phone, str(req, "id"));
			if (t == null) {
				return fail("提醒不存在");
			}
			if (t.medId != intOrNull(medId) && takeMed(phone, medId) != null) {
				return fail("该药品已有提醒");
			}
		} else {
			if (takeMed(phone, medId) != null) {
				return fail("该药品已有提醒");
			}
			t = new TakeMed();
			t.userName = phone;
			takeMeds.add(t);
		}
		t.medId = intOrNull(medId);
		t.beginDate = text(req, "beginDate");
		t.endDate = text(req, "endDate");
		t.times = times;
		return ok();
	}

	private JsonObject deleteTakeMed(JsonObject req) {
		TakeMed t = takeMed(str(req, "userName"), str(req, "id"));
		if (t == null) {
			return fail("提醒不存在");
		}
		takeMeds.remove(t);
		return ok();
	}

	private JsonObject modTakeMedWarnStatus(JsonObject req) {
		TakeMed t = takeMed(str(req, "userName"), str(req, "id"));
		Integer status = intOrNull(str(req, "warnStatus"));
		if (t == null) {
			return fail("提醒不存在");
		}
		if (status == null || (status != 0 && status != 1)) {
			return fail("提醒状态错误");
		}
		t.warnStatus = status;
		return ok();
	}

	// ---- cases ----

	private JsonObject getCase(JsonObject req) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		JsonArray list = new JsonArray();
		for (Case c : cases) {
			if (!c.userName.equals(phone)) {
				continue;
			}
			JsonObject o = new JsonObject();
			o.addProperty("caseId", c.caseId);
			o.addProperty("name", c.name);
			o.addProperty("intro", c.intro);
			o.addProperty("created", c.created);
			JsonArray pics = new JsonArray();
			for (String p : c.pics) {
				JsonObject po = new JsonObject();
				po.addProperty("pic", p);
				pics.add(po);
			}
			o.add("pics", pics);
			JsonArray ms = new JsonArray();
			for (int id : c.medIds) {
				Med m = meds.get(id);
				if (m != null) {
					ms.add(medJson(m));
				}
			}
			o.add("meds", ms);
			list.add(o);
		}
		JsonObject r = ok();
		r.add("cases", list);
		return r;
	}

	private JsonObject addCase(JsonObject req) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		String name = text(req, "name");
		if (name.isEmpty()) {
			return fail("请填写病例名称");
		}
		Case c = new Case();
		c.caseId = nextId++;
		c.userName = phone;
		c.name = name;
		c.intro = text(req, "intro");
		c.created = now();
		if (req.has("pics") && req.get("pics").isJsonArray()) {
			for (JsonElement e : req.getAsJsonArray("pics")) {
				if (e.isJsonObject() && !empty(str(e.getAsJsonObject(), "pic"))) {
					c.pics.add(str(e.getAsJsonObject(), "pic"));
				}
			}
		}
		if (req.has("meds") && req.get("meds").isJsonArray()) {
			for (JsonElement e : req.getAsJsonArray("meds")) {
				Med m = e.isJsonObject() ? ownMed(phone, str(e.getAsJsonObject(), "med")) : null;
				if (m == null) {
					return fail("药品不存在");
				}
				c.medIds.add(m.medId);
			}
		}
		cases.add(c);
		return ok();
	}

	// ---- health records and shares ----

	/**
	 * The records' last blood-pressure measurements, as the home device reports them to the sensor
	 * stand-in: each record's last "nibp <recordId> <sys> <dia> <pr> <cuff>" line of the device data
	 * file, read once for each request that replies with records. A record with no line keeps what it
	 * has.
	 */
	private void nibp() {
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.device.file", "stubs/device-data.txt")), StandardCharsets.UTF_8)) {
				String[] w = line.trim().split("\\s+");
				Record rd = w.length >= 6 && w[0].equals("nibp") ? records.get(intOrNull(w[1])) : null;
				if (rd != null && w[1].equals(String.valueOf(rd.recordId))) {
					rd.fields.put("lastedSystolic", w[2]);
					rd.fields.put("lastedDiastoic", w[3]);
					rd.fields.put("lastedPr", w[4]);
					rd.fields.put("cuffValue", w[5]);
				}
			}
		} catch (IOException e) {
			// No data file: no measurements.
		}
	}

	private JsonObject recordJson(Record rd) {
		JsonObject o = new JsonObject();
		o.addProperty("recordId", rd.recordId);
		o.addProperty("userName", rd.userName);
		o.addProperty("gender", rd.gender);
		for (Map.Entry<String, String> e : rd.fields.entrySet()) {
			o.addProperty(e.getKey(), e.getValue());
		}
		return o;
	}

	private JsonObject getHealthRecord(JsonObject req) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		nibp();
		// The user's own records, then those shared with the user.
		JsonArray list = new JsonArray();
		for (Record rd : records.values()) {
			if (rd.userName.equals(phone)) {
				list.add(recordJson(rd));
			}
		}
		for (Record rd : records.values()) {
			if (!rd.userName.equals(phone) && rd.shares.contains(phone)) {
				list.add(recordJson(rd));
			}
		}
		JsonObject r = ok();
		r.add("records", list);
		return r;
	}

	private Record record(JsonObject req) {
		Integer id = intOrNull(str(req, "recordId"));
		return id == null ? null : records.get(id);
	}

	private JsonObject getRecordDetail(JsonObject req) {
		Record rd = record(req);
		if (rd == null) {
			return fail("档案不存在");
		}
		nibp();
		JsonObject r = ok();
		r.add("record", recordJson(rd));
		return r;
	}

	private JsonObject addHealthRecord(JsonObject req) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		String recordName = text(req, "recordName");
		if (recordName.isEmpty()) {
			return fail("请填写档案名称");
		}
		for (Record other : records.values()) {
			if (other.userName.equals(phone) && other.fields.get("recordName").equals(recordName)) {
				return fail("档案名称已存在");
			}
		}
		Record rd = new Record();
		rd.recordId = nextId++;
		rd.userName = phone;
		for (String k : RECORD_TEXT) {
			rd.fields.put(k, "");
		}
		for (String k : new String[]{"lastedSystolic", "lastedDiastoic", "lastedPr", "lastedWeight", "cuffValue"}) {
			rd.fields.put(k, "0");
		}
		rd.fields.put("recordName", recordName);
		records.put(rd.recordId, rd);
		JsonObject r = ok();
		r.addProperty("recordId", rd.recordId);
		return r;
	}

	private JsonObject modHealthRecord(JsonObject req) {
		Record rd = record(req);
		if (rd == null) {
			return fail("档案不存在");
		}
		String phone = str(req, "userName");
		if (phone != null && !phone.equals("null") && !phone.equals(rd.userName)) {
			return fail("无权修改该档案");
		}
		String recordName = text(req, "recordName");
		if (recordName.isEmpty()) {
			return fail("请填写档案名称");
		}
		Integer gender = intOrNull(str(req, "gender"));
		if (gender == null || (gender != 0 && gender != 1)) {
			return fail("性别错误");
		}
		rd.gender = gender;
		for (String k : new String[]{"recordName", "realName", "birthday", "email", "height", "weight",
				"blood", "area", "tel"}) {
			if (req.has(k)) {
				rd.fields.put(k, str(req, k) == null ? "" : str(req, k));
			}
		}
		if (req.has("pic")) {
			rd.fields.put("pic", text(req, "pic"));
		}
		// No device measures weight: the last weight saved is the record's last weight.
		if (!rd.fields.get("weight").isEmpty()) {
			rd.fields.put("lastedWeight", rd.fields.get("weight"));
		}
		return ok();
	}

	/** The head-only reply the app's Gson responses read. */
	private static JsonObject head(int code, String msg) {
		return reply(code, msg);
	}

	private Record ownRecord(JsonObject req) {
		Record rd = record(req);
		return rd != null && rd.userName.equals(str(req, "userName")) ? rd : null;
	}

	private JsonObject delHealthRecord(JsonObject req) {
		Record rd = ownRecord(req);
		if (rd == null) {
			return head(1, "档案不存在或无权删除");
		}
		records.remove(rd.recordId);
		return head(0, "删除成功");
	}

	private JsonObject getRecordShare(JsonObject req) {
		Record rd = ownRecord(req);
		if (rd == null) {
			return head(1, "档案不存在或无权查看");
		}
		JsonArray list = new JsonArray();
		for (String s : rd.shares) {
			JsonObject o = new JsonObject();
			o.addProperty("userName", s);
			list.add(o);
		}
		JsonObject r = head(0, "OK");
		r.add("users", list);
		return r;
	}

	private JsonObject doRecordShare(JsonObject req) {
		Record rd = ownRecord(req);
		if (rd == null) {
			return head(1, "档案不存在或无权共享");
		}
		Set<String> shares = new LinkedHashSet<>();
		if (req.has("shareUsers") && req.get("shareUsers").isJsonArray()) {
			for (JsonElement e : req.getAsJsonArray("shareUsers")) {
				String s = e.isJsonObject() ? str(e.getAsJsonObject(), "shareUser") : null;
				if (!empty(s) && !s.equals(rd.userName)) {
					shares.add(s);
				}
			}
		}
		rd.shares = shares;
		return head(0, "OK");
	}

	// ---- alerts ----

	private JsonObject getPushMsg(JsonObject req) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		Integer pageSize = intOrNull(str(req, "pageSize"));
		Integer page = intOrNull(str(req, "page"));
		if (pageSize == null || pageSize < 1 || page == null || page < 1) {
			return fail("分页参数错误");
		}
		List<Alert> mine = new ArrayList<>();
		for (int i = alerts.size() - 1; i >= 0; i--) {
			if (alerts.get(i).userName.equals(phone)) {
				mine.add(alerts.get(i));
			}
		}
		JsonArray list = new JsonArray();
		for (int i = (page - 1) * pageSize; i < Math.min(mine.size(), page * pageSize); i++) {
			Alert a = mine.get(i);
			JsonObject o = new JsonObject();
			o.addProperty("id", a.id);
			o.addProperty("msgType", String.valueOf(a.msgType));
			o.addProperty("title", a.title);
			o.addProperty("msgTime", a.msgTime);
			list.add(o);
		}
		JsonObject r = ok();
		r.addProperty("totalPage", (mine.size() + pageSize - 1) / pageSize);
		r.add("pushMsgs", list);
		return r;
	}

	// ---- voices ----

	private JsonObject getVoices(JsonObject req) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		JsonArray list = new JsonArray();
		for (Voice v : voices) {
			if (v.userName.equals(phone)) {
				JsonObject o = new JsonObject();
				o.addProperty("id", v.id);
				o.addProperty("name", v.name);
				o.addProperty("url", v.url);
				list.add(o);
			}
		}
		JsonObject r = ok();
		r.add("voices", list);
		return r;
	}

	private JsonObject addVoice(JsonObject req) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		String url = text(req, "vUrl");
		if (!url.startsWith(StubServer.API_BASE + "/files/") || !files.containsKey(url.substring(url.lastIndexOf('/') + 1))) {
			return fail("录音文件不存在");
		}
		Voice v = new Voice();
		v.id = nextId++;
		v.userName = phone;
		v.name = text(req, "vName");
		v.url = url;
		voices.add(v);
		return ok();
	}

	// ---- devices, their settings and readings ----

	private JsonObject getDevice(JsonObject req) {
		String phone = str(req, "userName");
		// A request that names no user (the 'gid' form) gets no one's accessories.
		if (phone != null && !users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		JsonArray list = new JsonArray();
		for (Device d : devices) {
			if (d.userName.equals(phone)) {
				JsonObject o = new JsonObject();
				o.addProperty("mac", d.mac);
				o.addProperty("deviceId", d.deviceId);
				o.addProperty("deviceType", d.deviceType);
				o.addProperty("bindTime", d.bindTime);
				o.addProperty("name", d.name);
				o.addProperty("url", d.url);
				o.addProperty("deviceName", d.name);
				o.addProperty("devicePic", d.url);
				o.addProperty("userName", d.userName);
				list.add(o);
			}
		}
		JsonObject r = ok();
		r.add("devices", list);
		return r;
	}

	private JsonObject deviceBinding(JsonObject req) {
		String phone = str(req, "userName");
		if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		}
		String mac = text(req, "mac");
		if (mac.isEmpty()) {
			return fail("配件地址为空");
		}
		for (Device d : devices) {
			if (d.mac.equalsIgnoreCase(mac)) {
				return fail("该配件已被绑定");
			}
		}
		Device d = new Device();
		d.userName = phone;
		d.mac = mac;
		d.deviceId = text(req, "deviceId");
		d.deviceType = 1; // the accessories the app binds are Bluetooth blood-pressure meters
		d.name = "蓝牙血压计";
		d.url = "";
		d.bindTime = now();
		devices.add(d);
		return ok();
	}

	private JsonObject clearBinding(JsonObject req) {
		String phone = str(req, "userName");
		String mac = text(req, "mac");
		for (Iterator<Device> it = devices.iterator(); it.hasNext(); ) {
			Device d = it.next();
			if (d.mac.equalsIgnoreCase(mac) && d.userName.equals(phone)) {
				it.remove();
				return ok();
			}
		}
		return fail("该配件未绑定");
	}

	/** The device's whole settings, merged into the reply (the app maps the whole body). */
	private JsonObject userConfig(JsonObject req, boolean mod) {
		String deviceId = text(req, "userName");
		Map<String, String> cfg = configs.get(deviceId);
		if (cfg == null) {
			cfg = new LinkedHashMap<>();
			for (String k : CONFIG_SWITCHES) {
				cfg.put(k, "1");
			}
			cfg.put("tellTime", "0");
			cfg.put("nopersonNotice", "0");
			cfg.put("address", "");
			if (!deviceId.isEmpty()) {
				configs.put(deviceId, cfg);
			}
		}
		JsonObject r = deviceId.isEmpty() ? fail("设备号为空") : ok();
		if (mod && !deviceId.isEmpty()) {
			Map<String, String> next = new LinkedHashMap<>(cfg);
			String error = null;
			for (String k : CONFIG_SWITCHES) {
				String v = str(req, k);
				if (v != null && !v.equals("0") && !v.equals("1")) {
					error = "设置值错误";
				} else if (v != null) {
					next.put(k, v);
				}
			}
			String hours = str(req, "nopersonNotice");
			if (hours != null) {
				Integer h = intOrNull(hours);
				if (h == null || h < 0 || h > 24) {
					error = "设置值错误";
				} else {
					next.put("nopersonNotice", String.valueOf(h));
				}
			}
			if (req.has("address")) {
				next.put("address", text(req, "address"));
			}
			if (error != null) {
				r = fail(error);
			} else {
				cfg.putAll(next);
			}
		}
		for (Map.Entry<String, String> e : cfg.entrySet()) {
			r.addProperty(e.getKey(), e.getValue());
		}
		r.addProperty("userName", deviceId);
		return r;
	}

	private JsonObject getLastedEnvData(JsonObject req) {
		JsonArray users = new JsonArray();
		if (req.has("users") && req.get("users").isJsonArray()) {
			for (JsonElement e : req.getAsJsonArray("users")) {
				String deviceId = e.isJsonObject() ? str(e.getAsJsonObject(), "userName") : null;
				if (empty(deviceId)) {
					continue;
				}
				JsonArray datas = new JsonArray();
				Map<String, String[]> readings = envDatas.get(deviceId);
				if (readings != null) {
					for (Map.Entry<String, String[]> en : readings.entrySet()) {
						JsonObject o = new JsonObject();
						o.addProperty("envType", en.getKey());
						o.addProperty("value", en.getValue()[0]);
						o.addProperty("measureTime", en.getValue()[1]);
						datas.add(o);
					}
				}
				JsonObject u = new JsonObject();
				u.addProperty("userName", deviceId);
				u.add("envDatas", datas);
				users.add(u);
			}
		}
		JsonObject r = ok();
		r.add("users", users);
		return r;
	}

	// ---- the record chart page (HealthActivity's WebView) ----

	synchronized String healthPage(String recordId) {
		Integer id = intOrNull(recordId);
		Record rd = id == null ? null : records.get(id);
		if (rd == null) {
			return "<html><body><p>档案不存在</p></body></html>";
		}
		nibp();
		Map<String, String> f = rd.fields;
		return "<html><head><meta charset=\"utf-8\"></head><body>"
				+ "<h3>" + html(f.get("recordName")) + "</h3>"
				+ "<p>血压 " + html(f.get("lastedSystolic")) + "/" + html(f.get("lastedDiastoic")) + " mmHg</p>"
				+ "<p>心率 " + html(f.get("lastedPr")) + "</p>"
				+ "<p>体重 " + html(f.get("lastedWeight")) + "</p>"
				+ "<p>" + html(f.get("lastNibpTime")) + "</p>"
				+ "</body></html>";
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- replies and helpers ----

	/** The reply envelope every parser of the app reads. */
	private static JsonObject reply(int code, String msg) {
		JsonObject rcm = new JsonObject();
		rcm.addProperty("resultCode", code);
		rcm.addProperty("resultMsg", msg);
		JsonObject r = new JsonObject();
		r.add("head", rcm.deepCopy());
		r.addProperty("status", code);
		r.addProperty("code", code);
		r.addProperty("msg", msg);
		r.addProperty("resultCode", code);
		r.addProperty("resultMsg", msg);
		r.add("rcm", rcm);
		return r;
	}

	private static JsonObject ok() {
		return reply(0, "OK");
	}

	private static JsonObject fail(String msg) {
		return reply(1, msg);
	}

	private User user(JsonObject req) {
		String phone = str(req, "userName");
		return phone == null ? null : users.get(phone);
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	/** A text value, "" for missing or the app's 'null'. */
	private static String text(JsonObject o, String key) {
		String s = str(o, key);
		return s == null || s.equals("null") ? "" : s.trim();
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static Integer intOrNull(String s) {
		try {
			return s == null ? null : Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isHash(String s) {
		return s != null && s.matches("[0-9a-fA-F]{32}");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format(Locale.ROOT, "%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
