/*
 * Builds a per-request access record for the MSN service from HTTP headers, cookies, the remote
 * address and a clock value. getMsnInfObj drives the flow. anaHttpHeader fills the record from
 * headers and cookies and drops invalid keys and circle names, the circle catalog maps the MSISDN
 * to circle and operator names, and chkAddressRange decides whether the caller is inside the
 * whitelisted range. A key is then derived by HMAC-SHA1 over the MSISDN (version 0) or over user
 * agent, address and timestamp (version 1), and can be written back as the "I" cookie. The hash
 * key, catalog, range checker and encryptor are created once in the constructor and shared by
 * every call.
 */
package jp.co.weltalin.diwali.pf.msn;

import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

/**
 * Diwali(MSN Service)Platform 取得クラス
 * 
 */
public class DiwaliPfAccessMsn {
	private final  String D_COOKIE_NAME_UUID            = "vvje";
	private final  String D_COOKIE_NAME_CIRCLE          = "djsdmf";
	private final  String D_COOKIE_NAME_CIRCLE_SHORT    = "djsdmfTipsu";
	private final  String D_COOKIE_NAME_OPERATOR        = "pqfsbups";
	/**
	 * Key lengths before the one-character version suffix. isValidUuid accepts only 18 (17+1) or
	 * 28 (27+1) characters, so changing these also changes which stored keys survive.
	 */
	private final  Integer MSN_UUV0_SIZE_MAX        = 17;
	private final  Integer MSN_UUV1_SIZE_MAX        = 27;
	private final  String MSN_VERSION_CODE_0        = "0";
	private final  String MSN_VERSION_CODE_1        = "1";

	/**
	 * Name of the versioned cookie that anaHttpHeader reads first and setCookie writes. The four
	 * legacy cookie names above are read only when this one carries no uuid.
	 */
	private final  String D_I_COOKIE_NAME              = "I";

	// メンバー変数定義
	/** 乱数のハッシュキー(MSN Key生成用) */
	private String key        = null;
	/** サークルカタログオブジェクト */
	private DiwaliPfCircleCatalog circleCatalog        = null;
	/** アドレスレンジチェックオブジェクト */
	private DiwaliPfIpRange ipRange         = null;
	/** 暗号化,複合化用オブジェクト */
	private DiwaliPfEncryption encObj            = null;

	/** 
	 * コンストラクタ
	 * @param なし
	 * @return なし
	 */
	public DiwaliPfAccessMsn() throws Exception{
		// アプリケーションプロパティクラスの生成
		DiwaliPfLoadProperty property = new DiwaliPfLoadProperty();
		// 暗号鍵取得クラス初期化
		this.encObj = new DiwaliPfEncryption();
		// サークルカタログ取得クラスの初期化
		this.circleCatalog = new DiwaliPfCircleCatalog();
		// アドレスレンジチェッククラスの初期化
		this.ipRange = new DiwaliPfIpRange(property.getWhitelist());
		// 乱数ハッシュ値の取得
		this.key = property.getHashKey();
	}

	/** 
	 * MSN Key,サークル情報取得 getMsnInfObjのオーバーロード
	 * @param リモートアドレス(String)
	 * @param HTTPヘッダ(HttpServletRequest)
	 * @return MSN情報取得(DiwaliPfAccessMsnInf)
	 */
	public DiwaliPfAccessMsnInf getMsnInfObj(String addr, HttpServletRequest request, Calendar now)
	throws Exception
	{
		// Passing no response means the record is computed but no cookie is written.
		return getMsnInfObj(addr, request, now, null);
	}

