package jp.co.weltalin.diwali.pf.msn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class DiwaliPfAccessMsnTest {
	/**
	 * A fixed time keeps the time-dependent key of outside visitors reproducible; it formats as
	 * 20131231235958.
	 */
	private static final Calendar NOW = new GregorianCalendar(2013, Calendar.DECEMBER, 31, 23, 59, 58);
	private static DiwaliPfAccessMsn msn;
	private static String hashKey;

	@BeforeClass
	public static void startS3() throws Exception {
		// The proxy must be running before the constructor and readProperty, which read their
		// settings through it.
		LocalS3.start();
		msn = new DiwaliPfAccessMsn();
		hashKey = ApplicationProperties.readProperty("msn", "hash_key");
	}

	/**
	 * Arguments are name/value pairs, and repeating a name adds another value for that header.
	 */
	private static MockHttpServletRequest request(String... headers) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		for (int i = 0; i < headers.length; i += 2) {
			request.addHeader(headers[i], headers[i + 1]);
		}
		return request;
	}

	private static void assertCircle(String circle, String shortName, String operator, DiwaliPfAccessMsnInf inf) throws Exception {
		assertEquals(circle, inf.getCircleName());
		assertEquals(shortName, inf.getCircleShortName());
		assertEquals(operator, inf.getOperatorName());
	}

	@Test
	public void msisdnVisitorInsideWhitelistGetsVersion0KeyAndCircle() throws Exception {
		DiwaliPfAccessMsnInf inf = msn.getMsnInfObj("203.0.113.1", request("x-msisdn", "919848012345"), NOW);
		// Inside the whitelist the key is an HMAC of the MSISDN alone plus the suffix 0, so it
		// depends on neither time nor browser.
		assertEquals(msn.hmacSha1Enc(hashKey, "919848012345", 17) + "0", inf.getMsnKey());
		assertTrue(inf.isIpRange());
		assertCircle("Andhra Pradesh", "AP", "Airtel", inf);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ApplicationProperties.readProperty("msn", "encryption_key").getBytes("UTF-8"), "AES"));
		assertEquals("919848012345", new String(cipher.doFinal(Base64.decodeBase64(inf.getEncryptedMsisdn())), "UTF-8"));

		// Version 0 is expected even though the remote address is loopback, with the MSISDN in the
		// plain msisdn header and a forwarded address listed.
		inf = msn.getMsnInfObj("127.0.0.1", request("msisdn", "919845012345", "x-forwarded-for", "10.0.0.1, 198.51.100.7"), NOW);
		assertEquals(msn.hmacSha1Enc(hashKey, "919845012345", 17) + "0", inf.getMsnKey());
		assertCircle("Karnataka", "KA", "Vodafone", inf);
		inf = msn.getMsnInfObj("203.0.113.0", request("x-msisdn", "919845112345"), NOW);
		assertCircle("Karnataka", "KA", "Airtel", inf);
	}

	@Test
	public void visitorOutsideWhitelistGetsVersion1Key() throws Exception {
		DiwaliPfAccessMsnInf inf = msn.getMsnInfObj("203.0.113.2",
				request("User-Agent", "Nokia3110c/2.0", "x-forwarded-for", "100.100.100.100", "x-msisdn", "919848012345"), NOW);
		// Outside visitors are keyed on User-Agent, x-forwarded-for, a comma, the remote address
		// and the time. This gives 27 characters plus the suffix 1.
		String key = msn.hmacSha1Enc(hashKey, "Nokia3110c/2.0100.100.100.100,203.0.113.2" + "20131231235958", 27) + "1";
		assertEquals(28, key.length());
		assertEquals(key, inf.getMsnKey());
		assertFalse(inf.isIpRange());
		assertEquals("-", msn.getMsnInfObj("203.0.113.2", request(), NOW).getMsnKey());
	}

	@Test
	public void iCookieRestoresKeyAndCircleUnlessItsHashIsAltered() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		DiwaliPfAccessMsnInf first = msn.getMsnInfObj("203.0.113.1", request("x-msisdn", "919824012345"), NOW, response);
		// The cookie value is cut from the Set-Cookie header between "I=" and the first ';'.
		String setCookie = response.getHeader("Set-Cookie");
		assertTrue(setCookie, setCookie.startsWith("I="));
		String value = setCookie.substring(2, setCookie.indexOf(';'));

		MockHttpServletRequest back = request("User-Agent", "UA");
		back.setCookies(new Cookie("I", value));
		// A different address and User-Agent still restore the first key and circle from the
		// cookie alone.
		DiwaliPfAccessMsnInf inf = msn.getMsnInfObj("192.0.2.1", back, NOW);
		assertEquals(first.getMsnKey(), inf.getMsnKey());
		assertCircle("Gujarat", "GJ", "Airtel", inf);

		MockHttpServletRequest altered = request("User-Agent", "UA");
		// Swaps the first character between A and B so the value surely changes, which must fail
		// the hash check.
		altered.setCookies(new Cookie("I", (value.charAt(0) == 'A' ? "B" : "A") + value.substring(1)));
		inf = msn.getMsnInfObj("192.0.2.1", altered, NOW);
		assertNotEquals(first.getMsnKey(), inf.getMsnKey());
		assertCircle("-", "-", "-", inf);
	}

	@Test
	public void legacyCookiesAreReadAndCheckedAgainstCatalog() throws Exception {
		// A 28-character legacy key is accepted as it is, and the circle cookie is URL-decoded.
		String key = "abcdefghijklmnopqrstuvwxyz_1";
		MockHttpServletRequest request = request();
		request.setCookies(new Cookie("vvje", key), new Cookie("djsdmf", "MP%20and%20Chattisgarh"),
				new Cookie("djsdmfTipsu", "MP"), new Cookie("pqfsbups", "Airtel"));
		DiwaliPfAccessMsnInf inf = msn.getMsnInfObj("192.0.2.1", request, NOW);
		assertEquals(key, inf.getMsnKey());
		assertCircle("MP and Chattisgarh", "MP", "Airtel", inf);

		// A short key and a circle not in the catalog blank out all four values.
		request.setCookies(new Cookie("vvje", "short"), new Cookie("djsdmf", "Atlantis"),
				new Cookie("djsdmfTipsu", "MP"), new Cookie("pqfsbups", "Airtel"));
		inf = msn.getMsnInfObj("192.0.2.1", request, NOW);
		assertEquals("-", inf.getMsnKey());
		assertCircle("-", "-", "-", inf);
	}

	@Test
	public void ratTypeAndValidRequestRules() throws Exception {
		// Expected: an M-prefixed MSISDN passes with RAT type 1 but not 6, and a plain MSISDN
		// fails with 2. A non-numeric type reads as 0. Outside the whitelist, type 2 passes with
		// the Nokia User-Agent but not with Firefox.
		DiwaliPfAccessMsnInf inf = msn.getMsnInfObj("203.0.113.1", request("x-msisdn", "M919848012345", "x-rat-type", "1"), NOW);
		assertEquals(1, inf.getRatType());
		assertTrue(inf.isValidRequest());
		assertFalse(msn.getMsnInfObj("203.0.113.1", request("x-msisdn", "M919848012345", "x-rat-type", "6"), NOW).isValidRequest());
		assertFalse(msn.getMsnInfObj("203.0.113.1", request("x-msisdn", "919848012345", "x-rat-type", "2"), NOW).isValidRequest());
		assertEquals(0, msn.getMsnInfObj("203.0.113.1", request("x-rat-type", "E-UTRAN"), NOW).getRatType());
		assertTrue(msn.getMsnInfObj("192.0.2.1", request("x-msisdn", "M9198", "x-rat-type", "2", "User-Agent", "NokiaC2-01/5.0"), NOW).isValidRequest());
		assertFalse(msn.getMsnInfObj("192.0.2.1", request("x-msisdn", "M9198", "x-rat-type", "2", "User-Agent", "Firefox"), NOW).isValidRequest());
	}

	@Test
	public void ipRangeRules() {
		DiwaliPfIpRange range = new DiwaliPfIpRange(Arrays.asList("203.0.113.0/31", "198.51.100.0/24"));
		assertTrue(range.isIpRange("198.51.100.255"));
		assertFalse(range.isIpRange("203.0.113.2"));
		for (String bad : new String[] {null, "", "203.0.113", "203.0.113.256", "a.b.c.d"}) {
			assertFalse(bad, range.isIpRange(bad));
		}
		// Unparseable entries like "unknown" are skipped, and any header value, including a
		// repeated one, can supply the matching address.
		assertFalse(range.isIpRangeFromXForwardedFor(request("x-forwarded-for", "unknown, 203.0.113.2")));
		assertTrue(range.isIpRangeFromXForwardedFor(request("x-forwarded-for", "unknown", "x-forwarded-for", "10.1.1.1,203.0.113.1")));
	}

	@Test
	public void missingSettingsFileIsRefused() {
		assertFalse(ApplicationProperties.isValidS3File("no_such_file.properties"));
		try {
			ApplicationProperties.readAllProperty("no_such_file");
			fail();
		} catch (RuntimeException e) {
			// The module name gets .properties appended, and the error must name that file.
			assertTrue(e.getMessage(), e.getMessage().contains("no_such_file.properties"));
		}
	}
}
