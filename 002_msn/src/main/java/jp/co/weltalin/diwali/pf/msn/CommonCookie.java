/*
 * Reads and writes one named cookie whose value packs several key=value pairs, plus version, path
 * and domain, into a single URL-encoded string. The reading constructor finds the cookie by name
 * and decodes it. For names not starting with an underscore, it checks a leading hash against the
 * rest before filling any fields. To write, callers set fields and values, then call submitCookie,
 * which rebuilds and signs the payload in getStringExpression, encodes it again and emits a raw
 * Set-Cookie header. getActualDomain falls back to the request's host name when the configured
 * domain does not cover it.
 */
package jp.co.weltalin.diwali.pf.msn;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 共通クッキークラス
 */
public class CommonCookie {
	/**
	 * Used as the key both for signing in getStringExpression and for verifying in the
	 * constructor, so changing it makes existing signed cookies fail verification.
	 */
	private String COMMON_COOKIE_HASH_SECRET = "COOKIE_HASH_SECRET_PLACEHOLDER";

	private String name = "";
	private String domain = ".portal.example";
	private int version = 1;
	private String path = "/";
	private int life = 0;//０のときセッション cookie
	private boolean secure = false;
	private boolean httpOnly = true;

	/**
	 * Set to a new map by both constructors. It holds only user pairs, since v, d and p are parsed
	 * into their own fields.
	 */
	private HashMap<String, String> keyValue = null;

	private HttpServletRequest request;

	public String getName() {
		return name;
	}
	public String getDomain() { return domain; }
	public int getVersion() {
		return version;
	}
	public String getPath() {
		return path;
	}
	public int getLife() {
		return life;
	}
	public boolean getSecure() {
		return secure;
	}

	public String getValue(String key) {
		if (keyValue != null) {
			return keyValue.get(key);
		}
		return null;
	}

	public void setName(String string) {
		name = string;
	}
	public void setDomain(String value) { domain = value; }
	public void setVersion(int value) {
		version = value;
	}
	public void setPath(String value) {
		path = value;
	}
	public void setLife(int i) {
		life = i;
	}
	public void setSecure(boolean value) {
		secure = value;
	}
	
	public void setHttpOnly(boolean b) {
		httpOnly = b;
	}

	/**
	 * A null value is ignored, so an existing entry for that key keeps its old value.
	 */
	public void setValue(String key, String value) {
		if (value != null) {
			keyValue.put(key, value);
		}
	}

	/**
	 * コンストラクタ
	 * @param request
	 */
	public CommonCookie(HttpServletRequest request) {
		keyValue = new HashMap<String, String>();
		this.request = request;
	}

