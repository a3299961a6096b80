package jp.co.weltalin.diwali.pf.msn;

import java.util.HashMap;

/**
 * Diwali(MSN Service)Platform アクセス情報格納クラス
 * 
 */
public class DiwaliPfAccessMsnInf {
	// メンバー変数定義
	/** MSN Key */
	private String        uuid = null;
	/** サークル名 */
	private String        circleName = null;
	/** サークル略名 */
	private String        circleShortName = null;
	/** オペレータ略名 */
	private String        operatorName = null;
	/** MSISDN */
	private String        msisdn = null;
	/** 暗号化済みMSISDN */
	private String        encryptedMsisdn = null;
	/** IPレンジチェック結果(IPレンジ: true,IPレンジ外: false) */
	private Boolean       ipRangeFlg = false;
	/** User-Agent */
	private String        useragent = "";
	/** Cookie有無 (有:"1" 無:null) */
	private String        haveCookie = null;
	/** Cookieリスト */
	private HashMap<String, String> cookieList = null;
	/** RAT Type */
	private int                     ratType = 0;

	private String[] whiteListedUA = {"Dorado WAP-Browser" , "MAUI WAP Browser", "NativeOperaMini", "NokiaC1-01","NokiaC2-01"};


	/**
	 *コンストラクタ
	 */
	public DiwaliPfAccessMsnInf()
	  throws Exception{
	}


	/**
	 *MSN Keyのgetメソッド
	 * @param なし
	 * @return msnkey,null 
	 */
	public String getPropertyMsnKey()
	{
		return this.uuid;
	}
	/**
	 *MSN Keyのgetメソッド
	 * @param なし
	 * @return msnkey,"-"
	 */
	public String getMsnKey()
	  throws Exception{
		if(null == this.uuid)
		{
			return "-";
		}
		return this.uuid;
	}


	/**
	 *サークル名のgetメソッド
	 * @param なし
	 * @return circlename,null
	 */
	public String getPropertyCircleName()
	{
		return this.circleName;
	}
	/**
	 *サークル名のgetメソッド
	 * @param なし
	 * @return circlename,"-"
	 */
	public String getCircleName()
	  throws Exception{
		if(null == this.circleName)
		{
			return "-";
		}
		return this.circleName;
	}


	/**
	 *サークル略名のgetメソッド
	 * @param なし
	 * @return circleshortname,null
	 */
	public String getPropertyCircleShortName()
	{
		return this.circleShortName;
	}
	/**
	 *サークル略名のgetメソッド
	 * @param なし
	 * @return circleshortname,"-"
	 */
	public String getCircleShortName()
	  throws Exception{
		if(null == this.circleShortName)
		{
			return "-";
		}
		return this.circleShortName;
	}


	/**
	 *オペレータ略名のgetメソッド
	 * @param なし
	 * @return operatorname,null
	 */
	public String getPropertyOperatorName()
	{
		return this.operatorName;
	}
	/**
	 *オペレータ略名のgetメソッド
	 * @param なし
	 * @return operatorname,"-"
	 */
	public String getOperatorName()
	  throws Exception{
		if(null == this.operatorName)
		{
			return "-";
		}
		return this.operatorName;
	}


	/**
	 *MSISDNのgetメソッド
	 * @param なし
	 * @return Msisdn,null
	 */
	public String getPropertyMsisdn()
	{
		return this.msisdn;
	}
	/**
	 *MSISDNののgetメソッド
	 * @param なし
	 * @return Msisdn,"-"
	 */
	public String getMsisdn()
	  throws Exception{
		if(null == this.msisdn)
		{
			return "-";
		}
		return this.msisdn;
	}

	/**
	 *暗号化済みMSISDNののgetメソッド
	 * @param なし
	 * @return 暗号化済みMsisdn,"-"
	 */
	public String getEncryptedMsisdn()
	  throws Exception{
		if(null == this.encryptedMsisdn)
		{
			return "-";
		}
		return this.encryptedMsisdn;
	}

	/**
	 *MSISDNの7桁のgetメソッド
	 * @param なし
	 * @return Msisdn(7桁),"-"
	 */
	public String getMsisdn7Digit()
	  throws Exception{
		if(null == this.msisdn)
		{
			return "-";
		}
		if(this.msisdn.length() <= 7)
		{
			return this.msisdn;
		}
		return this.msisdn.substring(0, 7);
	}

	/**
	 * IPアドレスレンジチェック結果checkのgetメソッド
	 * @param なし
	 * @return IPアドレスレンジチェック結果,{@code false}
	 */
	public Boolean isIpRange()
	  throws Exception{
		return this.ipRangeFlg;
	}

