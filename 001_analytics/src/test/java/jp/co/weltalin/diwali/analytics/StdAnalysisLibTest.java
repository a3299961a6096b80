/*
 * Exercises StdAnalysisLib's URL and log-line builders by comparing whole outputs with expected
 * strings. It checks that bad input raises StdAnalysisLibException with the expected message, and
 * it switches the library's static settings between a missing and a present properties file.
 */
package jp.co.weltalin.diwali.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class StdAnalysisLibTest {

	private static ArrayList<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	private static void assertRefused(String message, Call call) {
		try {
			call.run();
			fail("expected: " + message);
		} catch (StdAnalysisLibException e) {
			// Only the tail after "Error Message:" is compared, so any prefix the exception adds
			// is ignored.
			assertTrue(e.getExceptionMsg(), e.getExceptionMsg().endsWith("Error Message:" + message));
		}
	}

	/**
	 * Unlike Runnable, run may throw the checked StdAnalysisLibException, so lambdas can wrap
	 * library calls.
	 */
	private interface Call {
		void run() throws StdAnalysisLibException;
	}

	@Test
	public void publishBcWritesBindLogLine() throws Exception {
		Map<String, String> keyword = new LinkedHashMap<String, String>();
		keyword.put("CPN", "hangama");
		// Expected: SPECID_LOW_A appears as 3, modules are joined with '_' after a leading '-',
		// and each keyword becomes KEY_value.
		assertEquals("BIND /bc/-/-/-/UUID/3/Andhra%20Pradesh/4-S-1/2/PAGEID/-_SRT_GLT1/http%3A%2F%2Freferer/CPN_hangama",
				StdAnalysisLib.publish_bc(StdAnalysisLib.MODE_LOG_BIND, "4-S-1", "UUID", StdAnalysisLib.SPECID_LOW_A,
						"Andhra Pradesh", "PAGEID", list("SRT", "GLT1"), "http://referer", keyword));
	}

	@Test
	public void publishBcSignsDevelopUrl() throws Exception {
		String url = StdAnalysisLib.publish_bc(StdAnalysisLib.MODE_DEVELOP, "4-P-1", "UUID", StdAnalysisLib.SPECID_SMART,
				"", "TOP", list("SRT"), "-");
		// Limit 7 keeps the signed path whole in parts[6]; parts[1] is the empty piece inside
		// "//".
		String[] parts = url.split("/", 7);
		assertEquals("http://rd.dev.example/bc", parts[0] + "//" + parts[2] + "/" + parts[3]);
		assertEquals("-/UUID/1/%C2%83/4-P-1/2/TOP/-_SRT/-", parts[6]);
		// The timestamp uses Base64 with '-', '_' and ',' in place of '+', '/' and '='. It must
		// decode to epoch seconds within a minute of now.
		String timestamp = new String(Base64.decodeBase64(parts[4].replace('-', '+').replace('_', '/').replace(',', '=')), "UTF-8");
		assertTrue(Math.abs(System.currentTimeMillis() / 1000L - Long.parseLong(timestamp)) < 60);
		// The signature is the MD5 hex of timestamp, phrase, the unencoded path and the command
		// name.
		String signed = timestamp + "DEVELOP_PHRASE_PLACEHOLDER" + "-/UUID/1/\u0083/4-P-1/2/TOP/-_SRT/-" + "bc";
		assertEquals(DigestUtils.md5Hex(signed.getBytes("UTF-8")), parts[5]);
	}

	@Test
	public void publishBcRefusesNullModules() {
		assertRefused(StdAnalysisLibException.MODULE_ID_SET_IS_NULL, () -> StdAnalysisLib.publish_bc(
				StdAnalysisLib.MODE_LOG_BIND, "4-S-1", "UUID", "1", "Gujarat", "PAGEID", null, "-"));
	}

	@Test
	public void publishRdWritesGetLogLineAndRefusesBadInput() throws Exception {
		// An empty module id is written as '-', and GET lines end with " HTTP/1.0".
		assertEquals("GET /rd/-/-/http%3A%2F%2Fwww.portal.example/UUID/3/Gujarat/4-S-1/1/PAGEID/-/MODID HTTP/1.0",
				StdAnalysisLib.publish_rd(StdAnalysisLib.MODE_LOG_GET, "4-S-1", "UUID", StdAnalysisLib.SPECID_LOW_A,
						"Gujarat", "PAGEID", "", "MODID", "http://www.portal.example"));
		assertRefused(StdAnalysisLibException.REDIRECTURL_NONE, () -> StdAnalysisLib.publish_rd(
				StdAnalysisLib.MODE_LOG_GET, "4-S-1", "UUID", "3", "Gujarat", "PAGEID", "MOD", "MODID", ""));
		assertRefused("RD CMD id NO MODE_LOG_BIND", () -> StdAnalysisLib.publish_rd(
				StdAnalysisLib.MODE_LOG_BIND, "4-S-1", "UUID", "3", "Gujarat", "PAGEID", "MOD", "MODID", "http://a"));
	}

	@Test
	public void publishFmEncodesConditionAndQuery() throws Exception {
		// Insertion order is kept so the encoded condition reads chk_q first, as the expected
		// string needs.
		Map<String, String> condition = new LinkedHashMap<String, String>();
		condition.put("chk_q", "");
		condition.put("max_q", "128");
		Map<String, String> query = new LinkedHashMap<String, String>();
		query.put("q", "/A+ b~");
		query.put("ie", "utf-8*");
		// The condition is joined as key=value& and encoded as one segment. In the query, '~'
		// stays as it is.
		assertEquals("GET /fm/-/-/chk_q%3D%26max_q%3D128/http%3A%2F%2Fwww.portal.example%3F/UUID/3/Gujarat/4-S-1/1/PAGEID/MOD/-"
				+ "?q=%2FA%2B%20b~&ie=utf-8%2A HTTP/1.0",
				StdAnalysisLib.publish_fm(StdAnalysisLib.MODE_LOG_GET, "4-S-1", "UUID", StdAnalysisLib.SPECID_LOW_A,
						"Gujarat", "PAGEID", "MOD", "", "http://www.portal.example?", condition, query));
	}

	@Test
	public void encodeUrlMarksDotsAndEmptyAndRefusesUnknownMode() throws Exception {
		// ".", ".." and "" become distinct markers, and a segment holding U+0081 comes out like
		// the empty one.
		assertEquals("BIND /bc/-/-/%C2%81/%C2%82/%C2%83/%C2%83/a%20b~%2A",
				StdAnalysisLib.encode_url(StdAnalysisLib.MODE_LOG_BIND, StdAnalysisLib.COMMAND_BC,
						list(".", "..", "", "\u0081", "a b~*")));
		assertRefused(StdAnalysisLibException.MODE_IS_UNKNOWN,
				() -> StdAnalysisLib.encode_url(9, StdAnalysisLib.COMMAND_BC, list("a")));
	}

	@Test
	public void multiBindJoinsBindPaths() throws Exception {
		ArrayList<ArrayList<String>> arrays = new ArrayList<ArrayList<String>>();
		arrays.add(list("", "R3Uk", "Karnataka"));
		arrays.add(list("..", "http://a b"));
		// There is one BIND prefix, then each inner list becomes its own /bc/-/-/ path, separated
		// by a space.
		assertEquals("BIND /bc/-/-/%C2%83/R3Uk/Karnataka /bc/-/-/%C2%82/http%3A%2F%2Fa%20b",
				StdAnalysisLib.multiBind(arrays));
	}

	@Test
	public void setPropertiesMarksMissingResourceAndKeepsUrls() throws Exception {
		// Settings are static, so order matters. The missing file sets the flag, the develop URL
		// keeps its dev host, and reloading rd_configs.properties clears the flag.
		StdAnalysisLib.setProperties("no_such_configs.properties", null);
		assertTrue(StdAnalysisLib.isNotExistsProperties());
		assertTrue(StdAnalysisLib.publish_rd(StdAnalysisLib.MODE_DEVELOP, "c", "u", "1", "g", "p", "m", "d", "http://a")
				.startsWith("http://rd.dev.example/rd/"));
		StdAnalysisLib.setProperties("rd_configs.properties", null);
		assertFalse(StdAnalysisLib.isNotExistsProperties());
	}
}
