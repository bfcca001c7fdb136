/*
 * Stand-in for the home gateway's REST API (SDKConfig.host:port, gw_host:gw_port and psurl):
 * /home/accounts/*, /home/devices*, /home/zigbee/*, /home/scenes*, /home/baidu/devices*,
 * /home/notice/alarms, /home/jd/*, psurl + /WIFI_CTRL and the icon and page paths it hands out.
 * Its serial number, pairing code and first devices come from stubs/hosts/gateway.json; the rest
 * of its state is built by the requests. A device state change, a joined or removed device, an
 * alarm or an arming change is published to the broker as the gateway would (sn routing key).
 */
package hosts;

import hosts.HttpServer.Reply;
import hosts.HttpServer.Request;
import hosts.HttpServer.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Gateway implements HttpServer.Handler {
	private static final String[] APP_KEYS = { "appId", "appName", "appServiceURL", "appIconURL", "appVersion", "appDownloadURL" };

	private final Map<String, Object> data;
	private final Broker broker;
	private final String sn;
	private final String code;
	private Cloud cloud;
	private final SecureRandom random = new SecureRandom();
	private final ScheduledExecutorService joins = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "gateway-join");
		t.setDaemon(true);
		return t;
	});

	private final Map<String, Map<String, Object>> devices = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> userDevices = new ArrayList<Map<String, Object>>();
	private final Map<String, Map<String, Object>> scenes = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> audios = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> wifis;
	private final Map<String, Object> backhaul;
	private String workMode;
	private String oicCloudUrl = "";
	private final Map<String, Map<String, Object>> jdAuths = new LinkedHashMap<String, Map<String, Object>>();
	/** {at, title, content}, oldest first */
	private final List<Map<String, Object>> alarms = new ArrayList<Map<String, Object>>();
	/** phones that reached the gateway with valid credentials */
	private final Set<String> seen = new HashSet<String>();
	private int installs;
	private int userDeviceSeq;

	@SuppressWarnings("unchecked")
	public Gateway(Map<String, Object> data, Broker broker) {
		this.data = data;
		this.broker = broker;
		this.sn = (String) data.get("sn");
		this.code = (String) data.get("code");
		for (Object o : (List<Object>) data.get("devices")) {
			Map<String, Object> d = Json.copy((Map<String, Object>) o);
			devices.put((String) d.get("id"), d);
		}
		for (Object o : (List<Object>) data.get("userDevices")) {
			userDevices.add(Json.copy((Map<String, Object>) o));
		}
		userDeviceSeq = userDevices.size();
		for (Object o : (List<Object>) data.get("audios")) {
			Map<String, Object> a = Json.copy((Map<String, Object>) o);
			audios.put((String) a.get("id"), a);
		}
		wifis = Json.copy((List<Map<String, Object>>) data.get("wifis"));
		backhaul = Json.copy((Map<String, Object>) data.get("backhaul"));
		workMode = (String) data.get("workMode");
		for (Object o : (List<Object>) data.get("scenes")) {
			Map<String, Object> b = (Map<String, Object>) o;
			scenes.put(Cloud.str(b, "id"), scene(Cloud.str(b, "id"), b));
		}
	}

	public void setCloud(Cloud cloud) {
		this.cloud = cloud;
	}

	public String sn() {
		return sn;
	}

	public String code() {
		return code;
	}

	public String info(String key) {
		return (String) data.get(key);
	}

	/** the vpnpassword the app computes for a phone from this gateway's sn */
	public static String vpnPassword(String sn, String phone) {
		try {
			byte[] iv = MessageDigest.getInstance("MD5").digest(new StringBuffer(sn).reverse().toString().getBytes(StandardCharsets.UTF_8));
			byte[] key = MessageDigest.getInstance("SHA-256").digest(sn.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			StringBuilder sb = new StringBuilder();
			for (byte b : cipher.doFinal(phone.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Response handle(Request r) throws Exception {
		String path = r.path;
		if (path.equals("/WIFI_CTRL") && r.method.equals("POST")) {
			synchronized (this) {
				return wifiCtrl(Cloud.body(r));
			}
		}
		String[] s = Cloud.segments(path);
		if (s.length == 3 && s[0].equals("home") && s[1].equals("accounts") && r.method.equals("GET")) {
			if (s[2].equals("gwcode")) {
				return Response.json(200, Json.map("code", code));
			}
			if (s[2].equals("sn")) {
				String checkcode = r.param("checkcode");
				// the label also carries an 8-character check code, typed in the LAN search and by hand
				if (code.equals(checkcode) || sn.equals(checkcode) || data.get("checkcode").equals(checkcode)) {
					return Response.json(200, Json.map("sn", sn));
				}
				throw new Reply(404, Cloud.error("CHECKCODE_ERROR", "校验码错误"));
			}
		}
		if (s.length < 2 || !s[0].equals("home")) {
			throw Cloud.notFound();
		}
		// the family is asked of the cloud before this gateway's own lock is taken
		String phone = r.param("vpnaccount");
		String password = r.param("vpnpassword");
		if (phone == null || password == null || !password.equals(vpnPassword(sn, phone))) {
			throw new Reply(401, Cloud.error("GW_AUTH_FAILED", "网关认证失败"));
		}
		List<String> members = cloud == null ? new ArrayList<String>() : cloud.members(sn);
		if (cloud != null && !members.contains(phone)) {
			throw new Reply(403, Cloud.error("GW_NOT_MEMBER", "该账号不是网关的家庭成员"));
		}
		synchronized (this) {
			seen.add(phone);
			return route(r, s, phone, members);
		}
	}

	private Response route(Request r, String[] s, String phone, List<String> members) throws Reply {
		String m = r.method;
		if (m.equals("GET")) {
			Response file = Files.serve(r.path, title(s));
			if (file != null) {
				return file;
			}
		}
		switch (s[1]) {
		case "accounts":
			if (s.length == 2 && m.equals("GET")) {
				List<Object> list = new ArrayList<Object>();
				for (String member : members) {
					list.add(Json.map("phonenumber", member, "status", seen.contains(member) ? 1L : 0L));
				}
				return Response.json(200, list);
			}
			break;
		case "devices":
			return devices(r, s, phone, members);
		case "zigbee":
			if (s.length == 3 && s[2].equals("devices") && m.equals("POST")) {
				Map<String, Object> b = Cloud.body(r);
				require(b, "manufacturer", "deviceModel", "deviceType");
				require(b, APP_KEYS);
				Map<String, Object> reply = install(b);
				String id = newDeviceId();
				joins.schedule(() -> join(id, b), 3, TimeUnit.SECONDS);
				return Response.json(201, reply);
			}
			if (s.length == 4 && s[2].equals("wifis") && s[3].equals("home")) {
				if (m.equals("GET")) {
					return Response.json(200, wifis);
				}
				if (m.equals("PUT")) {
					Map<String, Object> b = Cloud.body(r);
					for (Map<String, Object> w : wifis) {
						if (b.get("wifiType") != null ? b.get("wifiType").equals(w.get("wifiType")) : w.get("ssid").equals(b.get("ssid"))) {
							for (String key : new String[] { "ssid", "password", "status", "type", "showEnable" }) {
								if (b.containsKey(key)) {
									w.put(key, b.get(key));
								}
							}
							return Response.json(200, w);
						}
					}
					throw new Reply(404, Cloud.error("WIFI_NOT_FOUND", "没有该WiFi"));
				}
			}
			break;
		case "scenes":
			return scenes(r, s, phone);
		case "baidu":
			if (s.length >= 3 && s[2].equals("devices")) {
				if (s.length == 3 && m.equals("GET")) {
					return Response.json(200, new ArrayList<Object>(audios.values()));
				}
				Map<String, Object> a = s.length == 4 ? audios.get(s[3]) : null;
				if (a == null) {
					throw new Reply(404, Cloud.error("AUDIO_NOT_FOUND", "没有该音箱"));
				}
				if (m.equals("GET")) {
					return Response.json(200, a);
				}
				if (m.equals("DELETE")) {
					audios.remove(s[3]);
					return Response.empty(204);
				}
				if (m.equals("PUT")) {
					Object flag = Cloud.body(r).get("controlFlag");
					if (!(flag instanceof Boolean)) {
						throw new Reply(400, Cloud.error("BAD_REQUEST", "请求格式错误"));
					}
					a.put("controlFlag", flag);
					return Response.json(200, Json.map("controlFlag", flag));
				}
			}
			break;
		case "notice":
			if (s.length == 3 && s[2].equals("alarms") && m.equals("GET")) {
				return Response.json(200, alarmHistory());
			}
			break;
		case "jd":
			return jd(r, s, phone);
		}
		throw Cloud.notFound();
	}

	/* ---------------- devices ---------------- */

	private Response devices(Request r, String[] s, String phone, List<String> members) throws Reply {
		String m = r.method;
		if (s.length == 2 && m.equals("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> d : devices.values()) {
				list.add(view(d));
			}
			return Response.json(200, list);
		}
		if (s.length == 3 && s[2].equals("statistics") && m.equals("GET")) {
			Map<String, Object> stat = new LinkedHashMap<String, Object>();
			long online = 0;
			for (String member : members) {
				if (seen.contains(member)) {
					online++;
				}
			}
			stat.put("vpn", Json.map("onlineNumber", online, "totalNumber", (long) members.size()));
			for (String access : new String[] { "wifi", "zigbee", "bluetooth" }) {
				long on = 0, total = 0;
				for (Map<String, Object> d : devices.values()) {
					if (access.equals(d.get("accessType"))) {
						total++;
						if (Boolean.TRUE.equals(d.get("online"))) {
							on++;
						}
					}
				}
				stat.put(access, Json.map("onlineNumber", on, "totalNumber", total));
			}
			return Response.json(200, stat);
		}
		if (s.length == 3 && s[2].equals("appupgrade") && m.equals("PUT")) {
			Map<String, Object> b = Cloud.body(r);
			require(b, APP_KEYS);
			boolean found = false;
			for (Map<String, Object> d : devices.values()) {
				if (b.get("appId").equals(d.get("appId"))) {
					d.put("appVersion", b.get("appVersion"));
					d.put("serviceURL", "/home/apps/" + b.get("appId") + "/" + baseName(Cloud.str(b, "appServiceURL"), "index.html"));
					found = true;
				}
			}
			if (!found) {
				throw new Reply(404, Cloud.error("APP_NOT_INSTALLED", "网关中没有使用该应用的设备"));
			}
			event("USERDATA_UPDATE", "用户数据更新", Json.map("object", "devices"));
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			for (String key : APP_KEYS) {
				reply.put(key, b.get(key));
			}
			return Response.json(200, reply);
		}
		if (s.length == 3 && s[2].equals("oiccloudurl")) {
			if (m.equals("PUT")) {
				Object value = Cloud.body(r).get("value");
				if (!(value instanceof String)) {
					throw new Reply(400, Cloud.error("BAD_REQUEST", "请求格式错误"));
				}
				oicCloudUrl = (String) value;
			}
			return Response.json(200, Json.map("value", oicCloudUrl));
		}
		if (s.length >= 3 && s[2].equals("users")) {
			if (s.length == 3 && m.equals("GET")) {
				List<Object> list = new ArrayList<Object>();
				for (Map<String, Object> ud : userDevices) {
					Map<String, Object> u = Json.map("id", ud.get("id"), "location", ud.get("location"),
							"region", ud.get("region"), "type", ud.get("type"));
					List<Object> inner = new ArrayList<Object>();
					for (Object id : (List<?>) ud.get("devices")) {
						if (devices.containsKey(id)) {
							inner.add(view(devices.get(id)));
						}
					}
					u.put("innerDevices", inner);
					list.add(u);
				}
				return Response.json(200, list);
			}
			if (s.length == 4 && m.equals("DELETE") && devices.containsKey(s[3])) {
				// the device tab removes one device of the user's devices by the device's own id
				return devices(r, new String[] { s[0], s[1], s[3] }, phone, members);
			}
			if (s.length == 4 && m.equals("DELETE")) {
				Map<String, Object> ud = userDevice(s[3]);
				String inner = r.param("innerdeviceid");
				if (inner != null && !inner.isEmpty()) {
					((List<?>) ud.get("devices")).remove(inner);
					if (((List<?>) ud.get("devices")).isEmpty()) {
						userDevices.remove(ud);
					}
				} else {
					userDevices.remove(ud);
				}
				event("USERDATA_UPDATE", "用户数据更新", Json.map("object", "devices"));
				return Response.empty(204);
			}
		}
		if (s.length == 5 && s[2].equals("cameras") && s[4].equals("medias") && m.equals("GET")) {
			Map<String, Object> d = device(s[3]);
			Object medias = d.get("medias");
			return Response.json(200, Json.map("medias", medias == null ? new ArrayList<Object>() : medias));
		}
		if (s.length == 3) {
			Map<String, Object> d = device(s[2]);
			if (m.equals("GET")) {
				return Response.json(200, view(d));
			}
			if (m.equals("DELETE")) {
				devices.remove(s[2]);
				for (Iterator<Map<String, Object>> it = userDevices.iterator(); it.hasNext();) {
					List<?> ids = (List<?>) it.next().get("devices");
					ids.remove(s[2]);
					if (ids.isEmpty()) {
						it.remove();
					}
				}
				event("DEVICE_MANAGE", "设备管理", Json.map("action", "delete", "deviceId", s[2]));
				event("USERDATA_UPDATE", "用户数据更新", Json.map("object", "devices"));
				return Response.empty(204);
			}
		}
		if (s.length == 4 && s[3].equals("resources")) {
			Map<String, Object> d = device(s[2]);
			String rt = r.param("type");
			Map<String, Object> res = resource(d, rt, r.param("key"));
			if (res == null) {
				throw new Reply(404, Cloud.error("RESOURCE_NOT_FOUND", "设备没有该属性"));
			}
			if (!Boolean.TRUE.equals(d.get("online"))) {
				throw new Reply(500, Cloud.error("DEVICE_OFFLINE", "设备不在线"));
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> value = (Map<String, Object>) res.get("value");
			if (m.equals("GET")) {
				return Response.json(200, value);
			}
			if (m.equals("PUT")) {
				if (!String.valueOf(res.get("action")).contains("w")) {
					throw new Reply(403, Cloud.error("RESOURCE_READONLY", "该属性不可设置"));
				}
				Map<String, Object> b = Cloud.body(r);
				for (Map.Entry<String, Object> e : b.entrySet()) {
					if (!value.containsKey(e.getKey()) || value.get(e.getKey()) != null && e.getValue() != null
							&& value.get(e.getKey()).getClass() != e.getValue().getClass()) {
						throw new Reply(400, Cloud.error("BAD_VALUE", "属性值错误：" + e.getKey()));
					}
				}
				value.putAll(b);
				changed(d, res, phone);
				return Response.json(200, value);
			}
		}
		throw Cloud.notFound();
	}

	/** the events a device state change causes */
	private void changed(Map<String, Object> d, Map<String, Object> res, String phone) {
		String rt = (String) ((List<?>) res.get("type")).get(0);
		Map<String, Object> attributes = Json.map("href", res.get("href"), "rt", Cloud.list(rt));
		@SuppressWarnings("unchecked")
		Map<String, Object> value = (Map<String, Object>) res.get("value");
		attributes.putAll(value);
		String attr = Json.write(attributes);
		event("DEVICE_EVENT", "设备状态变化", Json.map("deviceId", d.get("id"), "name", d.get("name"), "location", d.get("location"),
				"deviceType", d.get("type"), "resourceType", Cloud.list(rt), "attributes", attr));
		if (phone != null) {
			event("DEVICE", "用户控制设备", Json.map("action", "operation", "user", phone, "deviceId", d.get("id"), "name", d.get("name"),
					"location", d.get("location"), "deviceType", d.get("type"), "resourceType", Cloud.list(rt), "attributes", attr));
			if (rt.equals("oic.r.alarm") && value.get("status") instanceof Boolean) {
				event("ALARM", "设防/撤防", Json.map("action", (Boolean) value.get("status") ? "enable" : "disable", "user", phone));
			}
		}
	}

	/** a sensor of the device trips (true) or comes back to normal (false), as the device reports */
	@SuppressWarnings("unchecked")
	public synchronized void sensor(String deviceId, boolean active) {
		Map<String, Object> d = known(deviceId);
		for (Object o : (List<Object>) d.get("resources")) {
			Map<String, Object> res = (Map<String, Object>) o;
			String rt = (String) ((List<?>) res.get("type")).get(0);
			if (!rt.startsWith("oic.r.sensor.")) {
				continue;
			}
			((Map<String, Object>) res.get("value")).put("value", active);
			changed(d, res, null);
			if (active) {
				Map<String, Object> alarm = (Map<String, Object>) ((Map<String, Object>) data.get("alarmMessages")).get(rt);
				String message = alarm == null ? "状态异常" : (String) alarm.get("message");
				String level = alarm == null ? "NORMAL" : (String) alarm.get("level");
				alarms.add(Json.map("at", System.currentTimeMillis(), "title", d.get("name"),
						"content", d.get("location") + "：" + message));
				Map<String, Object> e = event("DEVICE_ALARM", "设备告警", Json.map("deviceId", d.get("id"), "name", d.get("name"), "location", d.get("location"),
						"level", level, "message", message, "deviceType", d.get("type"), "resourceType", Cloud.list(rt)));
				if (cloud != null) {
					cloud.push(sn, "设备告警", e);
				}
				runScenes(rt, d, message);
			}
			return;
		}
		throw new IllegalArgumentException("device " + deviceId + " has no sensor");
	}

	/** the device drops off or comes back to the network */
	public synchronized void setOnline(String deviceId, boolean online) {
		Map<String, Object> d = known(deviceId);
		d.put("online", online);
		event("DEVICE_MANAGE", "设备管理", Json.map("action", online ? "online" : "offline", "deviceId", deviceId));
	}

	/** the gateway loses its link to the cloud: the cloud, which no longer hears it, tells the family */
	public void offline() {
		broker.publish(sn, sn, "OFFLINE", "cloud", "网关离线", Json.map("action", "offline"));
	}

	/** the gateway restarts: it reports starting, then ready */
	public void reboot() {
		event("BOOT", "网关启动", Json.map("action", "init"));
		event("BOOT", "网关启动", Json.map("action", "ready"));
	}

	/** the Baidu speaker, told by voice, switches the device's light on or off */
	@SuppressWarnings("unchecked")
	public synchronized void speaker(String deviceId, boolean on) {
		Map<String, Object> d = known(deviceId);
		for (Object o : (List<Object>) d.get("resources")) {
			Map<String, Object> res = (Map<String, Object>) o;
			if (((List<?>) res.get("type")).get(0).equals("oic.r.switch.binary")) {
				((Map<String, Object>) res.get("value")).put("value", on);
				changed(d, res, null);
				event("BAIDU", "用户语音控制设备", Json.map("action", on ? "openLight" : "closeLight", "deviceId", deviceId,
						"name", d.get("name"), "location", d.get("location")));
				return;
			}
		}
		throw new IllegalArgumentException("device " + deviceId + " has no switch");
	}

	/** a phone's first socket through the VPN relay opens (true), or its last one closes (false) */
	public void remoteAccess(String phone, boolean connected) {
		event("RA", "用户远程接入网关", Json.map("action", connected ? "connect" : "disConnect", "user", phone,
				"transactionId", Long.toString(System.nanoTime())));
	}

	/** the devices' ids, names and places, as a person reads them off the app */
	public synchronized String deviceList() {
		StringBuilder out = new StringBuilder();
		for (Map<String, Object> d : devices.values()) {
			out.append(d.get("id")).append("  ").append(d.get("location")).append(" ").append(d.get("name"))
					.append(Boolean.FALSE.equals(d.get("online")) ? "  (offline)" : "").append('\n');
		}
		return out.toString();
	}

	private Map<String, Object> install(Map<String, Object> b) {
		Map<String, Object> reply = Json.copy(b);
		reply.put("guideURL", "/home/apps/" + b.get("appId") + "/" + baseName(Cloud.str(b, "guideURL"), "guide.html"));
		reply.put("installId", "install-" + (++installs));
		return reply;
	}

	/** a device that was put into pairing mode joins the gateway */
	@SuppressWarnings("unchecked")
	private synchronized void join(String id, Map<String, Object> b) {
		String deviceType = Cloud.str(b, "deviceType");
		Map<String, Object> templates = (Map<String, Object>) data.get("templates");
		Object resources = templates.containsKey(deviceType) ? templates.get(deviceType) : templates.get("default");
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("id", id);
		d.put("name", b.get("appName"));
		d.put("location", "");
		d.put("region", b.get("appName"));
		d.put("type", Cloud.list(deviceType));
		d.put("deviceType", deviceType);
		d.put("manufacturer", b.get("manufacturer"));
		d.put("appId", b.get("appId"));
		d.put("appVersion", b.get("appVersion"));
		d.put("accessType", b.containsKey("deviceId") ? "jd" : "zigbee");
		d.put("version", b.get("appVersion"));
		d.put("mac", id.replaceAll("(..)(?!$)", "$1:"));
		d.put("online", true);
		d.put("iconURL", "/home/apps/" + b.get("appId") + "/icon.png");
		d.put("serviceURL", "/home/apps/" + b.get("appId") + "/" + baseName(Cloud.str(b, "appServiceURL"), "index.html"));
		d.put("resources", Json.copy(resources));
		devices.put(id, d);
		userDevices.add(Json.map("id", "ud-" + (++userDeviceSeq), "location", "", "region", b.get("appName"), "type", false,
				"devices", Cloud.list(id)));
		event("DEVICE_MANAGE", "设备管理", Json.map("action", "add", "deviceId", id));
		event("USERDATA_UPDATE", "用户数据更新", Json.map("object", "devices"));
	}

	private String newDeviceId() {
		return String.format("00158D00%08X", random.nextInt());
	}

	/** a device as the app reads it: without resource values and media */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> view(Map<String, Object> d) {
		Map<String, Object> v = Json.copy(d);
		v.remove("medias");
		for (Object o : (List<Object>) v.get("resources")) {
			((Map<String, Object>) o).remove("value");
		}
		return v;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> resource(Map<String, Object> d, String rt, String href) {
		for (Object o : (List<Object>) d.get("resources")) {
			Map<String, Object> res = (Map<String, Object>) o;
			if (((List<?>) res.get("type")).contains(rt) && (href == null || href.isEmpty() || href.equals(res.get("href")))) {
				return res;
			}
		}
		return null;
	}

	/** a device of the home, for the lines typed at home; an unknown id is the person's mistake */
	private Map<String, Object> known(String deviceId) {
		Map<String, Object> d = devices.get(deviceId);
		if (d == null) {
			throw new IllegalArgumentException("no device " + deviceId);
		}
		return d;
	}

	private Map<String, Object> device(String id) throws Reply {
		Map<String, Object> d = devices.get(id);
		if (d == null) {
			throw new Reply(404, Cloud.error("DEVICE_NOT_FOUND", "设备不存在"));
		}
		return d;
	}

	private Map<String, Object> userDevice(String id) throws Reply {
		for (Map<String, Object> ud : userDevices) {
			if (ud.get("id").equals(id)) {
				return ud;
			}
		}
		throw new Reply(404, Cloud.error("DEVICE_NOT_FOUND", "设备不存在"));
	}

	/* ---------------- scenes ---------------- */

	public synchronized List<Object> sceneList() {
		return Json.copy(new ArrayList<Object>(scenes.values()));
	}

	private Response scenes(Request r, String[] s, String phone) throws Reply {
		String m = r.method;
		if (s.length == 2 && m.equals("GET")) {
			return Response.json(200, new ArrayList<Object>(scenes.values()));
		}
		if (s.length == 2 && m.equals("POST")) {
			Map<String, Object> b = Cloud.body(r);
			require(b, "id", "name");
			String id = Cloud.str(b, "id");
			if (scenes.containsKey(id)) {
				throw new Reply(409, Cloud.error("SCENE_EXISTS", "场景已安装"));
			}
			Map<String, Object> scene = scene(id, b);
			scenes.put(id, scene);
			event("SCENE", "场景变更", Json.map("action", "add", "sceneId", id, "name", scene.get("name"), "user", phone));
			event("USERDATA_UPDATE", "用户数据更新", Json.map("object", "scenes"));
			return Response.json(201, scene);
		}
		if (s.length == 3) {
			Map<String, Object> scene = scenes.get(s[2]);
			if (scene == null) {
				throw new Reply(404, Cloud.error("SCENE_NOT_FOUND", "场景不存在"));
			}
			if (m.equals("GET")) {
				return Response.json(200, scene);
			}
			if (m.equals("PUT")) {
				scene = scene(s[2], Cloud.body(r));
				scenes.put(s[2], scene);
				event("SCENE", "场景变更", Json.map("action", "update", "sceneId", s[2], "name", scene.get("name"), "user", phone));
				event("USERDATA_UPDATE", "用户数据更新", Json.map("object", "scenes"));
				return Response.json(200, scene);
			}
			if (m.equals("DELETE")) {
				scenes.remove(s[2]);
				event("SCENE", "场景变更", Json.map("action", "delete", "sceneId", s[2], "name", scene.get("name"), "user", phone));
				event("USERDATA_UPDATE", "用户数据更新", Json.map("object", "scenes"));
				return Response.empty(204);
			}
		}
		throw Cloud.notFound();
	}

	/**
	 * A sensor of type rt tripped: each installed scene that gateway.json's sceneTriggers starts on
	 * that type runs and reports a SCENE_EVENT with the device and three frames from the first camera,
	 * which this gateway serves at the image addresses it gives.
	 */
	@SuppressWarnings("unchecked")
	private void runScenes(String rt, Map<String, Object> device, String message) {
		Map<String, Object> triggers = (Map<String, Object>) data.get("sceneTriggers");
		for (Map<String, Object> scene : scenes.values()) {
			if (!rt.equals(triggers.get(scene.get("id")))) {
				continue;
			}
			String messageId = "scene-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			List<Object> images = new ArrayList<Object>();
			for (Map<String, Object> camera : devices.values()) {
				for (int i = 1; camera.containsKey("medias") && i <= 3; i++) {
					images.add(Json.map("url", "/home/scenes/" + scene.get("id") + "/images/" + messageId + "-" + camera.get("id") + "-" + i + ".png",
							"time", Broker.now()));
				}
				if (!images.isEmpty()) {
					break;
				}
			}
			event("SCENE_EVENT", "场景事件", Json.map("sceneId", scene.get("id"), "name", scene.get("name"),
					"descption", scene.get("name") + "：" + device.get("location") + device.get("name") + message,
					"devices", Cloud.list(Json.map("deviceId", device.get("id"), "name", device.get("name"),
							"location", device.get("location"), "message", message)),
					"images", images, "messageId", messageId));
		}
	}

	/** the scene as installed here: its icon and page are served by this gateway */
	private static Map<String, Object> scene(String id, Map<String, Object> b) {
		Map<String, Object> scene = new LinkedHashMap<String, Object>();
		scene.put("id", id);
		scene.put("name", b.get("name"));
		scene.put("shortDescription", b.get("shortDescription") == null ? "" : b.get("shortDescription"));
		scene.put("longDescription", b.get("longDescription") == null ? "" : b.get("longDescription"));
		scene.put("iconURL", "/home/scenes/" + id + "/icon.png");
		scene.put("serviceURL", "/home/scenes/" + id + "/" + baseName(Cloud.str(b, "serviceURL"), "index.html"));
		scene.put("version", b.get("version") == null ? "" : b.get("version"));
		return scene;
	}

	/* ---------------- alarms, JD, Wi-Fi ---------------- */

	private List<Object> alarmHistory() {
		Map<String, List<Object>> byDate = new LinkedHashMap<String, List<Object>>();
		for (int i = alarms.size() - 1; i >= 0; i--) {
			Map<String, Object> a = alarms.get(i);
			Date at = new Date((Long) a.get("at"));
			String date = new SimpleDateFormat("yyyy-MM-dd").format(at);
			if (!byDate.containsKey(date)) {
				byDate.put(date, new ArrayList<Object>());
			}
			byDate.get(date).add(Json.map("time", new SimpleDateFormat("HH:mm:ss").format(at), "title", a.get("title"),
					"content", a.get("content")));
		}
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, List<Object>> e : byDate.entrySet()) {
			list.add(Json.map("date", e.getKey(), "historys", e.getValue()));
		}
		return list;
	}

	private Response jd(Request r, String[] s, String phone) throws Reply {
		String m = r.method;
		if (s.length >= 3 && s[2].equals("auths")) {
			if (s.length == 3 && m.equals("GET")) {
				return Response.json(200, new ArrayList<Object>(jdAuths.values()));
			}
			if (s.length == 3 && m.equals("POST")) {
				Map<String, Object> b = Cloud.body(r);
				require(b, "user", "accessToken", "userid");
				Map<String, Object> auth = Json.copy(b);
				jdAuths.put(Cloud.str(b, "user"), auth);
				event("THIRDPARTY", "第三方Token管理", Json.map("action", "authorization", "user", phone, "name", b.get("user")));
				return Response.json(201, auth);
			}
			if (s.length == 4) {
				Map<String, Object> auth = jdAuths.get(s[3]);
				if (auth == null) {
					throw new Reply(404, Cloud.error("AUTH_NOT_FOUND", "没有该平台的授权"));
				}
				if (m.equals("PUT")) {
					Map<String, Object> b = Cloud.body(r);
					auth.putAll(b);
					auth.put("user", s[3]);
					return Response.json(200, auth);
				}
				if (m.equals("DELETE")) {
					jdAuths.remove(s[3]);
					event("THIRDPARTY", "第三方Token管理", Json.map("action", "unAuthorization", "user", phone, "name", s[3]));
					return Response.empty(204);
				}
			}
		}
		if (s.length == 3 && s[2].equals("apps") && m.equals("POST")) {
			Map<String, Object> b = Cloud.body(r);
			require(b, "manufacturer", "deviceModel", "deviceType");
			require(b, APP_KEYS);
			return Response.json(201, install(b));
		}
		if (s.length >= 3 && s[2].equals("devices")) {
			if (s.length == 3 && m.equals("GET")) {
				List<Object> list = new ArrayList<Object>();
				for (Map<String, Object> d : devices.values()) {
					if ("jd".equals(d.get("accessType"))) {
						list.add(jdDevice(d, phone));
					}
				}
				return Response.json(200, list);
			}
			if (s.length == 3 && m.equals("POST")) {
				Map<String, Object> b = Cloud.body(r);
				require(b, "deviceId", "deviceType", "manufacturer");
				require(b, APP_KEYS);
				if (jdAuths.isEmpty()) {
					throw new Reply(400, Cloud.error("JD_NOT_AUTHORIZED", "请先授权京东账号"));
				}
				String id = Cloud.str(b, "deviceId");
				if (devices.containsKey(id)) {
					throw new Reply(409, Cloud.error("DEVICE_EXISTS", "设备已添加"));
				}
				join(id, b);
				return Response.json(201, jdDevice(devices.get(id), phone));
			}
			if (s.length == 5 && s[4].equals("info") && m.equals("GET")) {
				Map<String, Object> d = device(s[3]);
				Map<String, Object> auth = jdAuths.isEmpty() ? null : jdAuths.values().iterator().next();
				return Response.json(200, Json.map("jdNick", auth == null ? "" : auth.get("user"), "jdUserId",
						auth == null ? "" : auth.get("userid"), "jdDeviceId", d.get("id"), "mac", d.get("mac"),
						"jdConnectStatus", d.get("online"), "shareUser", ""));
			}
		}
		throw Cloud.notFound();
	}

	private static Map<String, Object> jdDevice(Map<String, Object> d, String phone) {
		return Json.map("user", phone, "id", d.get("id"), "name", d.get("name"), "iconURL", d.get("iconURL"),
				"manufacturer", d.get("manufacturer") == null ? "" : d.get("manufacturer"), "deviceModel", d.get("deviceType"),
				"deviceType", d.get("deviceType"), "ocfFlag", false);
	}

	private Response wifiCtrl(Map<String, Object> b) {
		String function = Cloud.str(b, "function");
		Map<String, Object> reply = Json.map("function", function, "errorCode", "0", "errorMsg", "");
		if ("getWifiBackhaul".equals(function)) {
			reply.put("data", backhaul);
		} else if ("getWifiWorkMode".equals(function)) {
			reply.put("WorkMode", workMode);
		} else if ("setWifiBackhaul".equals(function) && b.get("data") instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> set = (Map<String, Object>) b.get("data");
			for (String key : new String[] { "AuthType", "Enable", "Password", "SSID" }) {
				if (set.containsKey(key)) {
					backhaul.put(key, String.valueOf(set.get(key)));
				}
			}
			backhaul.put("Status", "1".equals(backhaul.get("Enable")) ? "COMPLETED" : "DISCONNECTED");
		} else if ("setWifiWorkMode".equals(function) && b.get("mode") != null) {
			workMode = Cloud.str(b, "mode");
		} else {
			reply.put("errorCode", "1");
			reply.put("errorMsg", "不支持的功能");
		}
		return Response.json(200, reply);
	}

	/* ---------------- helpers ---------------- */

	private Map<String, Object> event(String type, String descption, Map<String, Object> content) {
		return broker.publish(sn, sn, type, "gateway", descption, content);
	}

	private static void require(Map<String, Object> b, String... keys) throws Reply {
		for (String key : keys) {
			if (!(b.get(key) instanceof String)) {
				throw new Reply(400, Cloud.error("BAD_REQUEST", "缺少参数：" + key));
			}
		}
	}

	private static String baseName(String url, String def) {
		if (url == null || url.isEmpty()) {
			return def;
		}
		String name = url.substring(url.lastIndexOf('/') + 1);
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		return name.isEmpty() ? def : name;
	}

	/** the title of a page served here: the app's or scene's name when it is known */
	private String title(String[] s) {
		if (s.length >= 3 && s[1].equals("apps")) {
			for (Map<String, Object> d : devices.values()) {
				if (s[2].equals(d.get("appId"))) {
					return (String) d.get("name");
				}
			}
		}
		if (s.length >= 3 && s[1].equals("scenes") && scenes.containsKey(s[2])) {
			return (String) scenes.get(s[2]).get("name");
		}
		return s[s.length - 1];
	}
}
