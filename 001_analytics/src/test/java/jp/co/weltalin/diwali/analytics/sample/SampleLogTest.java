/*
 * Runs the sample log generator and validator end to end through export/access.log, and checks
 * single lines against LogUtil's access log pattern.
 */
package jp.co.weltalin.diwali.analytics.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import jp.co.weltalin.diwali.analytics.util.LogUtil;

import org.junit.Test;

public class SampleLogTest {

	@Test
	public void generatedLogPassesValidator() throws Exception {
		// The generator writes under export/, which may not exist yet.
		new File("export").mkdirs();
		SampleLogGenerator.main(new String[] {"50", "20130101", "20130101", "10"});
		assertEquals(50, Files.readAllLines(new File("export/access.log").toPath()).size());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The validator prints to System.out, so its output is captured here and the stream is
		// restored in finally even if the validator throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			SampleLogValidator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8").contains("The number of valid log is 50."));
		// An empty error.log means no generated line was rejected.
		assertEquals(0, new File("export/error.log").length());
	}

	@Test
	public void generatorStopsAtEndDate() throws Exception {
		new File("export").mkdirs();
		SampleLogGenerator.main(new String[] {"100000", "20131231", "20131231", "100"});
		List<String> lines = Files.readAllLines(new File("export/access.log").toPath());
		// Fewer lines than requested are written because generation stops within the end date, as
		// the last line's 2013/12/31 23: timestamp shows.
		assertTrue(lines.size() < 100000);
		assertTrue(lines.get(lines.size() - 1).startsWith("2013/12/31 23:"));
	}

	@Test
	public void accessLogFormatRules() {
		String line = "2013/01/01 00:00:05 203.0.113.1 192.168.1.1 search.mobileportal.example 200 3045"
				+ " \"GET /rd/-/-/x HTTP/1.0\" \"-\" \"Opera/9.80 (Android)\"";
		assertTrue(LogUtil.chekcAccessLogFormat(line));
		// A trailing forwarded address is optional and BIND requests are accepted. A missing size,
		// a non-numeric status, an unquoted request or the POST method each fail the check.
		assertTrue(LogUtil.chekcAccessLogFormat(line + " 100.100.100.100"));
		assertTrue(LogUtil.chekcAccessLogFormat(line.replace("GET /rd/-/-/x HTTP/1.0", "BIND /bc/-/-/x")));
		assertFalse(LogUtil.chekcAccessLogFormat(line.replace(" 3045", "")));
		assertFalse(LogUtil.chekcAccessLogFormat(line.replace(" 200 ", " OK ")));
		assertFalse(LogUtil.chekcAccessLogFormat(line.replace("\"GET /rd/-/-/x HTTP/1.0\"", "GET")));
		assertFalse(LogUtil.chekcAccessLogFormat(line.replace("\"GET ", "\"POST ")));
	}
}
