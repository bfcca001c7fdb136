/*
 * Checks a set of static helpers under Robolectric against fixed expectations: time formatting,
 * parsing and comparison, the password length rule, MD5 and AES outputs, reloading stored push
 * messages from their file, and the JD request signature. The expected time strings only hold
 * because the time test first sets the JVM default zone to UTC.
 */
package com.selvemex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.selvemex.smarthomemobile.util.Md5Util;
import com.torvivex.smarthomemobile.jd.JDUserSample;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	@Test
	public void timesAreFormattedParsedAndCompared() throws Exception {
		// With UTC as default, 0 ms prints as the epoch start, and 1568816660000 ms = 1568764800 s
		// (2019-09-18 00:00) + 51860 s (14:24:20), so both directions agree.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		assertEquals("1970-01-01 00:00:00", TimeUtil.ms2date(0));
		assertEquals(1568816660000L, TimeUtil.date2ms("2019-09-18 14:24:20"));
		assertEquals("09-18 14:24:20", TimeUtil.date2fmt(1568816660000L, "MM-dd HH:mm:ss"));
		try {
			// date2ms needs the full date-and-time form; a bare date must raise
			// IllegalArgumentException instead of returning a value.
			TimeUtil.date2ms("1990-05-12");
			fail("a date without a time is not a time");
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(TimeUtil.compareTime("2020-04-04 11:11:12", "2020-04-04 11:11:11") > 0);
		assertTrue(TimeUtil.compareTime("2020-04-04 11:11:11", "2020-04-05 00:00:00") < 0);
		// A second TimeUtil class; its hours field does not wrap at a day, so 90000 s is 25 hours,
		// not 01.
		assertEquals("25:00:00", com.selvemex.smarthome.util.TimeUtil.second2hhmmss(90000));
	}

	@Test
	public void passwordNeedsSixCharacters() {
		// Five characters is one below the minimum; null must be rejected without throwing.
		assertFalse(PasswordUtil.isValid("12345"));
		assertTrue(PasswordUtil.isValid("123456"));
		assertFalse(PasswordUtil.isValid(null));
	}

	@Test
	public void digestsMatchKnownValues() throws Exception {
		// the pages' Md5Util keeps all 32 digits, leading zeros too
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", Md5Util.md5("363"));
		assertEquals("8F08C60F2856C9F9F33ECA465204CBC9", AesUtils.encrypt("13800138000", "0123456789abcdef"));
	}

	@Test
	public void storedMessagesWithAMissingFieldAreAllReadBackAfterARestart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the list is cached in a static field: clearing it is a restart of the app
		Field cached = MsgUtil.class.getDeclaredField("msgList");
		cached.setAccessible(true);
		cached.set(null, null);
		// a push without a title is stored without a name
		assertTrue(MsgUtil.saveMsg(app, "2020-04-04 11:11:11", "门磁打开", null, "", "1"));
		assertTrue(MsgUtil.saveMsg(app, "2020-04-04 11:11:12", "门磁关闭", "门磁", "客厅", "1"));
		cached.set(null, null);
		List<Map> messages = MsgUtil.getMsgList(app);
		assertEquals("messages read back from the file", 2, messages.size());
		assertEquals("门磁关闭", messages.get(1).get("status"));
	}

	@Test
	public void jdSignatureCoversTheSortedNonEmptyParameters() {
		// TreeMap sorts keys, so "360buy_param_json" is signed first: digits come before letters.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("app_key", "YOUR_JD_APP_KEY");
		params.put("access_token", "token123");
		params.put("method", "jingdong.smart.api.datapush.user");
		params.put("timestamp", "2019-09-18 14:24:20");
		params.put("v", "2.0");
		params.put("360buy_param_json", "{\"msg_type\":\"user.msg\"}");
		assertEquals("0DEE3BBEABC88A613E78DEC8744AB0FE", JDUserSample.generalSign(params));
		// An empty value is skipped by generalSign, so access_token drops out of the signed string
		// and the digest changes.
		params.put("access_token", "");
		assertEquals("7D17B0484BED3230371B54DCF0F616D2", JDUserSample.generalSign(params));
	}
}