	/** 
	 * MSN Key,サークル情報取得 getMsnInfObjのオーバーロード
	 * @param リモートアドレス(String)
	 * @param HTTPヘッダ(HttpServletRequest)
	 * @param Htrpレスポンス(HttpServletResponse)
	 * @return MSN情報取得(DiwaliPfAccessMsnInf)
	 */
	public DiwaliPfAccessMsnInf getMsnInfObj(String addr, HttpServletRequest request, Calendar now, HttpServletResponse response)
	throws Exception
	{
		String                      target;
		DiwaliPfCircleInf obj;
		Boolean                     chk;
		DiwaliPfAccessMsnInf        res;
		String                      uuid;

		uuid = "";

		// インスタンス生成
		res = new DiwaliPfAccessMsnInf();

		// Without a hash key no key can be derived, so the caller gets null instead of a partly
		// filled record.
		if(null == this.key)
		{
			return null;
		}

		// HTTPヘッダ解析
		anaHttpHeader(request, res);
		// サークル情報の取得
		obj = this.circleCatalog.getCircleInfObj(res.getPropertyMsisdn());
		// A circle found from the MSISDN overrides any circle, short name and operator taken from
		// cookies. When none is found, the cookie values stay.
		if(null != obj)
		{
			res.setCircleName(obj.getCircleName());
			res.setCircleShortName(obj.getCircleShortName());
			res.setOperatorName(obj.getOperatorName());
		}
		// アドレスレンジチェック
		chk = chkAddressRange(addr, request);
		res.setIsIpRange(chk);
		
		// Version 0 needs both an MSISDN and an in-range address, and this branch replaces any key
		// read from a cookie. Example: the 27-character HMAC is cut to 17 characters and "0" is
		// appended, giving 18.
		if((null != res.getPropertyMsisdn()) && chk)
		{
			// IPレンジ内
			uuid = hmacSha1Enc(this.key , res.getPropertyMsisdn() , this.MSN_UUV0_SIZE_MAX) + this.MSN_VERSION_CODE_0;
		}
		else if(null == res.getPropertyMsnKey())
		{
			// Reached only when no valid key came from cookies, so an existing key is kept as it
			// is. Here the 27-character HMAC gets "1" appended, giving 28.
			target = creUuidkeywordV1(addr, request, now);

			if(null!=target){
				uuid = hmacSha1Enc(this.key , target, this.MSN_UUV1_SIZE_MAX) + this.MSN_VERSION_CODE_1;
			}
		}
		

		// uuid stays empty when neither branch produced a key, and the record then keeps the key
		// read from cookies, or null.
		if(uuid.length() > 1)
		{
			res.setMsnKey(uuid);
		}

		// setCookie stores the key and circle fields of the record, including values taken
		// unchanged from incoming cookies.
		if(response != null)
		{
			setCookie(res, request, response);
		}

		return res;
	}


	/**
	 * Cookieにアクセス情報を設定する
	 */
	private void setCookie(DiwaliPfAccessMsnInf obj, HttpServletRequest request, HttpServletResponse response){
		CommonCookie cookie = new CommonCookie(request);
		cookie.setName(this.D_I_COOKIE_NAME);
		cookie.setVersion(1);
		cookie.setDomain(".mobileportal.example");
		cookie.setLife(946771200);
		cookie.setPath("/");
		cookie.setValue("uuid"        ,obj.getPropertyMsnKey());
		cookie.setValue("circle"      ,obj.getPropertyCircleName());
		cookie.setValue("circleShort" ,obj.getPropertyCircleShortName());
		cookie.setValue("operator"    ,obj.getPropertyOperatorName());
		cookie.submitCookie(response);
		return;
	}
	
