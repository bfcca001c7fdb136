/*
 * Turns a JSON notification message into a readable text line, using a table of templates loaded
 * by setPattern, which must be called before getMsg. getMsg builds a template key from the message
 * type and some content fields, looks up that template, and fills its ${name} placeholders through
 * resolvePlaceholders. The values come from the content's string fields plus the top-level time.
 * The filled text is wrapped again as JSON with type, time and msg. A bad message, a missing field
 * or template, or an unknown type gives "". main runs one sample message per supported type.
 */
package com.selvemex.smarthome.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MsgParse {
	/** Prefix for message placeholders: "${" */
	public static final String PLACEHOLDER_PREFIX = "${";

	/** Suffix for message placeholders: "}" */
	public static final String PLACEHOLDER_SUFFIX = "}";
	
	/**
	 * Template table from setPattern; while it is null, any known type in getMsg throws inside the
	 * try and yields "".
	 */
	private JSONObject jsonObj = null;

	/**
	 * Replaces the whole table and throws if mapStr is not a JSON object.
	 */
	public void setPattern(String mapStr) throws Exception {
		jsonObj = new JSONObject(mapStr);
	}
	
	public String getMsg(String mqmsg) {
		String tmp = "";
		try {
			JSONObject msgObj = new JSONObject(mqmsg);
			// type, time and content are all required, and a missing one sends getMsg to its
			// catch, returning "".
			String type = msgObj.getString("type");
			String time = msgObj.getString("time");
			JSONObject content = msgObj.getJSONObject("content");
			
			Map<String,String> map = new HashMap<String, String>();
			// time goes in first, so a string content field named "time" would overwrite it for
			// placeholders.
			map.put("time", time);
			
			Iterator it = content.keys();
			while (it.hasNext()) {
				String fieldName = (String) it.next();
				Object value = content.get(fieldName);
				// Only string values are kept, so numbers, booleans, arrays and nested objects
				// never fill a placeholder; resourceType, being an array, is not available as
				// ${resourceType}.
				if (value instanceof String) {
					map.put(fieldName, value.toString());
				}
			}
			
			// Each type builds its key from content fields and uses only element 0 of
			// resourceType. For example, DEVICE_ALARM with resourceType ["oic.r.sensor.water"]
			// looks up "DEVICE_ALARM.oic.r.sensor.water".
			if (type.equals("DEVICE_ALARM")) {
				String rt = content.getJSONArray("resourceType").getString(0);
				String key = "DEVICE_ALARM." + rt;
				String pattern = jsonObj.getString(key);
				tmp = resolvePlaceholders(pattern, map);
			}
			else if (type.equals("FAMILY")) {
				String action = content.getString("action");
				String key = "FAMILY." + action;
				String pattern = jsonObj.getString(key);
				tmp = resolvePlaceholders(pattern, map);
			}
			else if (type.equals("OFFLINE")) {
				// OFFLINE uses a fixed key and reads no content fields, so an empty content object
				// still resolves.
				String pattern = jsonObj.getString("OFFLINE");
				tmp = resolvePlaceholders(pattern, map);
			}
			else if (type.equals("ALARM")) {
				String action = content.getString("action");
				String key = "ALARM." + action;
				String pattern = jsonObj.getString(key);
				tmp = resolvePlaceholders(pattern, map);
			}
			else if (type.equals("THIRDPARTY")) {
				String action = content.getString("action");
				String name = content.getString("name");
				// Two fields go into the key: action "authorization" and name "x" give
				// "THIRDPARTY.authorization.x".
				String key = "THIRDPARTY." + action + "." + name;
				String pattern = jsonObj.getString(key);
				tmp = resolvePlaceholders(pattern, map);
			}
			else if (type.equals("BOOT")) {
				String action = content.getString("action");
				String key = "BOOT." + action;
				String pattern = jsonObj.getString(key);
				tmp = resolvePlaceholders(pattern, map);
			}
			else if (type.equals("RA")) {
				String action = content.getString("action");
				String key = "RA." + action;
				String pattern = jsonObj.getString(key);
				tmp = resolvePlaceholders(pattern, map);
			}
			else if (type.equals("BAIDU")) {
				String action = content.getString("action");
				String key = "BAIDU." + action;
				String pattern = jsonObj.getString(key);
				tmp = resolvePlaceholders(pattern, map);
			}
			else if (type.equals("DEVICE")) {
				String action = content.getString("action");
				String rt = content.getJSONArray("resourceType").getString(0);
				// For example, action "operation" with resourceType ["oic.r.switch.binary"] gives
				// "DEVICE.operation.oic.r.switch.binary".
				String key = "DEVICE." + action + "." + rt;
				String pattern = jsonObj.getString(key);
				tmp = resolvePlaceholders(pattern, map);
			}

			// An unknown type never sets tmp, so it returns "" the same way as a template that
			// resolves to empty text.
			if (!TextUtils.isEmpty(tmp)) {
				JSONObject json = new JSONObject();
				json.put("type", type);
				json.put("time", time);
				json.put("msg", tmp);
				return json.toString();
			}
			else {
				return tmp;
			}
			
		} catch(Exception e) {
			tmp = "";
		}
		return tmp;
	}
	
	private String resolvePlaceholders(String text, Map<String,String> parameter) {
		// getMsg always puts time into the map, so calls from there never take this early return.
		if (parameter == null || parameter.isEmpty()) {
			return text;
		}
		StringBuffer buf = new StringBuffer(text);
		// Scans left to right: it finds "${", then the next "}" after it, and swaps the name
		// between them for its value.
		int startIndex = buf.indexOf(PLACEHOLDER_PREFIX);
		while (startIndex != -1) {
			int endIndex = buf.indexOf(PLACEHOLDER_SUFFIX,
					startIndex + PLACEHOLDER_PREFIX.length());
			if (endIndex != -1) {
				String placeholder = buf.substring(startIndex
						+ PLACEHOLDER_PREFIX.length(), endIndex);
				// An unknown name is left in the text as written, and scanning resumes just past
				// its "}".
				int nextIndex = endIndex + PLACEHOLDER_SUFFIX.length();
				try {
					String propVal = parameter.get(placeholder);
					if (propVal != null) {
						buf.replace(startIndex, endIndex
								+ PLACEHOLDER_SUFFIX.length(), propVal);
						// Scanning resumes after the inserted value, so a value that itself
						// contains "${...}" is not expanded again. For example, "in ${location}"
						// with location "K" becomes "in K", and the next search starts after "K".
						nextIndex = startIndex + propVal.length();
					}
				} catch (Exception ex) {
				}
				startIndex = buf.indexOf(PLACEHOLDER_PREFIX, nextIndex);
			} else {
				// A "${" with no later "}" ends the scan and leaves the rest of the text
				// unchanged.
				startIndex = -1;
			}
		}
		return buf.toString();
	}

	/**
	 * Loads a sample template table and prints the getMsg result for one message of each type,
	 * with DEVICE shown twice.
	 */
	public static void main(String[] args) throws Exception {
		// Keys follow the forms getMsg builds, such as "TYPE.action" or
		// "DEVICE.action.resourceType", and each value holds ${...} placeholders.
		String mapStr = "{\"DEVICE_ALARM.oic.r.sensor.water\":\"您家${location}的${name}监测到漏水(${time})\",\"FAMILY.add\":\"${userNick}将${otherNick}添加到家庭(${time})\",\"FAMILY.delete\":\"${userNick}把${otherNick}从家庭删除(${time})\",\"OFFLINE\":\"您的网关离线了,请检查网络连接和电源是否正常(${time})\",\"ALARM.enable\":\"${user}将网关设防(${time})\",\"ALARM.disable\":\"${user}将网关撤防(${time})\",\"THIRDPARTY.authorization.jd\":\"${user}使用京东账号授权(${time})\",\"THIRDPARTY.unAuthorization.jd\":\"${user}解除了京东账号授权(${time})\",\"THIRDPARTY.tokenInvalid.jd\":\"${user}使用京东账号授权得到的TOKEN无效(${time})\",\"BOOT.init\":\"网关启动中(${time})\",\"BOOT.ready\":\"网关启动完成，可以使用(${time})\",\"RA.connect\":\"${user}远程连接网关(${time})\",\"RA.disConnect\":\"${user}同网关断开了远程连接(${time})\",\"RA.vpnNotStart\":\"${user}网关中VPN没有启动(${time})\",\"BAIDU.openLight\":\"使用小度音箱打开了${location}的${name}(${time})\",\"DEVICE.modifyInfo\":\"${user}修改了${location}的${name}的信息(${time})\",\"DEVICE.modifyIcon\":\"${user}修改了${location}的${name}的图片(${time})\",\"DEVICE.operation.oic.r.switch.binary\":\"${user}操作了${location}的${name}(${time})\"}";
		
		String mqmsg = "{\r\n   \"sn\":\"1111111\",\r\n   \"time\":\"2020-04-04 11:11:11\",\r\n   \"type\":\"DEVICE\",\r\n" +
				"\"source\":\"gateway\",\r\n\"descption\":\"用户控制设备\",\r\n\"content\":{\r\n           \"action\":\"operation\", //支持operation、modifyInfo、modifyIcon\r\n           \"user\":\"13311112222\",\r\n" +
				"\"deviceId\":\"11111\",\r\n\"name\":\"灯\",\r\n\"location\":\"厨房\",\r\n\"deviceType\": [\"oic.d.light\"],\r\n\"resourceType\": [\"oic.r.switch.binary\"],\r\n\"attributes\":\"{\\\"value\\\":true}\"\r\n}\r\n}\r\n";
		
		String mqmsg1 = "{\r\n   \"sn\":\"1111111\",\r\n   \"time\":\"2020-04-04 11:11:11\",\r\n   \"type\":\"DEVICE_ALARM\",\r\n   \"source\":\"gateway\",\r\n" +
				"\"descption\":\"设备告警\",\r\n\"content\":{\r\n             \"name\":\"水浸\",\r\n              \"location\":\"厨房\",\r\n              \"level\":\"NORMAL\",\r\n" +
				"              \"message\":\"漏水\",\r\n\"deviceType\":[\"oic.d.sensor\"],\r\n\"resourceType\":[\"oic.r.sensor.water\"]\r\n}\r\n}\r\n";
		
		String mqmsg2 = "{\r\n   \"sn\":\"1111111\",\r\n   \"time\":\"2020-04-04 11:11:11\",\r\n   \"type\":\"FAMILY\",\r\n   \"source\":\"cloud\",\r\n" +
				"\"descption\":\"家庭群消息\",\r\n\"content\":{\r\n            \"action\":\"add\",\r\n\"user\":\"13311112222\",\r\n" +
				"\"userNick\":\"小明\",\r\n\"other\":\"13311112222\",\r\n\"otherNick\":\"小明\"\r\n}\r\n}";
		
		String mqmsg3 = "{\r\n   \"sn\":\"1111111\",\r\n   \"time\":\"2020-04-04 11:11:11\",\r\n   \"type\":\"OFFLINE\",\r\n   \"source\":\"cloud\",\r\n" +
				"\"descption\":\"网关离线，请检查网络连接和电源是否正常\",\r\n\"content\":{\r\n}\r\n" +
				"}\r\n";
		
		String mqmsg4 = "{\r\n   \"sn\":\"1111111\",\r\n   \"time\":\"2020-04-04 11:11:11\",\r\n   \"type\":\"ALARM\",\r\n   \"source\":\"gateway\",\r\n" +
				"\"descption\":\"设防/撤防\",\r\n\"content\":{\r\n            \"action\":\"enable\",\r\n" +
				"\"user\":\"13311112222\"\r\n}\r\n" +
				"}\r\n";
		
		String mqmsg5 = "{\r\n   \"sn\":\"1111111\",\r\n   \"time\":\"2020-04-04 11:11:11\",\r\n   \"type\":\"THIRDPARTY\",\r\n   \"source\":\"gateway\",\r\n" +
				"\"descption\":\"第三方Token管理\",\r\n\"content\":{\r\n            \"action\":\"authorization\",\r\n           \"user\":\"13311112222\",\r\n" +
				"\"name\":\"jd\"\r\n" +
				"}\r\n}";
		
		String mqmsg6 = "{\r\n   \"sn\":\"1111111\",\r\n   \"time\":\"2020-04-04 11:11:11\",\r\n   \"type\":\"BOOT\",\r\n" +
				"\"source\":\"gateway\",\r\n\"descption\":\"网关开机启动\",\r\n\"content\":{\r\n" +
				"  \"action\":\"init\"\r\n}\r\n}";
		
		String mqmsg7 = "{\r\n   \"sn\":\"1111111\",\r\n   \"time\":\"2020-04-04 11:11:11\",\r\n   \"type\":\"RA\",\r\n" +
				"\"source\":\"gateway\",\r\n\"descption\":\"用户远程接入网关\",\r\n\"content\":{\r\n           \"action\":\"connect\",\r\n" +
				"\"user\":\"13311112222\",\r\n\"transactionId\":\"1234\"\r\n}\r\n}\r\n";
		
		String mqmsg8 = "{\r\n   \"sn\":\"1111111\",\r\n   \"time\":\"2020-04-04 11:11:11\",\r\n   \"type\":\"BAIDU\",\r\n" +
				"\"source\":\"gateway\",\r\n\"descption\":\"用户语音控制设备\",\r\n\"content\":{\r\n           \"action\":\"openLight\",\r\n" +
				"\"deviceId\":\"11111\",\r\n\"name\":\"灯\",\r\n\"location\":\"厨房\"\r\n}\r\n}";
		
		String mqmsg9 = "{\r\n   \"sn\":\"1111111\",\r\n   \"time\":\"2020-04-04 11:11:11\",\r\n   \"type\":\"DEVICE\",\r\n" +
				"\"source\":\"gateway\",\r\n\"descption\":\"用户控制设备\",\r\n\"content\":{\r\n           \"action\":\"operation\",\r\n" +
				"           \"user\":\"13311112222\",\r\n\"deviceId\":\"11111\",\r\n\"name\":\"灯\",\r\n\"location\":\"厨房\",\r\n" +
				"\"deviceType\": [\"oic.d.light\"],\r\n\"resourceType\": [\"oic.r.switch.binary\"],\r\n\"attributes\":\"{\\\"value\\\":true}\"\r\n}\r\n}";
		
		
		
		// For mqmsg9 the key is DEVICE.operation.oic.r.switch.binary, and user, location, name and
		// time are filled from the message.
		MsgParse mp = new MsgParse();
		mp.setPattern(mapStr);
		
		System.out.println(mp.getMsg(mqmsg));
		System.out.println(mp.getMsg(mqmsg1));
		System.out.println(mp.getMsg(mqmsg2));
		System.out.println(mp.getMsg(mqmsg3));
		System.out.println(mp.getMsg(mqmsg4));
		System.out.println(mp.getMsg(mqmsg5));
		System.out.println(mp.getMsg(mqmsg6));
		System.out.println(mp.getMsg(mqmsg7));
		System.out.println(mp.getMsg(mqmsg8));
		System.out.println(mp.getMsg(mqmsg9));
	}
}
