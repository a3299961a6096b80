/*
 * Builds signed tracking URLs, or log-style request lines, for three commands: bc, rd and fm. The
 * publish_* methods each turn their parameters into an ordered argument list and pass it to
 * encode_url. encode_url percent-encodes each argument and joins them with "/". In the three host
 * modes it also adds a base64url timestamp and an MD5 signature over the raw argument bytes. The
 * host URLs are static state, loaded once from rd_configs.properties when the class initialises
 * _ins, and are shared by every call.
 */
package jp.co.weltalin.diwali.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class StdAnalysisLib {
	public static final int MODE_PRODUCT = 0;
	public static final int MODE_STAGE = 1;
	public static final int MODE_DEVELOP = 2;
	public static final int MODE_LOG_GET = 3;
	public static final int MODE_LOG_BIND = 4;

	public static final String SPECID_SMART = "1";
	public static final String SPECID_MIDDLE = "2";
	public static final String SPECID_LOW_A = "3";
	public static final String SPECID_LOW_B = "4";

	public static final String KEY_CPN = "CPN";
	public static final String KEY_SKW = "SKW";
	public static final String KEY_SKWC = "SKWC";
	public static final String KEY_LANG = "LANG";
	public static final String KEY_BTEST = "BT";
	public static final String KEY_RUI = "RUI";			// RUI
	public static final String KEY_RPO = "RPO";			// RPO
	public static final String KEY_MCA = "MCA";			// MCA
	public static final String KEY_MID = "MID";			// MID
	public static final String KEY_TTI = "TTI";  		// TTI
	public static final String KEY_COOKIE = "CK";  	  	// COOKIE
	public static final String KEY_USERTYPE = "UT";  	// USERTYPE

	private static final String DEFAULT_URL_PRODUCT = "http://rd.carrier.example/";
	private static final String DEFAULT_URL_STAGE = "http://203.0.113.58/";
	private static final String DEFAULT_URL_DEVEL = "http://rd.dev.example/";

	/**
	 * These start at the defaults and are overwritten only by a successful setProperties; a failed
	 * load leaves whatever values they held before.
	 */
	private static String _url_product = DEFAULT_URL_PRODUCT;
	private static String _url_stage = DEFAULT_URL_STAGE;
	private static String _url_devel = DEFAULT_URL_DEVEL;

	/**
	 * Set to true when the properties resource is missing or unreadable, and to false after a
	 * successful load.
	 */
	private static boolean _is_not_exists_properties = false;


	// CMD Name
	public static final String COMMAND_BC = "bc";
	public static final String COMMAND_RD = "rd";
	public static final String COMMAND_FM = "fm";

	/**
	 * Class initialisation creates this instance, and its constructor runs Load, so the properties
	 * are read before any static publish method can use the URLs.
	 */
	private static StdAnalysisLib _ins = new StdAnalysisLib();
	private static final String ENC_CHAR_SET = "UTF-8";

	public StdAnalysisLib() {
		Load();
	}
	public static StdAnalysisLib getInstance(){
		if(null == _ins){
			_ins = new StdAnalysisLib();
		}
		return _ins;
	}

	/**
	 * Runs from the constructor.
	 */
	private synchronized void Load() {
		// load rd_configs.properties
		setProperties("rd_configs.properties", this);
	}

	/**
	 * Reads url_product, url_stage and url_devel from a classpath resource into the shared static
	 * URL fields.
	 */
	public synchronized static void setProperties(String res_path, StdAnalysisLib lib) {
		Properties prop = new Properties();
		InputStream in = null;
		try {
			// During the first construction _ins is still null, so the resource is looked up
			// through the loader of the instance passed in.
			if (_ins == null) {
				in = lib
					.getClass()
					.getClassLoader()
					.getResourceAsStream(
						res_path
					);
			} else {
				in = _ins
					.getClass()
					.getClassLoader()
					.getResourceAsStream(
						res_path
					);
			}
			// With no resource the flag is set and every URL keeps its current value.
			if (null == in) {
				// リソースが無い
				_is_not_exists_properties = true;
				return;
			}
			prop.load(in);
		} catch (IOException e) {
			_is_not_exists_properties = true;
			return;
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only after prop.load succeeded; each key that is missing falls back to its
		// default URL.
		_is_not_exists_properties = false;

		_url_product = prop.getProperty("url_product", DEFAULT_URL_PRODUCT);
		_url_stage = prop.getProperty("url_stage", DEFAULT_URL_STAGE);
		_url_devel = prop.getProperty("url_devel", DEFAULT_URL_DEVEL);
	}

	public static boolean isNotExistsProperties() {
		return _is_not_exists_properties;
	}


	public static String publish_bc(int mode, String categoryid, String uuid, String specid, String circleid, String pageid, ArrayList<String> modulenames, String referer) throws StdAnalysisLibException{
		return publish_bc(mode, categoryid, uuid, specid, circleid, pageid, modulenames, referer, null);
	}
	/**
	 * Argument order is date "-", uuid, specid, circleid, categoryid, type "2", pageid, joined
	 * module names, referer, then one "key_value" item per keyword entry in map iteration order. A
	 * null modulenames list throws; an empty list gives just "-".
	 */
	public static String publish_bc(int mode, String categoryid, String uuid, String specid, String circleid, String pageid, ArrayList<String> modulenames, String referer, Map<String,String> keyword) throws StdAnalysisLibException{
		if(null == modulenames){
			throw new StdAnalysisLibException(StdAnalysisLibException.MODULE_ID_SET_IS_NULL);
		}

		ArrayList<String> arr = new ArrayList<String>();
		arr.add("-");
		arr.add(uuid);
		arr.add(specid);
		arr.add(circleid);
		arr.add(categoryid);
		arr.add("2");
		arr.add(pageid);
		// For modules SRT and GLT1 this produces "-_SRT_GLT1".
		int c = modulenames.size();
		String tmp = "-";
		for(int i=0; i<c; i++){
			tmp = tmp + "_" + modulenames.get(i);
		}
		arr.add(tmp);
		arr.add(referer);
		if(null != keyword){
			Iterator<Map.Entry<String, String>> it = keyword.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				arr.add(entry.getKey()+"_"+entry.getValue());
			}
		}
		return encode_url(mode, COMMAND_BC, arr);
	}

	static public String publish_fm(int mode, String categoryid, String uuid, String specid, String circleid, String pageid, String modulename, String moduledescid, String rd_url, Map<String,String> condition, Map<String, String> query) throws StdAnalysisLibException{
		return publish_fm(mode, categoryid, uuid, specid, circleid, pageid, modulename, moduledescid, rd_url, null, condition, query);
	}
	/**
	 * Unlike rd, the list can begin with the condition string rather than rd_url, so encode_url's
	 * empty-URL check does not apply here. The query map is not placed in the path; encode_url
	 * appends it after "?".
	 */
	static public String publish_fm(int mode, String categoryid, String uuid, String specid, String circleid, String pageid, String modulename, String moduledescid, String rd_url, Map<String,String> keyword, Map<String,String> condition, Map<String, String> query) throws StdAnalysisLibException{
		ArrayList<String> arr = new ArrayList<String>();

		// for condition
		if (null != condition) {
			// Pairs are joined as key=value with "&" and are not encoded here. For example,
			// max_q=128 and max_ie=32 give "max_q=128&max_ie=32"; encode_url then URL-encodes the
			// whole string as one argument.
			String condStr = "";
			Iterator<Map.Entry<String, String>> it = condition.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				if (condStr != "") {
					condStr += "&";
				}
				condStr += entry.getKey() + "=" + entry.getValue();
			}
			arr.add(condStr);
		}

		arr.add(rd_url);
		arr.add(uuid);
		arr.add(specid);
		arr.add(circleid);
		arr.add(categoryid);
		arr.add("1");
		arr.add(pageid);
		// An empty module name or description becomes "-". A null value throws
		// NullPointerException from compareTo.
		if(0 == modulename.compareTo("")){
			arr.add("-");
		}else{
			arr.add(modulename);
		}
		if(0 == moduledescid.compareTo("")){
			arr.add("-");
		}else{
			arr.add(moduledescid);
		}


		if(null != keyword){
			Iterator<Map.Entry<String, String>> it = keyword.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				arr.add(entry.getKey()+"_"+entry.getValue());
			}
		}
		return encode_url(mode, COMMAND_FM, arr, query);
	}

	static public String publish_rd(int mode, String categoryid, String uuid, String specid, String circleid, String pageid, String modulename, String moduledescid, String rd_url) throws StdAnalysisLibException{
		return publish_rd(mode, categoryid, uuid, specid, circleid, pageid, modulename, moduledescid, rd_url, null);
	}
	/**
	 * Same layout as publish_fm without the condition string. rd_url comes first, so encode_url
	 * rejects an empty URL for this command.
	 */
	static public String publish_rd(int mode, String categoryid, String uuid, String specid, String circleid, String pageid, String modulename, String moduledescid, String rd_url, Map<String,String> keyword) throws StdAnalysisLibException{
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(rd_url);
		arr.add(uuid);
		arr.add(specid);
		arr.add(circleid);
		arr.add(categoryid);
		arr.add("1");
		arr.add(pageid);
		if(0 == modulename.compareTo("")){
			arr.add("-");
		}else{
			arr.add(modulename);
		}
		if(0 == moduledescid.compareTo("")){
			arr.add("-");
		}else{
			arr.add(moduledescid);
		}


		if(null != keyword){
			Iterator<Map.Entry<String, String>> it = keyword.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				arr.add(entry.getKey()+"_"+entry.getValue());
			}
		}
		return encode_url(mode, COMMAND_RD, arr);
	}

	/**
	 * Standard Base64 with "+", "/" and "=" mapped to "-", "_" and ",". For example, "ab" encodes
	 * to "YWI=", which this returns as "YWI,".
	 */
	private static String base64url_encode(String input) throws StdAnalysisLibException{
		String encodedStr = "";
		try {
			// base64encode
			encodedStr = Base64.encodeBase64String(input.getBytes(ENC_CHAR_SET));
		} catch (UnsupportedEncodingException e) {
			throw new StdAnalysisLibException(e.getMessage());
		}
		return StringUtils.replaceChars(encodedStr, "+/=", "-_,");
	}

	static public String encode_url(int mode, String cmd, ArrayList<String> args) throws StdAnalysisLibException{
		return encode_url(mode, cmd, args, null);
	}
	static public String encode_url(int mode, String cmd, ArrayList<String> args, Map<String, String> queries) throws StdAnalysisLibException{

		// args must hold at least one element when cmd is rd, or get(0) throws.
		if(COMMAND_RD.equals(cmd) && "".equals(args.get(0))){
			throw new StdAnalysisLibException(StdAnalysisLibException.REDIRECTURL_NONE);
		}
		String arg = "";
		String ret = "";
		String host = "";			// Host URL(string format)
		String phrase = "";			// recept phrase
		ArrayList<byte[]> sig_byte = new ArrayList<byte[]>();		// signature create byte

		// switch mode.
		switch(mode){
			// Each host mode pairs a base URL with the phrase that is mixed into the signature.
			case MODE_PRODUCT:
				host = _url_product;
				phrase = "PRODUCT_PHRASE_PLACEHOLDER";
				break;
			case MODE_STAGE:
				host = _url_stage;
				phrase = "STAGE_PHRASE_PLACEHOLDER";
				break;
			case MODE_DEVELOP:
				host = _url_devel;
				phrase = "DEVELOP_PHRASE_PLACEHOLDER";
				break;
			// The log modes use "/" as host and have no phrase, because no signature is computed
			// for them.
			case MODE_LOG_GET:
			case MODE_LOG_BIND:
				host = "/";
				break;
			default:
				throw new StdAnalysisLibException(StdAnalysisLibException.MODE_IS_UNKNOWN);
		}

		byte[] b_dot = new byte[]{(byte)0xc2,(byte)0x81};
		byte[] b_dot2 = new byte[]{(byte)0xc2,(byte)0x82};
		byte[] b_nlstr =new byte[]{(byte)0xc2,(byte)0x83};

		if(null != args){
			int cnt = args.size();
			for(int i=0; i<cnt; i++){
				String tmp = args.get(i);
				// String-->byteByUTF-8 and check
				try {
					// Matching elements are overwritten with "" in the caller's own list, so they
					// are then encoded as an empty argument.
					if(Arrays.equals(tmp.getBytes(ENC_CHAR_SET), b_dot)){
						args.set(i,"");
						tmp = args.get(i);
					}
					if(Arrays.equals(tmp.getBytes(ENC_CHAR_SET), b_dot2)){
						args.set(i,"");
						tmp = args.get(i);
					}
				} catch (UnsupportedEncodingException e) {
					throw new StdAnalysisLibException(e.getMessage());
				}

				// ".", ".." and "" are sent as fixed escape sequences and signed with the matching
				// byte arrays. Other values are URL-encoded in the path but signed with their raw
				// UTF-8 bytes. For example, args x, "" and "." give "x/%C2%83/%C2%81".
				if(".".equals(tmp)){
					arg = arg + "%C2%81";
					sig_byte.add(b_dot);
				}else if("..".equals(tmp)){
					arg = arg + "%C2%82";
					sig_byte.add(b_dot2);
				}else if("".equals(tmp)){
					arg = arg + "%C2%83";
					sig_byte.add(b_nlstr);
				}else{
					try {
						arg = arg + URLEncoder.encode(tmp, ENC_CHAR_SET);
						sig_byte.add(tmp.getBytes(ENC_CHAR_SET));
					} catch (UnsupportedEncodingException e) {
						throw new StdAnalysisLibException(e.getMessage());
					}
				}

				// A separator goes between arguments only, and it is added to the signature bytes
				// as well.
				if((i+1) != cnt){
					arg = arg + "/";
				}
				try {
					if((i+1) != cnt){
						sig_byte.add("/".getBytes(ENC_CHAR_SET));
					}
				} catch (UnsupportedEncodingException e) {
					throw new StdAnalysisLibException(e.getMessage());
				}
			}
		}
		// URLEncoder writes "~" as "%7E", leaves "*" as is and turns a space into "+". A literal
		// "+" has already become "%2B", so only spaces end up as "%20". For example, "a b*~"
		// becomes "a+b*%7E" and then "a%20b%2A~".
		arg = StringUtils.replace(arg, "%7E", "~");
		arg = StringUtils.replace(arg, "*", "%2A");
		arg = StringUtils.replace(arg, "+", "%20");

		switch(mode){
			case MODE_PRODUCT:
			case MODE_STAGE:
			case MODE_DEVELOP:
				// The timestamp is in whole seconds, and its base64url form is the second path
				// segment.
				long millis = System.currentTimeMillis() / 1000L;
				String utm = String.valueOf(millis);
				String bs = base64url_encode(utm);
				// sig encode
				String sig = "";
				byte[] b_utm = null;
				byte[] b_phrase = null;
				byte[] b_cmd = null;
				try {
					b_utm = utm.getBytes(ENC_CHAR_SET);
					b_phrase = phrase.getBytes(ENC_CHAR_SET);
					b_cmd = cmd.getBytes(ENC_CHAR_SET);
				} catch (UnsupportedEncodingException e) {
					throw new StdAnalysisLibException(e.getMessage());
				}
				// The buffer is sized exactly, so the puts below fill it completely and array()
				// returns only the signed bytes.
				int arr_length = ( b_utm.length + b_phrase.length + b_cmd.length );
				for (byte[] item: sig_byte ) {
					arr_length += item.length;
				}
				ByteBuffer byteBuf = ByteBuffer.allocate( arr_length );

				byteBuf.put( b_utm );
				byteBuf.put( b_phrase );
				for (byte[] item: sig_byte ) {
					byteBuf.put(item);
				}

				byteBuf.put( b_cmd );
				// The signed bytes are timestamp, phrase, arguments with separators, then cmd, in
				// that order. The MD5 digest is written as 32 lowercase hex characters.
				byte[] digest = DigestUtils.md5(byteBuf.array());
				StringBuffer sb = new StringBuffer();
				for(byte b : digest) {
					String hex = String.format("%02x", b);
					sb.append(hex);
				}
				sig = sb.toString();


				// Only fm gets a query string. If queries is null, getQuery returns "" and the URL
				// still ends in "?".
				if( COMMAND_FM.equals(cmd) ){
					String query = getQuery(queries);
					ret = host+cmd+"/"+bs+"/"+sig+"/"+arg + "?" + query;
				}else{
					ret = host+cmd+"/"+bs+"/"+sig+"/"+arg;
				}

				byteBuf.clear();
				break;
			// Signature segments are replaced by "-/-" and the result is shaped as an HTTP/1.0
			// request line.
			case MODE_LOG_GET:
				if( COMMAND_FM.equals(cmd) ){
					String query = getQuery(queries);
					ret = "GET " + host+cmd+"/-/-/"+arg + "?" + query + " HTTP/1.0";
				}else{
					ret = "GET "+host+cmd+"/-/-/"+arg+" HTTP/1.0";
				}
				break;
			// BIND lines are produced only for bc and fm; rd throws.
			case MODE_LOG_BIND:
				if( COMMAND_RD.equals(cmd) ){
					throw new StdAnalysisLibException("RD CMD id NO MODE_LOG_BIND");
				}else{
					ret = "BIND "+host+cmd+"/-/-/"+arg;
				}
				break;
			// Unreachable, because the first switch already throws for any unknown mode.
			default:
				break;
		}
		return ret;
	}


	/**
	 * Encodes each inner list with the same rules as encode_url, but modifies no list and computes
	 * no signature. Each list becomes "/bc/-/-/args", and these are joined by spaces after a
	 * single "BIND " prefix. A null inner list yields an empty argument part. An empty outer list
	 * returns "".
	 */
	static public String multiBind(ArrayList<ArrayList<String>> argsArray) throws StdAnalysisLibException {
		String ret = "";
		for (ArrayList<String> args : argsArray) {
			String arg = "";

			if(null != args){
				int cnt = args.size();
				for(int i=0; i<cnt; i++){

					String tmp = args.get(i);
					arg = arg + encodeString(tmp);

					if((i+1) != cnt){
						arg = arg + "/";
					}
				}
			}

			arg = StringUtils.replace(arg, "%7E", "~");
			arg = StringUtils.replace(arg, "*", "%2A");
			arg = StringUtils.replace(arg, "+", "%20");

			// ret is still the initial empty literal only on the first pass, so the prefix is
			// added once.
			if ("" == ret) {
				ret = ret + "BIND ";
			} else {
				ret = ret + " ";
			}
			ret = ret + "/bc/-/-/" + arg;
		}

		return ret;
	}

	/**
	 * Builds "key=value" pairs joined with "&", encoding both sides through encodeString. For
	 * example, q="/A+" and ie="utf-8*" give "q=%2FA%2B&ie=utf-8%2A".
	 */
	private static String getQuery(Map<String,String> queries) throws StdAnalysisLibException {
		if (null == queries) {
			return "";
		}

		String query = "";
		Iterator<Map.Entry<String, String>> it = queries.entrySet().iterator();
		while (it.hasNext()) {
			if (query != "") {
				query = query + "&";
			}
			Map.Entry<String, String> entry = it.next();
			query = query + encodeString(entry.getKey());
			query = query + "=";
			query = query + encodeString(entry.getValue());
		}

		query = StringUtils.replace(query, "%7E", "~");
		query = StringUtils.replace(query, "*", "%2A");
		query = StringUtils.replace(query, "+", "%20");

		return query;
	}

	/**
	 * Applies the same rules as encode_url to one value: ".", "..", "" and the two special byte
	 * sequences become fixed escapes, and anything else goes through URLEncoder.
	 */
	private static String encodeString(String val) throws StdAnalysisLibException {
		byte[] b_dot = new byte[]{(byte)0xc2,(byte)0x81};
		byte[] b_dot2 = new byte[]{(byte)0xc2,(byte)0x82};

		String tmp = val;
		try {
			if(Arrays.equals(tmp.getBytes(ENC_CHAR_SET), b_dot)){
				tmp = "";
			}
			if(Arrays.equals(tmp.getBytes(ENC_CHAR_SET), b_dot2)){
				tmp = "";
			}
		} catch (UnsupportedEncodingException e) {
			throw new StdAnalysisLibException(e.getMessage());
		}

		if(".".equals(tmp)){
			tmp = "%C2%81";
		}else if("..".equals(tmp)){
			tmp = "%C2%82";
		}else if("".equals(tmp)){
			tmp = "%C2%83";
		}else{
			try {
				tmp = URLEncoder.encode(tmp, ENC_CHAR_SET);
			} catch (UnsupportedEncodingException e) {
				throw new StdAnalysisLibException(e.getMessage());
			}
		}
		return tmp;
	}
}