	/** 
	 * HTTPヘッダ解析処理
	 * @param HTTPヘッダ(HttpServletRequest)
	 * @param アクセス情報(DiwaliPfAccessMsnInf)
	 * @return なし
	 */
	private void anaHttpHeader(HttpServletRequest request, DiwaliPfAccessMsnInf obj)
	throws Exception
	{
		Enumeration <String>  headernames;
		String name;
		String XMsisdn;
		String Msisdn;
		String userAgent = "";
		String haveCookie = null;

		XMsisdn = "";
		Msisdn  = "";
		// ヘッダ情報からMSISDNを取得する
		headernames = request.getHeaderNames();
		// Header names are compared case-sensitively, so only these exact spellings match. When
		// both user-agent spellings are present, the later one in the enumeration wins.
		while(headernames.hasMoreElements())
		{
			name = headernames.nextElement();
			if(name.equals("x-msisdn"))
			{
				XMsisdn = request.getHeader(name);
			}
			else if(name.equals("msisdn"))
			{
				Msisdn = request.getHeader(name);
			}
			else if(name.equals("cookie"))
			{
				haveCookie = "1";
			}
			else if(name.equals("User-Agent"))
			{
				userAgent = request.getHeader(name);
			}
			else if(name.equals("user-agent"))
			{
				userAgent = request.getHeader(name);
			}

		}
		// MSISDNを設定する
		if(XMsisdn != null && !"".equals(XMsisdn))
		{
			// x-msisdn takes priority over msisdn, and an empty header counts as absent. The
			// encrypted form is stored alongside the plain number.
			obj.setMsisdn(XMsisdn);
			obj.setEncryptedMsisdn(this.encObj.encryptMsisdn(XMsisdn));
		}
		else if(Msisdn != null && !"".equals(Msisdn))
		{
			obj.setMsisdn(Msisdn);
				obj.setEncryptedMsisdn(this.encObj.encryptMsisdn(Msisdn));
		}
		else
		{
			obj.setMsisdn(null);
			obj.setEncryptedMsisdn(null);
		}
		obj.setHaveCookie(haveCookie);

		// The versioned cookie is used only when its version is at least 1 and it has a uuid.
		// Otherwise the legacy cookies are read one by one, and %20 is turned back into spaces in
		// the circle fields.
		CommonCookie commonCookie = new CommonCookie(request, D_I_COOKIE_NAME);
		if(commonCookie.getVersion() >= 1 && null != commonCookie.getValue("uuid")){
			obj.setMsnKey(commonCookie.getValue("uuid"));
			obj.setCircleName(commonCookie.getValue("circle"));
			obj.setCircleShortName(commonCookie.getValue("circleShort"));
			obj.setOperatorName(commonCookie.getValue("operator"));
		}else{
			// Cookieを設定する
			Cookie  cookies[] = request.getCookies();
			if(cookies != null && cookies.length > 0)
			{
				for(int i = 0; i < cookies.length; i++)
				{
					if(cookies[i].getName().equals(D_COOKIE_NAME_UUID))
					{
						obj.setMsnKey(cookies[i].getValue());
					}
					else if(cookies[i].getName().equals(D_COOKIE_NAME_CIRCLE))
					{
						obj.setCircleName(cookieDecode(cookies[i].getValue()));
					}
					else if(cookies[i].getName().equals(D_COOKIE_NAME_CIRCLE_SHORT))
					{
						obj.setCircleShortName(cookieDecode(cookies[i].getValue()));
					}
					else if(cookies[i].getName().equals(D_COOKIE_NAME_OPERATOR))
					{
						obj.setOperatorName(cookieDecode(cookies[i].getValue()));
					}
				}
			}
	
		}
		// RATの設定する
		DiwaliPfRatType ratObj = new DiwaliPfRatType(request);
		obj.setRatType(ratObj.getRatType());
		// User-Agentの取得
		obj.setUserAgent(userAgent);

		// getMsnKey returns "-" for a null key and isValidUuid accepts "-", so a missing key stays
		// null while a malformed one is cleared.
		if(false == isValidUuid(obj.getMsnKey()))
		{
			obj.setMsnKey(null);
		}

		// Each circle field is checked against the catalog. One unknown value clears all three, so
		// the record never mixes known and unknown names.
		if((null != obj.getPropertyCircleName()) && (false == this.circleCatalog.checkCircleName(obj.getPropertyCircleName())))
		{
			obj.setCircleName(null);
			obj.setCircleShortName(null);
			obj.setOperatorName(null);
			return;
		}
		if((null != obj.getPropertyCircleShortName()) && (false == this.circleCatalog.checkCircleShortName(obj.getPropertyCircleShortName())))
		{
			obj.setCircleName(null);
			obj.setCircleShortName(null);
			obj.setOperatorName(null);
			return;
		}
		if((null != obj.getPropertyOperatorName()) && (false == this.circleCatalog.checkOperatorName(obj.getPropertyOperatorName())))
		{
			obj.setCircleName(null);
			obj.setCircleShortName(null);
			obj.setOperatorName(null);
			return;
		}
	}