	/**
	 * Cookieリストのgetメソッド
	 * @param なし
	 * @return Cookieリスト,null
	 */
	public HashMap<String, String> getCookieList()
	  throws Exception{
		return this.cookieList;
	}

	/**
	 * RAT Typeの取得
	 * @param なし
	 * @return RAT Type
	 */
	public int getRatType()
	  throws Exception{
		return this.ratType;
	}

	/**
	 * Cookieフラグの取得
	 * @param なし
	 * @return Cookieフラグ,"-"
	 */
	public String getHaveCookie()
	  throws Exception{
		if(null == this.haveCookie)
		{
			return "-";
		}
		return this.haveCookie;
	}

	/**
	 * User-Agentの取得
	 * @param なし
	 * @return User-Agent,null
	 */
	public String getUserAgent()
	{
		return this.useragent;
	}

	/**
	 *msnkeyのsetメソッド
	 * @param msnkey
	 * @return なし
	 */
	public void setMsnKey(String msnkey)
	  throws Exception{
		this.uuid = msnkey;
	}

	/**
	 *サークル名のsetメソッド
	 * @param circlename
	 * @return なし
	 */
	public void setCircleName(String circlename)
	  throws Exception{
		this.circleName = circlename;
	}

	/**
	 *サークル略名のsetメソッド
	 * @param circleshortname
	 * @return なし
	 */
	public void setCircleShortName(String circleshortname)
	  throws Exception{
		this.circleShortName = circleshortname;
	}

	/**
	 *オペレータ略名のsetメソッド
	 * @param operatorname
	 * @return なし
	 */
	public void setOperatorName(String operatorname)
	  throws Exception{
		this.operatorName = operatorname;
	}

	/**
	 *MSISDNののsetメソッド
	 * @param Msisdn
	 * @return なし
	 */
	public void setMsisdn(String msisdn)
	  throws Exception{
		this.msisdn = msisdn;
	}

	/**
	 * User-Agentの設定
	 * @param User-Agent
	 * @return なし
	 */
	public void setUserAgent(String useragent)
	{
		this.useragent = useragent;
	}

	/**
	 *暗号化済みMSISDNののsetメソッド
	 * @param 暗号化済みMsisdn
	 * @return なし
	 */
	public void setEncryptedMsisdn(String enc)
	  throws Exception{
		this.encryptedMsisdn = enc;
	}

	/**
	 * IPアドレスレンジチェック結果checkのsetメソッド
	 * @param IPアドレスレンジチェック結果
	 * @return なし
	 */
	public void setIsIpRange(Boolean ipRange)
	  throws Exception{
		this.ipRangeFlg = ipRange;
	}

	/**
	 * Cookieリストのsetメソッド
	 * @param Cookieリスト
	 * @return なし
	 */
	public void setCookieList(HashMap<String, String> cookielist)
	  throws Exception{
		this.cookieList = cookielist;
	}

	/**
	 * Cookieリストへの項目追加
	 * @param Cookie項目名
	 * @param Cookie項目値
	 * @return なし
	 */
	public void addCookieListItem(String item, String value)
	  throws Exception{
		if(null == item)
		{
			return;
		}
		if(null == value)
		{
			if(null == this.cookieList)
			{
				return ;
			}
			this.cookieList.remove(item);
		}
		else
		{
			if(null == this.cookieList)
			{
				this.cookieList = new HashMap<String, String>() ;
			}
			this.cookieList.put(item, value);
		}
	}

	/**
	 * RAT Typeの設定
	 * @param RAT Type
	 * @return なし
	 */
	public void setRatType(int rat)
	  throws Exception{
		this.ratType = rat;
	}

	/**
	 * Cookieフラグの設定
	 * @param Cookieフラグ
	 * @return なし
	 */
	public void setHaveCookie(String havecookie)
	  throws Exception{
		this.haveCookie = havecookie;
	}

	/**
	 * User-Agentがホワイトリストに含まれるかチェックする.
	 */
	public boolean isWhiteListedUA(String ua){
		if(null == ua) {
			return false;
		}
		for(String _ua:whiteListedUA) {
			if (ua.contains(_ua)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 有効なリクエストなのかチェックする.
	 */
	public boolean isValidRequest() throws Exception{
		String msisdn = getMsisdn();
		int rattype = getRatType();
		
		if(("-" != msisdn) && (msisdn.startsWith("M")) && (rattype == 1 || rattype == 2 )) {
			if(true == isIpRange()) {
				return true;
			}
			System.out.println(this.useragent);
			if(true == isWhiteListedUA(this.useragent)) {
				return true;
			}
		}
		return false;
	}

}
