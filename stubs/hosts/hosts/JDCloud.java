/*
 * Stand-in for the JD smart cloud (the JD open platform the app names https://smartopen.jd.com,
 * reached on this machine through SDKConfig.jdurl, http://127.0.0.1:18100): OAuth sign-in and
 * token exchange (/oauth/authorize, /oauth/token), the signed user data push (/routerjson) and the
 * API the JD SDK stand-in calls (/sdk/*: the user's devices, details, unbind, product lookup,
 * Wi-Fi setup and activation, a JD gateway's sub-device kinds, scan and bind). The registered
 * apps, JD accounts, products and the devices waiting in the home for their network setup come
 * from stubs/hosts/jd.json; codes, tokens, pushes and bindings are built by the requests.
 * The devices already bound to an account come from jd.json too.
 * The SDK API answers {"status":"0","result":...} or {"status":"-1","error":{errorCode,errorInfo}}.
 */
package hosts;

import hosts.HttpServer.Request;
import hosts.HttpServer.Response;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JDCloud implements HttpServer.Handler {
	private final Map<String, Object> data;
	private final SecureRandom random = new SecureRandom();
	/** code -> {client, redirect, uid, at} */
	private final Map<String, Map<String, Object>> codes = new HashMap<String, Map<String, Object>>();
	/** access token -> {uid, client, time (s), expires (s)} */
	private final Map<String, Map<String, Object>> tokens = new HashMap<String, Map<String, Object>>();
	/** feed id -> bound device {feed_id, device_id, device_name, product_uuid, mac, uid, online, parent} */
	private final Map<String, Map<String, Object>> devices = new LinkedHashMap<String, Map<String, Object>>();
	/** devices in the home waiting for their network setup: {mac, product_uuid} */
	private final List<Map<String, Object>> waiting;
	/** devices that joined the Wi-Fi and can be activated: mac -> {mac, product_uuid} */
	private final Map<String, Map<String, Object>> joined = new HashMap<String, Map<String, Object>>();
	/** user data pushes received: {uid, app_key, msg} */
	private final List<Map<String, Object>> pushes = new ArrayList<Map<String, Object>>();
	private int feeds;

	@SuppressWarnings("unchecked")
	public JDCloud(Map<String, Object> data) {
		this.data = data;
		this.waiting = Json.copy((List<Map<String, Object>>) data.get("waiting"));
		for (Object o : (List<Object>) data.get("devices")) {
			Map<String, Object> d = Json.copy((Map<String, Object>) o);
			devices.put((String) d.get("feed_id"), d);
		}
	}

	public synchronized List<Map<String, Object>> pushes() {
		return new ArrayList<Map<String, Object>>(pushes);
	}

	/** the devices bound to the JD account uid */
	public synchronized List<Map<String, Object>> devicesOf(String uid) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> d : devices.values()) {
			if (uid.equals(d.get("uid"))) {
				list.add(Json.copy(d));
			}
		}
		return list;
	}

	@Override
	public synchronized Response handle(Request r) throws Exception {
		Map<String, String> p = new HashMap<String, String>(r.params);
		Map<String, String> form = form(r.text());
		p.putAll(form);
		switch (r.path) {
		case "/oauth/authorize":
			return authorize(p);
		case "/oauth/token":
			return token(p);
		case "/routerjson":
			return push(p, form);
		default:
			if (r.path.startsWith("/sdk/")) {
				Map<String, Object> t = tokens.get(p.get("access_token"));
				if (t == null || expired(t)) {
					return fail("1001", "access_token无效或已过期");
				}
				return sdk(r.path.substring(5), p, (String) t.get("uid"));
			}
			throw Cloud.notFound();
		}
	}

	/* ---------------- OAuth and data push ---------------- */

	private Response authorize(Map<String, String> p) {
		String client = p.get("client_id");
		// Signs the user in from the account and password sent in the request and redirects at
		// once, whereas an OAuth 2.0 authorization server has the user sign in and approve on its
		// own page.
		if (!"code".equals(p.get("response_type")) || secret(client) == null) {
			return oauthError(400, "invalid_client", "应用未注册");
		}
		Map<String, Object> user = user(p.get("account"));
		if (user == null || !user.get("password").equals(p.get("password"))) {
			// A wrong account or password gets a JSON invalid_grant body with status 200. OAuth
			// 2.0 instead returns an authorization error, once the client is known, by redirecting
			// to redirect_uri with an error parameter.
			return oauthError(200, "invalid_grant", "账号或密码错误");
		}
		String code = hex(8);
		codes.put(code, Json.map("client", client, "redirect", p.get("redirect_uri"), "uid", user.get("uid"), "at",
				System.currentTimeMillis()));
		String redirect = p.get("redirect_uri");
		Response response = Response.empty(302);
		// Adds "&state=" even when the request carried no state, while OAuth 2.0 returns state
		// only if the client sent one.
		response.location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state="
				+ (p.get("state") == null ? "" : p.get("state"));
		return response;
	}

	private Response token(Map<String, String> p) {
		String client = p.get("client_id");
		String secret = secret(client);
		// Only the authorization_code grant is accepted, so the refresh_token handed out below is
		// stored nowhere and cannot be exchanged here, though OAuth 2.0 also defines a
		// refresh_token grant for that.
		if (!"authorization_code".equals(p.get("grant_type")) || secret == null || !secret.equals(p.get("client_secret"))) {
			return oauthError(401, "invalid_client", "应用认证失败");
		}
		Map<String, Object> c = codes.remove(p.get("code"));
		if (c == null || !client.equals(c.get("client")) || !String.valueOf(c.get("redirect")).equals(p.get("redirect_uri"))
				|| System.currentTimeMillis() - (Long) c.get("at") > 10 * 60 * 1000L) {
			return oauthError(400, "invalid_grant", "授权码无效");
		}
		String uid = (String) c.get("uid");
		long time = System.currentTimeMillis() / 1000;
		long expires = ((Number) data.get("tokenLifetime")).longValue();
		String token = hex(16);
		tokens.put(token, Json.map("uid", uid, "client", client, "time", time, "expires", expires));
		return Response.json(200, Json.map("access_token", token, "token_type", "bearer", "expires_in", expires,
				"refresh_token", hex(16), "time", time, "uid", uid, "user_nick", user(uid).get("nick")));
	}

	/** jingdong.smart.api.datapush.user: signed form, sign = MD5(secret + sorted name+value + secret) */
	private Response push(Map<String, String> p, Map<String, String> form) throws Exception {
		String secret = secret(p.get("app_key"));
		if (secret == null) {
			return apiError("19", "app_key无效");
		}
		TreeMap<String, String> signed = new TreeMap<String, String>(form);
		signed.remove("sign");
		StringBuilder sb = new StringBuilder(secret);
		for (Map.Entry<String, String> e : signed.entrySet()) {
			if (!e.getKey().isEmpty() && !e.getValue().isEmpty()) {
				sb.append(e.getKey()).append(e.getValue());
			}
		}
		sb.append(secret);
		if (!md5(sb.toString()).equalsIgnoreCase(String.valueOf(p.get("sign")))) {
			return apiError("25", "签名无效");
		}
		Map<String, Object> t = tokens.get(p.get("access_token"));
		if (t == null || expired(t)) {
			return apiError("11", "access_token无效或已过期");
		}
		if (!"jingdong.smart.api.datapush.user".equals(p.get("method"))) {
			return apiError("22", "方法不存在");
		}
		pushes.add(Json.map("uid", t.get("uid"), "app_key", p.get("app_key"), "msg", p.get("360buy_param_json")));
		return Response.json(200, Json.map("jingdong_smart_api_datapush_user_response", Json.map("code", "0")));
	}

	/* ---------------- the SDK's API ---------------- */

	@SuppressWarnings("unchecked")
	private Response sdk(String call, Map<String, String> p, String uid) {
		switch (call) {
		case "device/list": {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> d : devices.values()) {
				if (uid.equals(d.get("uid"))) {
					Map<String, Object> product = product((String) d.get("product_uuid"));
					list.add(Json.map("feed_id", d.get("feed_id"), "device_id", d.get("device_id"), "device_name",
							d.get("device_name"), "product_uuid", d.get("product_uuid"), "main_sub_type",
							product.get("main_sub_type"), "status", Boolean.TRUE.equals(d.get("online")) ? "1" : "0",
							"config_type", product.get("config_type"), "support_share", "0", "sub_devices",
							String.valueOf(subDevices((String) d.get("feed_id")))));
				}
			}
			return ok(Cloud.list(Json.map("count", list.size(), "list", list)));
		}
		case "device/info": {
			Map<String, Object> d = own(p.get("feed_id"), uid);
			if (d == null) {
				return fail("2004", "设备不存在");
			}
			return ok(Json.map("device", Json.map("feed_id", d.get("feed_id"), "device_id", d.get("device_id"), "device_name",
					d.get("device_name"), "main_sub_type", product((String) d.get("product_uuid")).get("main_sub_type")),
					"product", Json.map("product_uuid", d.get("product_uuid"))));
		}
		case "device/unbind": {
			Map<String, Object> d = own(p.get("feed_id"), uid);
			if (d == null) {
				return fail("2004", "设备不存在");
			}
			if (Boolean.TRUE.equals(d.get("online")) && !"1".equals(p.get("force"))) {
				return fail("2011", "设备在线，需强制解绑");
			}
			devices.remove(d.get("feed_id"));
			for (Iterator<Map<String, Object>> it = devices.values().iterator(); it.hasNext();) {
				if (d.get("feed_id").equals(it.next().get("parent"))) {
					it.remove();
				}
			}
			return ok("解绑成功");
		}
		case "product": {
			Map<String, Object> product = product(p.get("product_uuid"));
			if (product == null) {
				return fail("3001", "产品不存在");
			}
			return ok(Json.map("product_uuid", product.get("product_uuid"), "name", product.get("name"), "config_type",
					product.get("config_type")));
		}
		case "config": {
			// the Wi-Fi setup the phone sends: the waiting devices of the product (whose access point a
			// soft AP setup reaches) join the home's Wi-Fi when the network and password are the home's
			Map<String, Object> wifi = (Map<String, Object>) data.get("wifi");
			boolean home = wifi.get("ssid").equals(p.get("ssid")) && wifi.get("password").equals(p.get("pwd"));
			boolean ap = false;
			List<Object> found = new ArrayList<Object>();
			for (Map<String, Object> w : waiting) {
				if (w.get("product_uuid").equals(p.get("product_uuid")) && w.get("parent") == null) {
					ap = true;
					if (home) {
						joined.put((String) w.get("mac"), w);
						found.add(Json.map("mac", w.get("mac"), "productuuid", w.get("product_uuid")));
					}
				}
			}
			return ok(Json.map("ap", ap, "devices", found));
		}
		case "activate": {
			Map<String, Object> w = joined.remove(p.get("mac"));
			if (w == null) {
				return fail("4001", "设备未入网");
			}
			waiting.remove(w);
			Map<String, Object> d = bind(w, uid, null);
			return ok(Json.map("feed_id", d.get("feed_id"), "device_id", d.get("device_id"), "device_name", d.get("device_name"),
					"bind_status", 1));
		}
		case "gateway/subdevices": {
			Map<String, Object> gw = own(p.get("feed_id"), uid);
			if (gw == null) {
				return fail("2004", "设备不存在");
			}
			Object types = product((String) gw.get("product_uuid")).get("sub_device_types");
			return ok(Json.map("sub_device_types", types == null ? "" : types));
		}
		case "gateway/scan": {
			// the sub-devices put into pairing mode beside this gateway
			Map<String, Object> gw = own(p.get("feed_id"), uid);
			if (gw == null) {
				return fail("2004", "设备不存在");
			}
			List<Object> found = new ArrayList<Object>();
			for (Map<String, Object> w : waiting) {
				if ("zigbee".equals(w.get("parent")) && w.get("product_uuid").equals(p.get("product_uuid"))) {
					found.add(Json.map("mac", w.get("mac"), "feedid", gw.get("feed_id"), "productuuid", w.get("product_uuid")));
				}
			}
			return ok(found);
		}
		case "gateway/add": {
			Map<String, Object> gw = own(p.get("feed_id"), uid);
			Map<String, Object> w = null;
			for (Map<String, Object> x : waiting) {
				if ("zigbee".equals(x.get("parent")) && x.get("mac").equals(p.get("mac"))) {
					w = x;
				}
			}
			if (gw == null || w == null) {
				return Response.json(200, Json.map("status", "-1", "error", Json.map("error_code", "1005", "error_info",
						gw == null ? "网关不存在" : "子设备不在配网状态")));
			}
			waiting.remove(w);
			Map<String, Object> d = bind(w, uid, (String) gw.get("feed_id"));
			return ok(Json.map("feed_id", d.get("feed_id"), "mac", d.get("mac")));
		}
		default:
			return fail("404", "接口不存在");
		}
	}

	private Map<String, Object> bind(Map<String, Object> w, String uid, String parent) {
		String feed = String.valueOf(1_000_000_000L + (++feeds));
		Map<String, Object> product = product((String) w.get("product_uuid"));
		Map<String, Object> d = Json.map("feed_id", feed, "device_id", w.get("mac").toString().replace(":", ""),
				"device_name", product.get("name"), "product_uuid", w.get("product_uuid"), "mac", w.get("mac"), "uid", uid,
				"online", true, "parent", parent);
		devices.put(feed, d);
		return d;
	}

	private int subDevices(String feed) {
		int n = 0;
		for (Map<String, Object> d : devices.values()) {
			n += feed.equals(d.get("parent")) ? 1 : 0;
		}
		return n;
	}

	private Map<String, Object> own(String feed, String uid) {
		Map<String, Object> d = feed == null ? null : devices.get(feed);
		return d != null && uid.equals(d.get("uid")) ? d : null;
	}

	/* ---------------- data ---------------- */

	@SuppressWarnings("unchecked")
	private String secret(String appKey) {
		for (Object o : (List<Object>) data.get("apps")) {
			Map<String, Object> app = (Map<String, Object>) o;
			if (app.get("appKey").equals(appKey)) {
				return (String) app.get("appSecret");
			}
		}
		return null;
	}

	/** a JD account by its sign-in name or uid */
	@SuppressWarnings("unchecked")
	private Map<String, Object> user(String key) {
		for (Object o : (List<Object>) data.get("users")) {
			Map<String, Object> u = (Map<String, Object>) o;
			if (u.get("account").equals(key) || u.get("uid").equals(key)) {
				return u;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> product(String uuid) {
		for (Object o : (List<Object>) data.get("products")) {
			Map<String, Object> product = (Map<String, Object>) o;
			if (product.get("product_uuid").equals(uuid)) {
				return product;
			}
		}
		return null;
	}

	private static boolean expired(Map<String, Object> t) {
		return System.currentTimeMillis() / 1000 >= (Long) t.get("time") + (Long) t.get("expires");
	}

	private static Response ok(Object result) {
		return Response.json(200, Json.map("status", "0", "result", result));
	}

	private static Response fail(String code, String info) {
		return Response.json(200, Json.map("status", "-1", "error", Json.map("errorCode", code, "errorInfo", info)));
	}

	private static Response oauthError(int status, String error, String description) {
		return Response.json(status, Json.map("error", error, "error_description", description));
	}

	private static Response apiError(String code, String description) {
		return Response.json(200, Json.map("error_response", Json.map("code", code, "zh_desc", description)));
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int e = pair.indexOf('=');
			if (e > 0) {
				m.put(URLDecoder.decode(pair.substring(0, e), "UTF-8"), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
			}
		}
		return m;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
