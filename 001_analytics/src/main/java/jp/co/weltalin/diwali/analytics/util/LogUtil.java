package jp.co.weltalin.diwali.analytics.util;

import java.util.regex.Pattern;

/**
 * ログのフォーマットを検査するユーティリティクラス。
 */
public class LogUtil {

	private static final String IP = "\\d{1,3}(\\.\\d{1,3}){3}";

	/** yyyy/MM/dd HH:mm:ss clientIp remoteIp host status size "request" "referer" "user-agent" [X-Forwarded-For] */
	private static final Pattern ACCESS_LOG = Pattern.compile(
			"\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2} " + IP + " " + IP + " \\S+ \\d{3} \\d+"
			+ " \"(GET|BIND) [^\"]*\" \"[^\"]*\" \"[^\"]*\"( " + IP + ")?");

	/**
	 * アクセスログ 1 行のフォーマットを検査します。
	 * @return SampleLogGenerator が出力する形式なら true
	 */
	public static boolean chekcAccessLogFormat(String line) {
		return ACCESS_LOG.matcher(line).matches();
	}
}
