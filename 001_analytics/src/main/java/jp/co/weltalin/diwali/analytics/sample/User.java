/*
 * Holds one simulated visitor; the generator writes the IP, user agent and forwarded-for value
 * into each line and passes the IDs to publish calls.
 */
package jp.co.weltalin.diwali.analytics.sample;

/**
 * ユーザーの特性を保持するためのクラス。
 *
 */
public class User {

	private String clientIp;

	private String ua;

	/**
	 * An empty string means no forwarded-for field is written; any other value, null included, is
	 * appended to the line.
	 */
	private String xForwardedFor;

	private String uuId;

	private String specId;

	private String circleId;

	public User(String clientIp, String ua, String xForwardedFor, String uuId, String specId, String circleId) {
		this.clientIp = clientIp;
		this.ua = ua;
		this.xForwardedFor = xForwardedFor;
		this.uuId = uuId;
		this.specId = specId;
		this.circleId = circleId;
	}

	public String getClientIp() {
		return clientIp;
	}

	public String getUa() {
		return ua;
	}

	public String getxForwardedFor() {
		return xForwardedFor;
	}

	public String getUuId() {
		return uuId;
	}

	public String getSpecId() {
		return specId;
	}

	public String getCircleId() {
		return circleId;
	}
}
