package jp.co.weltalin.diwali.pf.msn;

import javax.servlet.http.HttpServletRequest;

/**
 * Diwali(MSN Service)Platform RAT Type 取得クラス
 * x-rat-type ヘッダの 3GPP RAT Type (1: UTRAN, 2: GERAN, 6: E-UTRAN など)
 */
public class DiwaliPfRatType {
	/** RAT Type (ヘッダなし・数値でない場合は 0) */
	private int ratType = 0;

	/**
	 * コンストラクタ
	 * @param HTTPヘッダ(HttpServletRequest)
	 */
	public DiwaliPfRatType(HttpServletRequest request) {
		String value = request.getHeader("x-rat-type");
		if (null != value) {
			try {
				this.ratType = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				this.ratType = 0;
			}
		}
	}

	/**
	 * RAT Typeの取得
	 * @return RAT Type
	 */
	public int getRatType() {
		return this.ratType;
	}
}