	/** 
	 * URL-safe Base64 に変換した HMAC-sha1 を 指定バイト長に切り詰めたして返却する。
	 * @param 総当たり生成用鍵文字列(String)
	 * @param MSISDN文字列(String)
	 * @param バイト長(int)
	 * @return 該当文字列
	 */
	public String hmacSha1Enc(String key,String in, int bsize) throws Exception
	{
		String base64;
		String sha1hmac;

		// 長さ0以下は空文字を返す
		if(bsize > 0)
		{
			// HMAC-SHA1 gives 20 bytes, which Base64 encodes as 28 characters ending in one "=".
			// Swapping + and / for - and _ and dropping = leaves 27 URL-safe characters. That is
			// why version 1 keys are never truncated and version 0 keys are cut to 17.
			base64 = base64(hmacsha1(key, in));
			sha1hmac = base64.replace("+", "-").replace("/", "_").replace("=", "");

			if(sha1hmac.length() > bsize)
			{
				return sha1hmac.substring(0, bsize);
			}
			return sha1hmac;
		}
		return "";
	}

	/** 
	 * 暗号鍵ハッシュ化処理
	 * @param 総当たり生成用鍵文字列(String)
	 * @param MSISDN文字列(String)
	 * @return hmac作成後のbyte配列(byte[])
	 */
	private byte[] hmacsha1(String key, String in)  throws Exception
	{
		try
		{
			SecretKeySpec sk;
			Mac           mac;
			byte[]        res;
			// Key and input become bytes in the platform default charset, so keys match across
			// hosts only when they share that default.
			sk = new SecretKeySpec(key.getBytes(), "HmacSHA1");
			mac = Mac.getInstance("HmacSHA1");
			mac.init(sk);
			res = mac.doFinal(in.getBytes());
			return res;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/** 
	 * Base64変換処理 
	 * @param hmac作成後のbyte配列(byte[])
	 * @return Base64変換後の文字列(String)
	 */
	private String base64(byte[] hmac)  throws Exception
	{
		String res;
		res = new String(Base64.encodeBase64(hmac));
		return res;
	}

	/**
	 * IPアドレスレンジチェック
	 * @param グローバルIPアドレス(String)
	 * @param HTTPヘッダ(HttpServletRequest)
	 * @return チェック結果(IPレンジ: true,IPレンジ外: false)(Boolean)
	 */
	private Boolean chkAddressRange(String addr, HttpServletRequest request)  throws Exception
	{
		Boolean res;

		// The direct remote address is checked first. The X-Forwarded-For header is consulted only
		// when that address is out of range.
		res = this.ipRange.isIpRange(addr);
		if(res)
		{
			return res;
		}
		return this.ipRange.isIpRangeFromXForwardedFor(request);
	}

	/**
	 * 総当り攻撃用文字列生成
	 * @param グローバルIPアドレス(String)
	 * @param HTTPヘッダ(HttpServletRequest)
	 * @param 現在時刻(Calendar)
	 * @return 生成された文字列(String)
	 */
	private String creUuidkeywordV1(String addr, HttpServletRequest request, Calendar now)
	{
		String      ret;
		int         year;
		int         month;
		int         day;
		int         minute;
		int         hour;
		int         second;
		String      timestamp;
		
		
		String ua;
		String ips;
		Enumeration<String> headerVals;

                ua = request.getHeader("User-Agent");
		ips = "";
		// All X-Forwarded-For values are joined with no separator, followed by a comma and the
		// remote address. When the container returns null for the header, the remote address is
		// used alone.
		headerVals = request.getHeaders("x-forwarded-for");
		if(headerVals != null)
		{
			while(headerVals.hasMoreElements())
			{
				ips += headerVals.nextElement();
			}
			addr = ips + "," + addr;
		}

		// A missing user agent, address or clock makes this return null, and getMsnInfObj then
		// derives no version-1 key.
		if(null == addr || null == ua || null == now)
		{
			return null;		
		}
		year     = now.get(Calendar.YEAR);
		// Calendar months count from zero, hence the +1. The format gives a 14-digit
		// yyyyMMddHHmmss string, so requests with the same user agent and addresses within one
		// second produce the same version-1 key.
		month    = now.get(Calendar.MONTH) + 1;
		day      = now.get(Calendar.DAY_OF_MONTH);
		hour     = now.get(Calendar.HOUR_OF_DAY);
		minute   = now.get(Calendar.MINUTE);
		second   = now.get(Calendar.SECOND);

		timestamp =
		String.format("%1$04d%2$02d%3$02d%4$02d%5$02d%6$02d",
						year,
						month,
						day,
						hour,
						minute,
						second);

		// The input order is user agent, then address list, then timestamp. Changing it changes
		// every version-1 key.
		ret         = ua + addr + timestamp;

		return ret;
	}
	


	/**
	 * Cookie形式に変換する
	 */
	private String cookieEncode(String str)
	{
		String res;
		if(null == str)
		{
			return null;
		}
		res = str.replaceAll(" ", "%20");
		return res;
	}
	
	/**
	 * Cookie形式から実数値に変換する
	 */
	private String cookieDecode(String str)
	{
		String res;
		if(null == str)
		{
			return null;
		}
		res = str.replaceAll("%20", " ");
		return res;
	}

	/**
	 * uuidが正しい形式かチェックする
	 */
	private boolean isValidUuid(String uuid){

		// 未設定を示す - は有効として扱う
		if("-".equals(uuid)){
			// "-" is what the record's getMsnKey returns for a missing key, so it must pass here
			// for a null key to be left alone.
			return true;
		}
		
		if(null == uuid){
			return false;
		}
		// 文字数要件チェック
		if((uuid.length() != (this.MSN_UUV0_SIZE_MAX + 1)) && (uuid.length() != (this.MSN_UUV1_SIZE_MAX + 1))){
			// Only the two lengths that hmacSha1Enc plus a version digit can produce are accepted.
			return false;
		}
		
		// 文字種チェック
		int index = 0;
		for(index = 0;index < uuid.length();index++){
			char c = uuid.toCharArray()[index];
			
			if(65 <= c && c <= 90){ // A-Z
				continue;
			}
			if(97 <= c && c <= 122){ // a-z
				continue;
			}
			if(48 <= c && c <= 57){ // 0-9
				continue;
			}
			if('-' == c){
				continue;
			}
			if('_' == c){
				continue;
			}
			// The loop stops at the first character outside A-Z, a-z, 0-9, - and _, so index
			// reaches the full length only when every character is allowed.
			break;
		}

		if((this.MSN_UUV0_SIZE_MAX + 1) == index){
			return true;
		}
		if((this.MSN_UUV1_SIZE_MAX + 1) == index){
			return true;
		}

		return false;
		
	}

/*

 - 直アクセスの場合、x-msisdn or msisdn or (総当り攻撃用文字列) を ID とする
 - 総当り攻撃用文字列は、UA + IPアドレス(X-FORWARDED-FOR) + タイムスタンプ(ms以下切り捨て)
*/

}
