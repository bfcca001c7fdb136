/*
 * Builds display text for pushed event messages from a table of templates. The template key joins
 * the event type, the content's action and, where present, the first resource type with dots, and
 * ${name} placeholders are filled from the content fields and the envelope's time.
 */
package com.selvemex.smarthome.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgParseTest {
	/**
	 * A JSON object that maps each template key to its template.
	 */
	private static final String PATTERNS = "{\"DEVICE.operation.oic.r.switch.binary\":\"${user}操作了${location}的${name}(${time})\","
			+ "\"FAMILY.add\":\"${userNick}将${otherNick}添加到家庭\"}";

	/**
	 * The content is spliced in as raw JSON, not as a quoted string.
	 */
	private static String event(String type, String content) {
		return "{\"sn\":\"SN1\",\"time\":\"2020-04-04 11:11:11\",\"type\":\"" + type + "\",\"source\":\"gateway\","
				+ "\"descption\":\"d\",\"content\":" + content + "}";
	}

	@Test
	public void templateKeyIsBuiltFromTypeActionAndFirstResourceType() throws Exception {
		MsgParse parse = new MsgParse();
		parse.setPattern(PATTERNS);
		// Only the first resource type, the binary switch, picks the template, and ${time} comes
		// from the envelope.
		JSONObject msg = new JSONObject(parse.getMsg(event("DEVICE", "{\"action\":\"operation\",\"user\":\"133\","
				+ "\"name\":\"灯\",\"location\":\"厨房\",\"resourceType\":[\"oic.r.switch.binary\",\"oic.r.light.brightness\"]}")));
		assertEquals("DEVICE", msg.getString("type"));
		assertEquals("2020-04-04 11:11:11", msg.getString("time"));
		assertEquals("133操作了厨房的灯(2020-04-04 11:11:11)", msg.getString("msg"));
	}

	@Test
	public void unknownKeyOrMissingFieldGivesEmptyText() throws Exception {
		MsgParse parse = new MsgParse();
		parse.setPattern(PATTERNS);
		// FAMILY.delete has no template, so the result is the empty string.
		assertEquals("", parse.getMsg(event("FAMILY", "{\"action\":\"delete\",\"userNick\":\"a\",\"otherNick\":\"b\"}")));
		// With no resource type and no fields in the content the result is again empty; below, a
		// userNick value of ${otherNick} is inserted literally, and the template's own
		// ${otherNick}, which has no value, stays as written.
		assertEquals("", parse.getMsg(event("DEVICE", "{\"action\":\"operation\"}")));
		// a value that itself holds ${...} is not expanded again; unknown names stay as written
		assertEquals("${otherNick}将${otherNick}添加到家庭",
				new JSONObject(parse.getMsg(event("FAMILY", "{\"action\":\"add\",\"userNick\":\"${otherNick}\"}"))).getString("msg"));
	}
}
