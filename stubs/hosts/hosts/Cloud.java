/*
 * Stand-in for the app's cloud, both SDKConfig.eurl (accounts, OAuth, pairing, family, faults,
 * statistics, GH account, MQ bootstrap) and SDKConfig.hwurl (device-app and scene catalogue,
 * market, soft upgrade), answered by one server on 127.0.0.1. State lives in memory and is built
 * by the requests; the fixed parts (clients, catalogue, goods, templates) come from
 * stubs/hosts/cloud.json. An SMS code it "sends" is printed on the console.
 */
package hosts;

import hosts.HttpServer.Reply;
import hosts.HttpServer.Request;
import hosts.HttpServer.Response;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Cloud implements HttpServer.Handler {
	private static class Token {
		String value;
		String clientId;
		/** null for a client_credentials token */
		String user;
		long expires;
	}

	private static class Account {
		String phone;
		String nickname;
		String password;
		byte[] icon;
	}

	private final String base;
	private final Map<String, Object> data;
	private final Broker broker;
	private final SecureRandom random = new SecureRandom();
	/** the console the hosts were started on, where a sent SMS shows */
	private final PrintStream console = System.out;

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Token> tokens = new HashMap<String, Token>();
	/** refresh token -> the token it was issued with */
	private final Map<String, Token> refreshTokens = new HashMap<String, Token>();
	/** refresh token -> when it stops being accepted */
	private final Map<String, Long> refreshExpires = new HashMap<String, Long>();
	/** phone -> {code, expires}; GH codes are kept apart */
	private final Map<String, long[]> smsCodes = new HashMap<String, long[]>();
	private final Map<String, long[]> ghCodes = new HashMap<String, long[]>();
	private final Map<String, Gateway> gateways = new LinkedHashMap<String, Gateway>();
	/** sn -> phones of the family, the owner first */
	private final Map<String, List<String>> families = new HashMap<String, List<String>>();
	private final List<Map<String, Object>> faults = new ArrayList<Map<String, Object>>();
	private final Map<String, Long> statistics = new LinkedHashMap<String, Long>();
	private final Map<String, Map<String, Object>> ghAccounts = new HashMap<String, Map<String, Object>>();

	public Cloud(String base, Map<String, Object> data, Broker broker) {
		this.base = base;
		this.data = data;
		this.broker = broker;
	}

	/** the app's maker publishes a new version; its package is served at the download address */
	public synchronized void publishSoft(String version) {
		Map<String, Object> soft = obj(data, "soft");
		soft.put("version", version);
		soft.put("downloadURL", "/cloud/files/smarthome-" + version + ".apk");
		soft.put("description", "");
	}

	/** a gateway reports to its cloud when it starts */
	public synchronized void registerGateway(Gateway gateway) {
		gateways.put(gateway.sn(), gateway);
		if (!families.containsKey(gateway.sn())) {
			families.put(gateway.sn(), new ArrayList<String>());
		}
	}

	public synchronized boolean isMember(String sn, String phone) {
		List<String> family = families.get(sn);
		return family != null && family.contains(phone);
	}

	public synchronized List<String> members(String sn) {
		List<String> family = families.get(sn);
		return family == null ? new ArrayList<String>() : new ArrayList<String>(family);
	}

	@Override
	public synchronized Response handle(Request r) throws Exception {
		String path = r.path;
		if (path.equals("/oauth/token")) {
			return oauthToken(r);
		}
		if (path.equals("/oauth/check_token")) {
			return checkToken(r);
		}
		if (path.equals("/oauth/removetoken") || path.equals("/cloud/oauthservice/removetoken")) {
			Token t = token(r);
			tokens.remove(t.value);
			return Response.empty(204);
		}
		if (path.startsWith("/cloud/files/") && r.method.equals("GET")) {
			if (path.equals(str(obj(data, "soft"), "downloadURL"))) {
				return new Response(200, "application/vnd.android.package-archive", Files.apk(path));
			}
			Response file = Files.serve(path, path.substring(path.lastIndexOf('/') + 1));
			if (file != null) {
				return file;
			}
			throw notFound();
		}
		String[] s = segments(path);
		if (s.length < 2 || !s[0].equals("cloud")) {
			throw notFound();
		}
		switch (s[1]) {
		case "smsservice":
			// /cloud/smsservice/sms/checkcode/{phone}
			if (s.length == 5 && s[2].equals("sms") && s[3].equals("checkcode") && r.method.equals("GET")) {
				token(r);
				sendCode(smsCodes, s[4], "验证码");
				return Response.json(200, Json.map("phone", s[4]));
			}
			break;
		case "accountservice":
			return accountService(r, s);
		case "smarthomeservice":
			return smarthomeService(r, s);
		case "faultservice":
			return faultService(r, s);
		case "statisticsservice":
			if (s.length == 4 && s[2].equals("reports") && s[3].equals("malloptcount") && r.method.equals("PUT")) {
				user(r);
				String type = str(body(r), "type");
				long count = statistics.containsKey(type) ? statistics.get(type) + 1 : 1;
				statistics.put(type, count);
				return Response.json(200, Json.map("type", type, "count", count));
			}
			break;
		case "ghaccountservice":
			return ghService(r, s);
		case "jdshoppingservice":
			if (s.length == 5 && s[2].equals("shopping") && s[3].equals("jd") && s[4].equals("goods") && r.method.equals("GET")) {
				token(r);
				return goods(r);
			}
			if (s.length == 5 && s[2].equals("shopping") && s[4].equals("encrypt") && r.method.equals("GET")) {
				Account a = user(r);
				return Response.json(200, Json.map("phoneNum", a.phone, "encryptStr", encrypt(a.phone)));
			}
			break;
		case "deviceappservice":
			if (r.method.equals("GET") && s.length >= 3 && (s[2].equals("deviceapps") || s[2].equals("scenes"))) {
				token(r);
				return catalogue(r, s);
			}
			break;
		case "softservice":
			if (s.length == 3 && s[2].equals("newsofts") && r.method.equals("GET")) {
				token(r);
				List<Object> list = new ArrayList<Object>();
				Map<String, Object> soft = Json.copy(obj(data, "soft"));
				if (soft.get("system").equals(r.param("system")) && soft.get("softname").equals(r.param("softname"))) {
					soft.remove("system");
					soft.remove("softname");
					soft.put("downloadURL", abs(str(soft, "downloadURL")));
					list.add(soft);
				}
				return Response.json(200, list);
			}
			break;
		case "serveripservice":
			if (s.length == 3 && r.method.equals("GET") && (s[2].equals("apprabbitmqs") || s[2].equals("vpnrabbitmqs"))) {
				user(r);
				Map<String, Object> mq = obj(data, "mq");
				List<Object> list = new ArrayList<Object>();
				list.add(Json.copy(mq.get(s[2].equals("apprabbitmqs") ? "app" : "vpn")));
				return Response.json(200, list);
			}
			break;
		case "mqlistenerservice":
			if (s.length == 3 && s[2].equals("mqmsgconfig") && r.method.equals("GET")) {
				user(r);
				return Response.json(200, data.get("mqmsgconfig"));
			}
			break;
		}
		throw notFound();
	}

	/* ---------------- OAuth ---------------- */

	private Response oauthToken(Request r) throws Reply {
		Map<String, String> p = new HashMap<String, String>(r.params);
		String type = r.headers.get("content-type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded") && r.body.length > 0) {
			for (String pair : r.text().split("&")) {
				int e = pair.indexOf('=');
				if (e > 0) {
					p.put(decode(pair.substring(0, e)), decode(pair.substring(e + 1)));
				}
			}
		}
		Map<String, Object> client = client(p.get("client_id"), p.get("client_secret"));
		if (client == null) {
			throw new Reply(401, Json.map("error", "invalid_client", "error_description", "Bad client credentials"));
		}
		String grant = p.get("grant_type");
		if (grant == null || !((List<?>) client.get("grants")).contains(grant)) {
			throw new Reply(400, Json.map("error", "unsupported_grant_type", "error_description", "Unsupported grant type: " + grant));
		}
		String clientId = (String) client.get("clientId");
		if (grant.equals("client_credentials")) {
			return tokenReply(issue(clientId, null), null);
		}
		if (grant.equals("password")) {
			Account a = accounts.get(p.get("username"));
			if (a == null || !a.password.equals(p.get("password"))) {
				throw new Reply(400, Json.map("error", "invalid_grant", "error_description", "Bad credentials"));
			}
			Token t = issue(clientId, a.phone);
			String refresh = UUID.randomUUID().toString();
			refreshTokens.put(refresh, t);
			refreshExpires.put(refresh, System.currentTimeMillis() + seconds("refreshSeconds") * 1000L);
			return tokenReply(t, refresh);
		}
		// refresh_token
		String refresh = p.get("refresh_token");
		Token old = refresh == null ? null : refreshTokens.get(refresh);
		if (old == null || !old.clientId.equals(clientId) || !accounts.containsKey(old.user)
				|| refreshExpires.get(refresh) < System.currentTimeMillis()) {
			throw new Reply(400, Json.map("error", "invalid_grant", "error_description", "Invalid refresh token: " + refresh));
		}
		Token t = issue(clientId, old.user);
		refreshTokens.put(refresh, t);
		return tokenReply(t, refresh);
	}

	private Map<String, Object> client(String id, String secret) {
		for (Object o : (List<?>) data.get("clients")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> c = (Map<String, Object>) o;
			if (c.get("clientId").equals(id) && c.get("secret").equals(secret)) {
				return c;
			}
		}
		return null;
	}

	private Token issue(String clientId, String user) {
		Token t = new Token();
		t.value = UUID.randomUUID().toString();
		t.clientId = clientId;
		t.user = user;
		t.expires = System.currentTimeMillis() + seconds("tokenSeconds") * 1000L;
		tokens.put(t.value, t);
		return t;
	}

	/** a token lifetime: the system property cloud.<key> (e.g. -Dcloud.tokenSeconds=30) or cloud.json's */
	private long seconds(String key) {
		return Long.getLong("cloud." + key, num(data, key));
	}

	private Response tokenReply(Token t, String refresh) {
		Map<String, Object> m = Json.map("access_token", t.value, "token_type", "bearer");
		if (refresh != null) {
			m.put("refresh_token", refresh);
		}
		m.put("expires_in", (t.expires - System.currentTimeMillis()) / 1000L);
		m.put("scope", "all");
		return Response.json(200, m);
	}

	private Response checkToken(Request r) throws Reply {
		String value = r.param("token");
		Token t = value == null ? null : tokens.get(value);
		if (t == null || t.expires < System.currentTimeMillis()) {
			throw new Reply(400, Json.map("error", "invalid_token", "error_description", "Token was not recognised"));
		}
		Map<String, Object> m = Json.map("active", true, "exp", t.expires / 1000L);
		if (t.user != null) {
			m.put("user_name", t.user);
		}
		m.put("authorities", list(t.user != null ? "ROLE_USER" : "ROLE_CLIENT"));
		m.put("client_id", t.clientId);
		m.put("scope", list("all"));
		return Response.json(200, m);
	}

	/** the token of the request; a request without one is unauthorized, never invalid_token */
	private Token token(Request r) throws Reply {
		String value = r.param("access_token");
		if (value == null || value.isEmpty() || value.equals("null")) {
			throw new Reply(401, Json.map("error", "unauthorized", "error_description",
					"Full authentication is required to access this resource"));
		}
		Token t = tokens.get(value);
		if (t == null || t.expires < System.currentTimeMillis()) {
			throw new Reply(401, Json.map("error", "invalid_token", "error_description", "Invalid access token: " + value));
		}
		return t;
	}

	private Account user(Request r) throws Reply {
		Token t = token(r);
		Account a = t.user == null ? null : accounts.get(t.user);
		if (a == null) {
			throw new Reply(403, error("USER_REQUIRED", "请先登录"));
		}
		return a;
	}

	/** the caller, who must be the account named in the path */
	private Account self(Request r, String phone) throws Reply {
		Account a = user(r);
		if (!a.phone.equals(phone)) {
			throw new Reply(403, error("ACCOUNT_FORBIDDEN", "无权操作该账号"));
		}
		return a;
	}

	/* ---------------- accounts ---------------- */

	private Response accountService(Request r, String[] s) throws Reply {
		if (s.length < 3 || !s[2].equals("accounts")) {
			throw notFound();
		}
		if (s.length == 3) {
			if (r.method.equals("POST")) {
				token(r);
				Map<String, Object> b = body(r);
				String phone = str(b, "accountid");
				if (phone == null || phone.isEmpty() || str(b, "password") == null) {
					throw new Reply(400, error("BAD_REQUEST", "请求格式错误"));
				}
				checkCode(smsCodes, phone, str(b, "smscode"));
				if (accounts.containsKey(phone)) {
					throw new Reply(409, error("ACCOUNT_EXISTS", "该手机号已注册"));
				}
				Account a = new Account();
				a.phone = phone;
				a.nickname = str(b, "nickname") == null ? "" : str(b, "nickname");
				a.password = str(b, "password");
				accounts.put(phone, a);
				smsCodes.remove(phone);
				return Response.json(201, Json.map("accountid", a.phone, "nickname", a.nickname));
			}
			if (r.method.equals("GET")) {
				Account a = user(r);
				String sn = r.param("sn");
				List<Object> list = new ArrayList<Object>();
				if (sn == null || sn.isEmpty() || sn.equals("null")) {
					// no gateway bound yet: no family
					return Response.json(200, list);
				}
				if (!isMember(sn, a.phone)) {
					throw new Reply(403, error("NOT_MEMBER", "不是该网关的家庭成员"));
				}
				for (String phone : families.get(sn)) {
					Account m = accounts.get(phone);
					list.add(Json.map("accountid", phone, "nickname", m == null ? "" : m.nickname));
				}
				return Response.json(200, list);
			}
			throw notFound();
		}
		String phone = s[3];
		if (s.length == 4) {
			if (r.method.equals("GET")) {
				Account a = self(r, phone);
				return Response.json(200, Json.map("accountid", a.phone, "nickname", a.nickname, "sn", snOf(a.phone)));
			}
			if (r.method.equals("DELETE")) {
				Account a = self(r, phone);
				String sn = snOf(a.phone);
				if (!sn.isEmpty()) {
					leave(sn, a.phone, a.phone);
				}
				accounts.remove(a.phone);
				ghAccounts.remove(a.phone);
				for (Iterator<Token> it = tokens.values().iterator(); it.hasNext();) {
					if (a.phone.equals(it.next().user)) {
						it.remove();
					}
				}
				for (Iterator<Token> it = refreshTokens.values().iterator(); it.hasNext();) {
					if (a.phone.equals(it.next().user)) {
						it.remove();
					}
				}
				return Response.empty(204);
			}
			throw notFound();
		}
		switch (s[4]) {
		case "nickname":
			if (r.method.equals("PUT")) {
				Account a = self(r, phone);
				String nickname = str(body(r), "nickname");
				if (nickname == null || nickname.isEmpty()) {
					throw new Reply(400, error("BAD_REQUEST", "昵称不能为空"));
				}
				a.nickname = nickname;
				return Response.json(200, Json.map("accountid", a.phone, "nickname", a.nickname));
			}
			break;
		case "password":
			if (r.method.equals("PUT")) {
				token(r);
				Map<String, Object> b = body(r);
				Account a = accounts.get(phone);
				if (a == null) {
					throw new Reply(404, error("ACCOUNT_NOT_FOUND", "该手机号未注册"));
				}
				checkCode(smsCodes, phone, str(b, "code"));
				if (str(b, "password") == null || str(b, "password").isEmpty()) {
					throw new Reply(400, error("BAD_REQUEST", "密码不能为空"));
				}
				a.password = str(b, "password");
				smsCodes.remove(phone);
				return Response.json(200, Json.map("accountid", a.phone));
			}
			break;
		case "oldpassword":
			if (r.method.equals("PUT")) {
				Account a = self(r, phone);
				Map<String, Object> b = body(r);
				if (!a.password.equals(str(b, "oldpassword"))) {
					throw new Reply(400, error("PASSWORD_ERROR", "原密码错误"));
				}
				if (str(b, "password") == null || str(b, "password").isEmpty()) {
					throw new Reply(400, error("BAD_REQUEST", "密码不能为空"));
				}
				a.password = str(b, "password");
				return Response.json(200, Json.map("accountid", a.phone));
			}
			break;
		case "icon":
			if (r.method.equals("POST")) {
				Account a = self(r, phone);
				byte[] image = uploaded(r);
				if (image == null || image.length == 0) {
					throw new Reply(400, error("BAD_REQUEST", "没有收到头像图片"));
				}
				a.icon = image;
				return Response.json(200, Json.map("accountid", a.phone, "size", (long) image.length));
			}
			if (r.method.equals("GET")) {
				user(r);
				Account a = accounts.get(phone);
				if (a == null || a.icon == null) {
					throw new Reply(404, error("ICON_NOT_FOUND", "没有头像"));
				}
				boolean png = a.icon.length > 4 && a.icon[1] == 'P' && a.icon[2] == 'N' && a.icon[3] == 'G';
				return new Response(200, png ? "image/png" : "image/jpeg", a.icon);
			}
			break;
		}
		throw notFound();
	}

	/** the file part of the app's multipart/form-data upload */
	private static byte[] uploaded(Request r) {
		String type = r.headers.get("content-type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		byte[] end = ("\r\n--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		if (start < 0) {
			return null;
		}
		start += 4;
		int stop = indexOf(r.body, end, start);
		if (stop < 0) {
			return null;
		}
		byte[] file = new byte[stop - start];
		System.arraycopy(r.body, start, file, 0, file.length);
		return file;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private void sendCode(Map<String, long[]> codes, String phone, String what) {
		// Instead of sending an SMS, the stub prints the code to the console stream that was
		// current when the hosts started, which the tests capture and search for "[短信 <phone>]"
		// followed by six digits. The code is 100000 plus nextInt(900000), so it always has six
		// digits (100000 to 999999). It expires smsSeconds after being sent; the printed minutes
		// are that value divided by 60 and rounded down, so 300 shows as 5 and 90 shows as 1.
		long code = 100000 + random.nextInt(900000);
		long seconds = num(data, "smsSeconds");
		codes.put(phone, new long[] { code, System.currentTimeMillis() + seconds * 1000L });
		console.println("[短信 " + phone + "] 您的" + what + "是 " + code + "，" + (seconds / 60) + "分钟内有效。");
	}

	private static void checkCode(Map<String, long[]> codes, String phone, String code) throws Reply {
		long[] sent = codes.get(phone);
		if (sent == null || sent[1] < System.currentTimeMillis() || !String.valueOf(sent[0]).equals(code)) {
			throw new Reply(400, error("SMS_CODE_ERROR", "验证码错误或已过期"));
		}
	}

	/* ---------------- pairing, family, gateway info ---------------- */

	private String snOf(String phone) {
		for (Map.Entry<String, List<String>> e : families.entrySet()) {
			if (e.getValue().contains(phone)) {
				return e.getKey();
			}
		}
		return "";
	}

	private Response smarthomeService(Request r, String[] s) throws Reply {
		if (s.length < 4 || !s[2].equals("devices")) {
			throw notFound();
		}
		Account a = user(r);
		String sn = s[3];
		Gateway gateway = gateways.get(sn);
		if (gateway == null) {
			throw new Reply(404, error("GATEWAY_NOT_FOUND", "网关不存在"));
		}
		List<String> family = families.get(sn);
		if (s.length == 5 && s[4].equals("phones") && r.method.equals("POST")) {
			Map<String, Object> b = body(r);
			String phone = str(b, "phonenum");
			String checkcode = str(b, "checkcode");
			if (family.contains(phone)) {
				return Response.json(201, Json.map("sn", sn, "phonenum", phone));
			}
			if (!snOf(phone).isEmpty()) {
				throw new Reply(409, error("ACCOUNT_BOUND", "该账号已绑定其他网关"));
			}
			if (phone == null || !phone.equals(a.phone)) {
				if (family.isEmpty() || !family.get(0).equals(a.phone)) {
					throw new Reply(403, error("NOT_ADMIN", "只有管理员才有权操作"));
				}
				if (!accounts.containsKey(phone)) {
					throw new Reply(404, error("ACCOUNT_NOT_FOUND", "该手机号未注册"));
				}
			} else if (!gateway.code().equals(checkcode)) {
				throw new Reply(400, error("CHECKCODE_ERROR", "网关校验码错误，请连接家庭网络后再绑定"));
			}
			family.add(phone);
			familyEvent(sn, "add", a.phone, phone);
			return Response.json(201, Json.map("sn", sn, "phonenum", phone));
		}
		if (!family.contains(a.phone)) {
			if (s.length == 6 && s[4].equals("phones") && s[5].equals(a.phone) && r.method.equals("GET")) {
				throw new Reply(404, error("C_DEV_007", "未与该网关配对"));
			}
			throw new Reply(403, error("NOT_MEMBER", "不是该网关的家庭成员"));
		}
		if (s.length == 6 && s[4].equals("phones")) {
			String phone = s[5];
			if (r.method.equals("GET")) {
				if (!family.contains(phone)) {
					throw new Reply(404, error("C_DEV_007", "未与该网关配对"));
				}
				return Response.json(200, Json.map("sn", sn, "phonenum", phone));
			}
			if (r.method.equals("DELETE")) {
				if (!family.contains(phone)) {
					throw new Reply(404, error("C_DEV_007", "未与该网关配对"));
				}
				if (!phone.equals(a.phone) && !family.get(0).equals(a.phone)) {
					throw new Reply(403, error("NOT_ADMIN", "只有管理员才有权操作"));
				}
				leave(sn, a.phone, phone);
				return Response.empty(204);
			}
		}
		if (s.length == 4 && r.method.equals("GET")) {
			return Response.json(200, Json.map("sn", sn, "gwname", gateway.info("gwname"), "status", 1L,
					"manufacturer", gateway.info("manufacturer"), "model", gateway.info("model")));
		}
		if (s.length == 5 && s[4].equals("cert") && r.method.equals("GET")) {
			return Response.json(200, Json.map("cert", gateway.info("cacert")));
		}
		if (s.length == 5 && s[4].equals("scenes") && r.method.equals("GET")) {
			return Response.json(200, gateway.sceneList());
		}
		throw notFound();
	}

	/** the gateway's alarm also goes out by push, to the account of each member of its family */
	public synchronized void push(String sn, String title, Map<String, Object> event) {
		for (String phone : families.get(sn)) {
			broker.push(phone, title, event);
		}
	}

	/** another person of the home, on their own phone: registers (when new) and joins the gateway's family */
	public synchronized void memberJoins(String sn, String phone, String nickname) {
		if (!accounts.containsKey(phone)) {
			Account a = new Account();
			a.phone = phone;
			a.nickname = nickname;
			a.password = "";
			accounts.put(phone, a);
		}
		if (!snOf(phone).isEmpty()) {
			throw new IllegalArgumentException(phone + " is in a family already");
		}
		List<String> family = families.get(sn);
		family.add(phone);
		familyEvent(sn, "add", family.get(0), phone);
	}

	/** the family's owner, on their phone, removes a member (or leaves, when it is the owner) */
	public synchronized void memberRemoved(String sn, String phone) {
		List<String> family = families.get(sn);
		if (!family.contains(phone)) {
			throw new IllegalArgumentException(phone + " is not in the family");
		}
		leave(sn, family.get(0), phone);
	}

	/** removes a phone from a family; the next member becomes the owner when the owner leaves */
	private void leave(String sn, String user, String phone) {
		List<String> family = families.get(sn);
		familyEvent(sn, "delete", user, phone);
		family.remove(phone);
	}

	/** tells every member of the family, and the member added or removed, about the change */
	private void familyEvent(String sn, String action, String user, String other) {
		Account u = accounts.get(user);
		Account o = accounts.get(other);
		Map<String, Object> content = Json.map("action", action, "user", user, "userNick", u == null ? "" : u.nickname,
				"other", other, "otherNick", o == null ? "" : o.nickname);
		List<String> to = new ArrayList<String>(families.get(sn));
		if (!to.contains(other)) {
			to.add(other);
		}
		for (String phone : to) {
			broker.publish(phone, sn, "FAMILY", "cloud", "家庭成员变更", content);
		}
	}

	/* ---------------- faults ---------------- */

	private Response faultService(Request r, String[] s) throws Reply {
		if (s.length < 3 || !s[2].equals("faults")) {
			throw notFound();
		}
		Account a = user(r);
		if (s.length == 3 && r.method.equals("POST")) {
			Map<String, Object> b = body(r);
			// ISO date-time (the app shows the date before the "T"); a new report is not yet accepted (1)
			String time = now().replace(' ', 'T');
			Map<String, Object> f = Json.map("faultId", (long) (faults.size() + 1), "name", str(b, "name"),
					"phonenum", str(b, "phonenum") == null ? a.phone : str(b, "phonenum"), "faultdes", str(b, "faultdes"),
					"status", 1L, "sn", str(b, "sn") == null ? "" : str(b, "sn"), "createtime", time, "updatetime", time);
			faults.add(f);
			return Response.json(201, f);
		}
		if (s.length == 3 && r.method.equals("GET")) {
			String phone = r.param("phonenum") == null || r.param("phonenum").equals("null") ? a.phone : r.param("phonenum");
			List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
			for (int i = faults.size() - 1; i >= 0; i--) {
				if (phone.equals(faults.get(i).get("phonenum"))) {
					mine.add(faults.get(i));
				}
			}
			int size = Math.max(1, intParam(r, "pagesize", 10));
			int page = Math.max(1, intParam(r, "page", 1));
			return Response.json(200, page(mine, page, size, "pageNo", "pagesize"));
		}
		if (s.length == 4 && r.method.equals("GET")) {
			for (Map<String, Object> f : faults) {
				if (String.valueOf(f.get("faultId")).equals(s[3]) && a.phone.equals(f.get("phonenum"))) {
					return Response.json(200, f);
				}
			}
			throw new Reply(404, error("FAULT_NOT_FOUND", "报障不存在"));
		}
		throw notFound();
	}

	/* ---------------- GH carrier account ---------------- */

	private Response ghService(Request r, String[] s) throws Reply {
		if (s.length != 5 || !s[2].equals("gh")) {
			throw notFound();
		}
		String phone = s[4];
		self(r, phone);
		if (s[3].equals("codes") && r.method.equals("GET")) {
			sendCode(ghCodes, phone, "宽带账号绑定验证码");
			return Response.json(200, Json.map("phone", phone));
		}
		if (!s[3].equals("accounts")) {
			throw notFound();
		}
		if (r.method.equals("GET")) {
			Map<String, Object> gh = ghAccounts.get(phone);
			if (gh == null) {
				throw new Reply(404, error("C_FA_019", "未绑定宽带账号"));
			}
			return Response.json(200, gh);
		}
		if (r.method.equals("POST")) {
			Map<String, Object> b = body(r);
			checkCode(ghCodes, phone, str(b, "code"));
			ghCodes.remove(phone);
			Map<String, Object> gh = Json.map("accountid", phone, "type", str(b, "type"), "typeval", str(b, "typeval"),
					"accId", "GH" + (10000000 + random.nextInt(90000000)), "custCode", "C" + (100000 + random.nextInt(900000)),
					"createtime", now());
			ghAccounts.put(phone, gh);
			return Response.json(201, gh);
		}
		if (r.method.equals("DELETE")) {
			if (ghAccounts.remove(phone) == null) {
				throw new Reply(404, error("C_FA_019", "未绑定宽带账号"));
			}
			return Response.empty(204);
		}
		throw notFound();
	}

	/* ---------------- catalogue, market ---------------- */

	@SuppressWarnings("unchecked")
	private Response catalogue(Request r, String[] s) throws Reply {
		boolean apps = s[2].equals("deviceapps");
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Object o : (List<Object>) data.get(apps ? "deviceapps" : "scenes")) {
			Map<String, Object> e = Json.copy((Map<String, Object>) o);
			for (String key : new String[] { "iconUrl", "appFileUrl", "videoFileUrl" }) {
				if (e.containsKey(key)) {
					e.put(key, abs(str(e, key)));
				}
			}
			all.add(e);
		}
		if (s.length == 4) {
			for (Map<String, Object> e : all) {
				if (s[3].equals(e.get(apps ? "appId" : "sceneId"))) {
					return Response.json(200, e);
				}
			}
			throw new Reply(404, error("APP_NOT_FOUND", apps ? "设备应用不存在" : "场景不存在"));
		}
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> e : all) {
			if (!match(r.param("status"), String.valueOf(e.get("status")))
					|| apps && (!match(r.param("accesstype"), str(e, "accessType"))
							|| !match(r.param("devicemodle"), str(e, "deviceModle")))) {
				continue;
			}
			hits.add(e);
		}
		int size = Math.max(1, intParam(r, "pagesize", 10));
		int page = Math.max(1, intParam(r, "pageno", 1));
		return Response.json(200, page(hits, page, size, "pageNo", "pagesize"));
	}

	private static boolean match(String wanted, String value) {
		return wanted == null || wanted.isEmpty() || wanted.equals("null") || wanted.equals(value);
	}

	@SuppressWarnings("unchecked")
	private Response goods(Request r) {
		List<Object> all = (List<Object>) data.get("goods");
		int start = Math.max(0, intParam(r, "startindex", 0));
		int max = intParam(r, "maxcount", 0);
		List<Object> list = new ArrayList<Object>();
		for (int i = start; i < all.size() && (max <= 0 || list.size() < max); i++) {
			Map<String, Object> g = Json.copy((Map<String, Object>) all.get(i));
			g.put("imgUrl", abs(str(g, "imgUrl")));
			g.put("materialUrl", abs(str(g, "materialUrl")));
			list.add(g);
		}
		return Response.json(200, list);
	}

	private String encrypt(String phone) throws Reply {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(str(data, "phoneKey").getBytes(StandardCharsets.UTF_8), "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(phone.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new Reply(500, error("SERVER_ERROR", "加密失败"));
		}
	}

	/* ---------------- helpers ---------------- */

	private static Map<String, Object> page(List<Map<String, Object>> all, int page, int size, String pageKey, String sizeKey) {
		int total = all.size();
		int totalPage = (total + size - 1) / size;
		List<Object> result = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < Math.min(total, page * size); i++) {
			result.add(all.get(i));
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(pageKey, (long) page);
		m.put(sizeKey, (long) size);
		m.put("totalPage", (long) totalPage);
		m.put("total", (long) total);
		m.put("result", result);
		return m;
	}

	private String abs(String path) {
		return path != null && path.startsWith("/") ? base + path : path;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String[] segments(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		if (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p.isEmpty() ? new String[0] : p.split("/");
	}

	static Map<String, Object> error(String code, String message) {
		return Json.map("errorCode", code, "errorMsg", message);
	}

	static Reply notFound() {
		return new Reply(404, error("NOT_FOUND", "接口不存在"));
	}

	static Map<String, Object> body(Request r) throws Reply {
		try {
			return Json.object(r.text());
		} catch (Exception e) {
			throw new Reply(400, error("BAD_REQUEST", "请求格式错误"));
		}
	}

	static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? null : v.toString();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Map<String, Object> m, String key) {
		return (Map<String, Object>) m.get(key);
	}

	static long num(Map<String, Object> m, String key) {
		return ((Number) m.get(key)).longValue();
	}

	static List<Object> list(Object... items) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : items) {
			l.add(o);
		}
		return l;
	}

	private static int intParam(Request r, String name, int def) {
		try {
			return Integer.parseInt(r.param(name));
		} catch (Exception e) {
			return def;
		}
	}

	private static String decode(String s) {
		try {
			return java.net.URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