	public CommonCookie(HttpServletRequest request, String name) {
		keyValue = new HashMap<String, String>();
		this.request = request;
		Cookie[] cookies = this.request.getCookies();
		// 属性初期化
		this.name = name;
		if (cookies != null && cookies.length > 0) {
			for (int cookiesIndex = 0; cookiesIndex < cookies.length; cookiesIndex++) {
				if (cookies[cookiesIndex].getName().equals(name)) {
					if (null != cookies[cookiesIndex].getValue()) {
						String i_cookie_value = cookies[cookiesIndex]
								.getValue();
						// URLデコード
						i_cookie_value = urlDecode(i_cookie_value);
						// Values were encoded once per pair and once more as a whole in
						// submitCookie, so the whole string is decoded here and each value again
						// below.
						String[] values = i_cookie_value.split("&");
						int startIndex = 0;
						if (!name.startsWith("_")) {
							// For signed cookies the first segment is the hash, and everything
							// after "hash&" is the signed body, matching the layout
							// getStringExpression builds.
							String received_hash = values[0];
							String main_value = i_cookie_value.replaceFirst(
									received_hash + "&", "");
							String calculated_hash = getHashValue(main_value);
							// On a mismatch the constructor returns, so no pair is read and
							// version, domain and path keep their current values.
							if (received_hash.equals(calculated_hash)) {
								startIndex = 1;
							} else {
								// ハッシュ不一致なら以降を読まない
								return;
							}
						}
						boolean vIsSet = false;
						boolean dIsSet = false;
						boolean pIsSet = false;
						for (int valuesIndex = startIndex; valuesIndex < values.length; valuesIndex++) {
							String[] keyValuePairTmp = values[valuesIndex]
									.split("=");
							String key = keyValuePairTmp[0];
							// Skips segments that do not split into exactly two parts: "k" and
							// "k=" both give a single part.
							if (2 == keyValuePairTmp.length) {
								String value = urlDecode(keyValuePairTmp[1]);
								// Only the first v, d and p set the fields, and any repeats go
								// into keyValue. A non-numeric v makes parseInt throw
								// NumberFormatException out of the constructor.
								if (!vIsSet && "v".equals(key)) {
									this.version = Integer.parseInt(value);
									vIsSet = true;
								} else if (!dIsSet && "d".equals(key)) {
									this.domain = value;
									dIsSet = true;
								} else if (!pIsSet && "p".equals(key)) {
									this.path = value;
									pIsSet = true;
								} else {
									this.keyValue.put(key, value);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	* クッキーのドメインを返す
	* 設定されたドメインがサーバー名に合わない場合は、実際のホスト名をクッキーのドメインにして返す
	*/
	private String getActualDomain(){
	String server = request.getServerName();
	String d = this.domain;
	if (d.indexOf(".") == 0){
	d = d.replaceFirst(".","");
	}
	//ドメインの一致のチェック
	//一致したら、セットされたドメインを返す
	if (d.equals(server)){
	return this.domain;
	}
	int serverLen = server.length();
	int domainLen = d.length();
	//文字数が等しい場合
	if (serverLen == domainLen){
	return server;
	}
	//サーバーのドメインのほうが短く、長さが足りない場合
	if (serverLen < domainLen){
	return server;
	}
	//サーバーのドメインのほうが長い場合
	if (serverLen > domainLen){
	// Example: with domain ".b.c" and server "a.b.c", d is "b.c" and pos is 2. Since 2 + 3 equals
	// 5 and the preceding character is '.', ".b.c" is returned. Server "xb.c" has 'x' before the
	// match and returns the server name, and a server not containing d gives pos -1 and also
	// returns the server name.
	int pos = server.indexOf(d);
	if (serverLen != pos + domainLen){
	return server;
	}
	String oneLetterBefore = server.substring(pos-1,pos);
	if (!oneLetterBefore.equals(".")){
	return server;
	}
	}
	return this.domain;
	}

	/**
	 * ハッシュ値を返す
	 *
	 * @param body
	 * @return ハッシュ値（失敗時は空文字）
	 */
	private String getHashValue(String body) {
		String result = "";

		try {
			DiwaliPfAccessMsn accessMsn = new DiwaliPfAccessMsn();

			result = accessMsn.hmacSha1Enc(COMMON_COOKIE_HASH_SECRET, body, 27);
			return result;
		} catch (Exception e) {
			return result;
		}
	}

	/**
	 * Builds the payload in a fixed order: v, p, d, then the map entries in HashMap iteration
	 * order. Keys are written raw and values URL-encoded, and the hash covers exactly this string,
	 * which the constructor rebuilds by removing the leading hash segment.
	 */
	private String getStringExpression() {
		String result = "";
		result += "v=" + urlEncode(String.valueOf(getVersion()));
		//Path
		result += "&p=" + urlEncode(getPath());
		//Domain
		result += "&d=" + urlEncode(getActualDomain());
		for (String key : this.keyValue.keySet()) {
			String data = keyValue.get(key);
			result += "&" + key + "=" + urlEncode(data);
		}
		//_以外で始まるCookieなら、ハッシュをつける
		if (!name.startsWith("_")) {
			result = getHashValue(result) + "&" + result;
		}
		return result;
	}

	/**
	 * Each call adds another Set-Cookie header rather than replacing an earlier one.
	 */
	public void submitCookie(HttpServletResponse response) {
		// The signed payload is URL-encoded again as a whole, so its '&' and '=' separators appear
		// as %26 and %3D in the header.
		String result = urlEncode(getStringExpression());
		// パスの設定
		if (getPath() != null) {
			result += ";path=" + getPath();
		}
		// ドメインの設定
		if (getDomain() != null) {
			// The domain attribute uses getActualDomain, the same value that is signed inside the
			// payload.
			result += ";domain=" + getActualDomain();
		}
		// 有効期限の設定
		if (getLife() != 0) {
			// クッキーの有効期限をフォーマットに合わせる
			result += ";expires=" + getGmtFormatedTime(getLife());
		}
		// secureの設定
		if (secure == true) {
			result += ";secure";
		}
		
		// httpOnlyの設定
		if (httpOnly == true) {
			result += ";httponly";
		}
		// Set-Cookieヘッダで出力
		response.addHeader("Set-Cookie", name + "=" + result);
	}

	/**
	 * Returns now plus add_seconds in GMT, with English day and month names and dashes in the
	 * date. A negative life gives a time in the past.
	 */
	private String getGmtFormatedTime(int add_seconds) {
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
				"EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, add_seconds);
		return dateFormatGmt.format(cal.getTime()) + " GMT";
	}

	private String urlEncode(String value) {
		// URLEncoder writes spaces as '+', and replacing them with %20 cannot touch a literal
		// plus, which is already encoded as %2B. This overload uses the platform default charset.
		String result = URLEncoder.encode(value);
		result = result.replace("+", "%20");
		return result;
	}

	private String urlDecode(String value) {
		// Turns '+' into a space as well as decoding %XX escapes, using the platform default
		// charset.
		return URLDecoder.decode(value);
	}
}
