// Stand-in for the vehicle tracking server (the platform that commands the vehicles' devices; it is
// not rebuilt here): a plain server on loopback that lets the app run. Over TCP it answers each
// request of the app's protocol (JSON objects back to back, CmdId 000NN -> 100NN), over HTTP it
// serves the SMS check code, the device photos and the apk. Every answer is computed from its own
// data: stubs/server/data.json, read afresh by each instance (times in it are minutes before the
// start); requests change only the copy in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServer {
	static final int ALARM_PAGE = 10, ROUTE_PAGE = 20;
	static final long MINUTE = 60000, ONLINE = 15 * MINUTE;

	private final JSONObject db;
	private final File imgDir;
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final List<Socket> clients = new ArrayList<Socket>();
	private ServerSocket listener;
	private HttpServer http;
	private int httpPort;

	public TrackingServer(File data) throws IOException, JSONException {
		db = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		imgDir = new File(data.getAbsoluteFile().getParentFile(), "img");
		long now = now() / 1000 * 1000;
		for (JSONObject d : rows("devices")) {
			d.put("report", now - d.getLong("report_ago") * MINUTE);
			d.put("gps", now - d.getLong("gps_ago") * MINUTE);
		}
		for (JSONObject a : rows("alarms")) a.put("time", now - a.getLong("ago") * MINUTE);
		for (JSONObject p : rows("route")) p.put("time", now - p.getLong("ago") * MINUTE);
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("gps.port", 9527), httpPort = Integer.getInteger("gps.http.port", 9528);
		TrackingServer server = new TrackingServer(new File(args.length > 0 ? args[0] : "stubs/server/data.json"));
		server.start(port, httpPort);
		System.out.println("Tracking server on localhost: TCP " + port + ", HTTP " + httpPort);
		Thread.currentThread().join();
	}

	public void start(int tcpPort, int httpPort) throws IOException {
		this.httpPort = httpPort;
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/sms", this::sms);
		http.createContext("/img/", this::img);
		http.createContext("/app.apk", this::apk);
		http.start();
		final ServerSocket ss = listener = new ServerSocket(tcpPort, 50, lo);
		daemon(() -> {
			try {
				while (true) {
					final Socket s = ss.accept();
					synchronized (clients) { clients.add(s); }
					daemon(() -> serve(s));
				}
			} catch (IOException e) {
				// the listener was closed by stop()
			}
		});
	}

	public void stop() {
		try { listener.close(); } catch (IOException e) { }
		synchronized (clients) {
			for (Socket s : clients) try { s.close(); } catch (IOException e) { }
			clients.clear();
		}
		http.stop(0);
	}

	/** The last check code "sent" to this mobile number, or null. */
	public synchronized String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "TrackingServer");
		t.setDaemon(true);
		t.start();
	}

	/** One client: frames the objects by brace depth (strings skipped) and writes each reply. */
	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int depth = 0, b;
			boolean str = false, esc = false;
			while ((b = in.read()) != -1) {
				if (depth == 0 && b != '{') continue;
				buf.write(b);
				if (str) {
					if (esc) esc = false;
					else if (b == '\\') esc = true;
					else if (b == '"') str = false;
				} else if (b == '"') str = true;
				else if (b == '{') depth++;
				else if (b == '}' && --depth == 0) {
					String text = buf.toString(StandardCharsets.UTF_8);
					buf.reset();
					JSONObject reply = null;
					try {
						reply = handle(new JSONObject(text));
					} catch (Exception e) {
						System.out.println("TrackingServer: bad request " + text + ": " + e);
					}
					if (reply != null) {
						out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
				}
			}
		} catch (IOException e) {
			// the client went away or stop() closed the socket
		} finally {
			try { s.close(); } catch (IOException e) { }
			synchronized (clients) { clients.remove(s); }
		}
	}

	synchronized JSONObject handle(JSONObject q) throws JSONException {
		String cmd = q.optString("CmdId");
		JSONObject r = new JSONObject().put("CmdId", "1" + cmd.substring(1));
		String uid = q.optString("user_id"), sid = q.optString("stb_id");
		JSONObject d = dev(sid);
		JSONArray list = new JSONArray();
		switch (cmd) {
		case "00001": { // login
			JSONObject u = userByName(q.optString("username"));
			boolean ok = u != null && u.getString("password").equals(q.optString("password"));
			return r.put("res", ok ? "1" : "0").put("id", ok ? u.getString("id") : "");
		}
		case "00012": // heartbeat
			return r;
		case "00016": // devices on the map; one with no GPS fix yet (gps 0) has an empty gpstime
			for (JSONObject x : devicesOf(uid))
				list.put(copy(new JSONObject(), x, "stb_id", "stb_name", "issleep", "gsmnum", "sitenum")
						.put("clatitude", x.getString("latitude")).put("clongitude", x.getString("longitude"))
						.put("reporttime", time(x.getLong("report"))).put("gpstime", x.getLong("gps") == 0 ? "" : time(x.getLong("gps"))));
			return r.put("list", list);
		case "00018": // device summary
			copy(r, d, "stb_id", "stb_name", "stb_carNum", "stb_imei", "speed", "address", "latitude", "longitude");
			return d == null ? r : r.put("gpstime", time(d.getLong("gps")));
		case "00021": // alarms of all the user's devices
			return alarms(r, devicesOf(uid), q);
		case "00029": // alarms of one device
			return alarms(r, d == null ? new ArrayList<JSONObject>() : Arrays.asList(d), q);
		case "00022": // devices by group
			for (JSONObject a : areasOf(uid)) {
				JSONArray stbs = new JSONArray();
				for (JSONObject x : devicesOf(uid))
					if (x.getString("area_id").equals(a.getString("area_id")))
						stbs.put(copy(new JSONObject(), x, "stb_id", "stb_name").put("report_time", time(x.getLong("report"))));
				list.put(new JSONObject().put("area_name", a.getString("area_name")).put("list", stbs));
			}
			return r.put("list", list);
		case "00026": // delete fence
			return r.put("res", remove("fences", "id", q.optString("fence_id")) > 0 ? "1" : "0");
		case "00027": // sub-accounts
			for (JSONObject u : rows("users"))
				if (u.getString("parent").equals(uid)) {
					int online = 0;
					List<JSONObject> stbs = devicesOf(u.getString("id"));
					for (JSONObject x : stbs) if (online(x)) online++;
					list.put(new JSONObject().put("user_id", u.getString("id")).put("username", u.getString("username"))
							.put("stb_num", "" + stbs.size()).put("online_num", "" + online));
				}
			return r.put("list", list);
		case "00028": // a sub-account's devices
			for (JSONObject x : devicesOf(uid))
				list.put(copy(new JSONObject(), x, "stb_id", "stb_name").put("is_online", online(x) ? "1" : "0"));
			return r.put("list", list);
		case "00030": // fences of a device
			for (JSONObject f : rows("fences"))
				if (f.getString("stb_id").equals(sid)) list.put(copy(new JSONObject(), f, "id", "name", "latlng"));
			return r.put("list", list);
		case "00031": { // add fence
			String id = nextId("fences", "id");
			db.getJSONArray("fences").put(new JSONObject().put("id", id).put("stb_id", sid)
					.put("name", q.optString("wl_name")).put("latlng", q.optString("latlng")));
			return r.put("res", "1").put("id", id);
		}
		case "00032": // device settings
			return copy(r, d == null ? null : d.getJSONObject("settings"), "overspeed", "battary_levels", "MILEAGE",
					"CUTOIL", "shakealarm", "overspeedalarm", "cutoffalarm", "ecalarm");
		case "00033": { // change a setting
			int tag = q.getInt("tag");
			String[] keys = { "overspeed", "MILEAGE", "switch1", "CUTOIL", "shakealarm", "overspeedalarm",
					"cutoffalarm", "ecalarm", "switch7", "switch8" };
			String value = tag == 0 ? q.optString("overspeed") : tag == 1 ? q.optString("mileage")
					: q.has("battary_levels") ? q.optString("battary_levels") : q.optString("ison");
			if (d != null && tag >= 0 && tag < keys.length)
				d.getJSONObject("settings").put(tag == 8 && q.has("battary_levels") ? "battary_levels" : keys[tag], value);
			return r.put("tag", tag);
		}
		case "00034": // groups for a new device
		case "00038": // groups
			for (JSONObject a : areasOf(uid)) list.put(copy(new JSONObject(), a, "area_name", "area_id"));
			return r.put("list", list);
		case "00035": // add device
			return r.put("res", addDevice(uid, q.optString("area_id"), q.optString("stb_name"),
					q.optString("stb_carNum"), q.optString("stb_imei")));
		case "00036": { // delete device
			if (d == null || !devicesOf(uid).contains(d)) return r.put("res", "0");
			remove("devices", "stb_id", sid);
			remove("fences", "stb_id", sid);
			remove("alarms", "stb_id", sid);
			remove("route", "stb_id", sid);
			for (JSONObject u : rows("users")) unlist(u.getJSONArray("stbs"), sid);
			db.getJSONArray("free_imeis").put(d.getString("stb_imei"));
			return r.put("res", "1");
		}
		case "00037": // add group
			newArea(owner(uid), q.optString("area_name"));
			return r.put("res", "1");
		case "00039": { // delete group: refused while it holds devices
			String aid = q.optString("area_id");
			int error = 0;
			for (JSONObject x : rows("devices")) if (x.getString("area_id").equals(aid)) error = 1;
			if (error == 0 && remove("areas", "area_id", aid) == 0) error = 2;
			return r.put("index", q.optString("index")).put("error", error);
		}
		case "00040": // add sub-account
			if (userByName(q.optString("username")) != null || user(uid) == null) return r.put("res", "0");
			addUser(q, uid);
			return r.put("res", "1");
		case "00041": { // delete sub-account: refused while it has devices
			JSONObject u = user(uid);
			if (u == null || u.getString("parent").isEmpty() || u.getJSONArray("stbs").length() > 0) return r.put("res", "0");
			remove("users", "id", uid);
			return r.put("res", "1");
		}
		case "00042": { // the parent's devices, marked when allotted to the sub-account
			List<JSONObject> mine = devicesOf(uid);
			for (JSONObject a : areasOf(q.optString("parent_id")))
				for (JSONObject x : devicesOf(q.optString("parent_id")))
					if (x.getString("area_id").equals(a.getString("area_id")))
						list.put(new JSONObject().put("stbid", x.getString("stb_id")).put("stb_name", x.getString("stb_name"))
								.put("area_id", a.getString("area_id")).put("area_name", a.getString("area_name"))
								.put("is_distribute", mine.contains(x) ? "1" : "0"));
			return r.put("list", list);
		}
		case "00043": { // allot: the selection becomes the sub-account's device list
			JSONObject u = user(uid);
			if (u == null) return r.put("res", "0");
			List<JSONObject> allowed = devicesOf(u.getString("parent"));
			JSONArray stbs = new JSONArray();
			for (String id : q.optString("selected").split(","))
				if (allowed.contains(dev(id))) stbs.put(id);
			u.put("stbs", stbs);
			return r.put("res", "1");
		}
		case "00044": // device position
			return copy(r, d, "latitude", "longitude");
		case "00045": // live position; a moving device goes on a little each time
			if (d == null) return r;
			if (online(d) && d.getString("issleep").equals("0") && Integer.parseInt(d.getString("speed")) > 0) move(d);
			return copy(r, d, "stb_id", "latitude", "longitude", "issleep").put("reporttime", time(d.getLong("report")));
		case "00047": { // statistics over the screen's time range
			long from = parse(q.optString("starttime")), to = parse(q.optString("endtime"));
			List<JSONObject> pts = route(sid, from, to);
			double meters = 0;
			int stops = 0;
			for (int i = 0; i < pts.size(); i++) {
				if (i > 0) meters += distance(pts.get(i - 1), pts.get(i));
				if (Integer.parseInt(pts.get(i).getString("stop_len")) > 0) stops++;
			}
			Map<String, Integer> count = new LinkedHashMap<String, Integer>();
			for (String t : "0,1,2,3,4,7,8,9".split(",")) count.put(t, 0);
			for (JSONObject a : rows("alarms"))
				if (a.getString("stb_id").equals(sid) && inRange(a.getLong("time"), from, to))
					count.merge(a.getString("ALARM_TYPE"), 1, Integer::sum);
			for (Map.Entry<String, Integer> e : count.entrySet())
				list.put(new JSONObject().put("alarm_type", e.getKey()).put("alarm_times", "" + e.getValue()));
			return r.put("mileage", String.format(Locale.US, "%.1f", meters / 1000)).put("stoptimes", "" + stops).put("list", list);
		}
		case "00048": // car state
			if (d == null) return r;
			copy(r, d.getJSONObject("state"), "mileage", "premileage", "stb_type", "stb485_error", "battary_per",
					"stb_engin", "guard_state", "stb_gear", "break_error", "machinery_error", "hold_error", "ctl_error");
			return copy(r, d, "speed", "sitenum", "gsmnum");
		case "00050": { // command: the state changes the way CarStateFragment waits for
			if (d == null) return r.put("res", "0");
			JSONObject st = d.getJSONObject("state");
			String type = q.optString("type");
			if (type.equals("11")) st.put("stb_engin", "1"); // start engine
			else if (type.equals("16")) st.put("stb_engin", "0"); // stop engine
			else if (type.equals("12")) st.put("guard_state", "0"); // lock: guard on
			else if (type.equals("15")) st.put("guard_state", "1"); // unlock
			else if (type.equals("14")) st.put("ctl_error", "0").put("machinery_error", "0"); // resume
			else if (!type.equals("13")) return r.put("res", "0"); // 13 find: the car beeps, no state
			return r.put("res", "1");
		}
		case "00051": // self-check
			return copy(r, d == null ? null : d.getJSONObject("state"), "hold_error", "break_error",
					"machinery_error", "lesspress_error", "ctl_error");
		case "00054": { // check a sign-up field
			String c = q.optString("content");
			boolean ok = q.optString("tag").equals("1") ? !c.isEmpty() && userByName(c) == null : free(c);
			return r.put("tag", q.optString("tag")).put("res", ok ? "1" : "0");
		}
		case "00055": { // sign up: user, its group and its device
			String mobile = q.optString("mobile"), imei = q.optString("stb_imei");
			String code = smsCodes.get(mobile);
			String status = code == null || !code.equals(q.optString("email")) ? "4"
					: userByName(q.optString("username")) != null ? "1"
					: devByImei(imei) != null ? "3" : !free(imei) ? "2" : "0";
			if (status.equals("0")) {
				JSONObject u = addUser(q, "");
				addDevice(u.getString("id"), "", "车辆" + imei.substring(imei.length() - 4), "", imei);
				smsCodes.remove(mobile);
			}
			return r.put("status", status);
		}
		case "00057": { // track since the start of tracking
			long from = parse(q.optString("starttime"));
			for (JSONObject p : route(sid, from, Long.MAX_VALUE - MINUTE))
				list.put(new JSONObject().put("latitude", deg(p.getDouble("lat"))).put("longitude", deg(p.getDouble("lng"))));
			return r.put("stb_id", sid).put("list", list);
		}
		case "00061": { // route in pages, after the last gpstime the app holds
			if (d == null) return r.put("list", list);
			String cur = q.optString("currenttime");
			long after = cur.isEmpty() ? Long.MIN_VALUE : parse(cur);
			for (JSONObject p : route(sid, parse(q.optString("starttime")), parse(q.optString("endtime")))) {
				long t = p.getLong("time");
				if (t <= after || list.length() == ROUTE_PAGE) continue;
				int stop = Integer.parseInt(p.getString("stop_len"));
				list.put(copy(new JSONObject(), p, "speed", "stop_len").put("clatitude", deg(p.getDouble("lat")))
						.put("clongitude", deg(p.getDouble("lng"))).put("gpstime", time(t))
						.put("sitenum", d.getString("sitenum")).put("gsmnum", d.getString("gsmnum"))
						.put("reporttime", time(t)).put("starttime", time(t + stop * MINUTE)));
			}
			return r.put("list", list);
		}
		case "00063": // newest version
			return r.put("url", "http://localhost:" + httpPort + "/app.apk").put("version", db.getInt("version"));
		case "00064": { // change password
			JSONObject u = user(uid);
			boolean ok = u != null && u.getString("password").equals(q.optString("oldpassword"));
			if (ok) u.put("password", q.optString("newpassword"));
			return r.put("res", ok ? "1" : "0");
		}
		case "00065": // edit device
			if (d == null) return r.put("res", "0");
			d.put("stb_name", q.optString("stb_name")).put("stb_carNum", q.optString("stb_carNum"));
			return copy(r.put("res", "1"), d, "stb_id", "stb_name", "stb_carNum");
		}
		System.out.println("TrackingServer: unknown request " + q);
		return null;
	}

	private JSONObject alarms(JSONObject r, List<JSONObject> stbs, JSONObject q) throws JSONException {
		int rownum = Integer.parseInt(q.optString("rownum", "0"));
		List<String> types = Arrays.asList(q.optString("filter").split(","));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject a : rows("alarms"))
			if (stbs.contains(dev(a.getString("stb_id"))) && (q.optString("filter").isEmpty() || types.contains(a.getString("ALARM_TYPE")))
					&& (rownum == 0 || a.getInt("ALARM_ID") < rownum)) found.add(a);
		found.sort((a, b) -> b.optInt("ALARM_ID") - a.optInt("ALARM_ID"));
		JSONArray list = new JSONArray();
		for (JSONObject a : found.subList(0, Math.min(ALARM_PAGE, found.size())))
			list.put(copy(new JSONObject(), a, "ADDRESS", "ALARM_TYPE", "ALARM_ID")
					.put("STB_NAME", dev(a.getString("stb_id")).getString("stb_name")).put("ALARM_TIME", time(a.getLong("time"))));
		return r.put("append", rownum == 0 ? 0 : 1).put("list", list);
	}

	/** res of 00035: "1" added, "0" IMEI already used, "2" IMEI unknown. */
	private String addDevice(String uid, String areaId, String name, String carNum, String imei) throws JSONException {
		if (devByImei(imei) != null) return "0";
		if (!free(imei)) return "2";
		String owner = owner(uid);
		JSONObject area = null;
		for (JSONObject a : areasOf(uid)) if (area == null || a.getString("area_id").equals(areaId)) area = a;
		if (area == null) area = newArea(owner, "默认分组");
		JSONObject d = new JSONObject(db.getJSONObject("new_device").toString());
		String id = nextId("devices", "stb_id");
		d.put("stb_id", id).put("stb_name", name).put("stb_carNum", carNum).put("stb_imei", imei)
				.put("area_id", area.getString("area_id")).put("report", 0L).put("gps", 0L);
		db.getJSONArray("devices").put(d);
		unlist(db.getJSONArray("free_imeis"), imei);
		if (!owner.equals(uid)) user(uid).getJSONArray("stbs").put(id);
		return "1";
	}

	private JSONObject addUser(JSONObject q, String parent) throws JSONException {
		JSONObject u = copy(new JSONObject(), q, "username", "password", "nickname", "mobile")
				.put("id", nextId("users", "id")).put("parent", parent).put("stbs", new JSONArray());
		db.getJSONArray("users").put(u);
		return u;
	}

	private JSONObject newArea(String owner, String name) throws JSONException {
		JSONObject a = new JSONObject().put("area_id", nextId("areas", "area_id")).put("area_name", name).put("user_id", owner);
		db.getJSONArray("areas").put(a);
		return a;
	}

	/** Moves a driving device a step on and records the point on its route. */
	private void move(JSONObject d) throws JSONException {
		JSONObject p = new JSONObject().put("stb_id", d.getString("stb_id")).put("lat", d.getDouble("latitude") + 0.0006)
				.put("lng", d.getDouble("longitude") + 0.0008).put("time", now() / 1000 * 1000)
				.put("speed", d.getString("speed")).put("stop_len", "0");
		List<JSONObject> old = route(d.getString("stb_id"), 0, Long.MAX_VALUE - MINUTE);
		JSONObject st = d.getJSONObject("state");
		if (!old.isEmpty())
			st.put("mileage", "" + (Integer.parseInt(st.getString("mileage")) + (int) distance(old.get(old.size() - 1), p)));
		db.getJSONArray("route").put(p);
		d.put("latitude", deg(p.getDouble("lat"))).put("longitude", deg(p.getDouble("lng")))
				.put("report", p.getLong("time")).put("gps", p.getLong("time"));
	}

	// ---- data helpers

	private List<JSONObject> rows(String name) throws JSONException {
		JSONArray a = db.getJSONArray(name);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	private JSONObject find(String name, String key, String value) throws JSONException {
		for (JSONObject o : rows(name)) if (o.getString(key).equals(value)) return o;
		return null;
	}

	private int remove(String name, String key, String value) throws JSONException {
		JSONArray keep = new JSONArray();
		int n = 0;
		for (JSONObject o : rows(name)) if (o.getString(key).equals(value)) n++; else keep.put(o);
		db.put(name, keep);
		return n;
	}

	private static void unlist(JSONArray a, String value) {
		for (int i = a.length() - 1; i >= 0; i--) if (a.optString(i).equals(value)) a.remove(i);
	}

	private String nextId(String name, String key) throws JSONException {
		long max = 0;
		for (JSONObject o : rows(name)) max = Math.max(max, Long.parseLong(o.getString(key)));
		return "" + (max + 1);
	}

	private JSONObject user(String id) throws JSONException { return find("users", "id", id); }
	private JSONObject userByName(String name) throws JSONException { return find("users", "username", name); }
	private JSONObject dev(String id) throws JSONException { return find("devices", "stb_id", id); }
	private JSONObject devByImei(String imei) throws JSONException { return find("devices", "stb_imei", imei); }

	private boolean free(String imei) throws JSONException {
		JSONArray a = db.getJSONArray("free_imeis");
		for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(imei)) return true;
		return false;
	}

	/** A main account owns its groups; a sub-account sees its parent's. */
	private String owner(String uid) throws JSONException {
		JSONObject u = user(uid);
		return u == null || u.getString("parent").isEmpty() ? uid : u.getString("parent");
	}

	private List<JSONObject> areasOf(String uid) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		String owner = owner(uid);
		for (JSONObject a : rows("areas")) if (a.getString("user_id").equals(owner)) l.add(a);
		return l;
	}

	/** A main account's devices are those in its groups; a sub-account's those allotted to it. */
	private List<JSONObject> devicesOf(String uid) throws JSONException {
		JSONObject u = user(uid);
		List<JSONObject> l = new ArrayList<JSONObject>();
		if (u == null) return l;
		List<String> areas = new ArrayList<String>();
		for (JSONObject a : areasOf(uid)) areas.add(a.getString("area_id"));
		JSONArray stbs = u.getJSONArray("stbs");
		List<String> allotted = new ArrayList<String>();
		for (int i = 0; i < stbs.length(); i++) allotted.add(stbs.getString(i));
		for (JSONObject d : rows("devices"))
			if (u.getString("parent").isEmpty() ? areas.contains(d.getString("area_id")) : allotted.contains(d.getString("stb_id")))
				l.add(d);
		return l;
	}

	/** Route points of a device in from..to (the end minute included), oldest first. */
	private List<JSONObject> route(String sid, long from, long to) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject p : rows("route"))
			if (p.getString("stb_id").equals(sid) && inRange(p.getLong("time"), from, to)) l.add(p);
		return l;
	}

	private static boolean inRange(long t, long from, long to) {
		return from >= 0 && to >= 0 && t >= from && t < to + MINUTE;
	}

	private static JSONObject copy(JSONObject to, JSONObject from, String... keys) throws JSONException {
		if (from != null) for (String k : keys) to.put(k, from.get(k));
		return to;
	}

	private boolean online(JSONObject d) throws JSONException {
		return now() - d.getLong("report") <= ONLINE;
	}

	private static double distance(JSONObject a, JSONObject b) throws JSONException {
		double la1 = Math.toRadians(a.getDouble("lat")), la2 = Math.toRadians(b.getDouble("lat"));
		double dlo = Math.toRadians(b.getDouble("lng") - a.getDouble("lng"));
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String deg(double v) {
		return String.format(Locale.US, "%.6f", v);
	}

	// Date, not System.currentTimeMillis: under Robolectric the latter is its fake clock, while the
	// app judges online/offline with new Date().
	private static long now() {
		return new Date().getTime();
	}

	private static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
	}

	/** The app's times: "yyyy-MM-dd HH:mm:ss" or the screens' "y-M-d H:m"; -1 when unreadable. */
	private static long parse(String text) {
		text = text.replace('T', ' ').trim();
		for (String pattern : new String[] { "y-M-d H:m:s", "y-M-d H:m" })
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
			} catch (ParseException e) {
				// try the next pattern
			}
		return -1;
	}

	// ---- HTTP

	private void sms(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery(), mobile = "";
		for (String kv : (query == null ? "" : query).split("&"))
			if (kv.startsWith("mobile=")) mobile = kv.substring(7);
		String code = String.format("%04d", new Random().nextInt(10000));
		synchronized (this) { smsCodes.put(mobile, code); }
		System.out.println("SMS code for " + mobile + ": " + code);
		reply(ex, 200, "text/plain", "0".getBytes(StandardCharsets.UTF_8));
	}

	private void img(HttpExchange ex) throws IOException {
		File f = new File(imgDir, new File(ex.getRequestURI().getPath()).getName());
		if (f.isFile()) reply(ex, 200, "image/jpeg", Files.readAllBytes(f.toPath()));
		else reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private void apk(HttpExchange ex) throws IOException {
		// an empty zip archive stands for the apk
		byte[] zip = new byte[22];
		zip[0] = 'P'; zip[1] = 'K'; zip[2] = 5; zip[3] = 6;
		reply(ex, 200, "application/vnd.android.package-archive", zip);
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}
}
