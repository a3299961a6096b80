package jp.co.weltalin.diwali.pf.msn;

/**
 * Diwaliサークル情報格納クラス
 */
public class DiwaliPfCircleInf {
			
	private String circleName = null;
	private String circleShortName = null;
	private String operatorName = null;

	
	/**
	 *コンストラクタ
	 */
	public DiwaliPfCircleInf(String operator, String circle, String circleshort)
	  throws Exception{
		this.circleName = circle;
		this.circleShortName = circleshort;
		this.operatorName = operator;
	}


	/**
	 *サークル名のgetメソッド
	 * @param なし
	 * @return circlename
	 */
	public String getCircleName()
	  throws Exception{
		return this.circleName;
	}


	/**
	 *サークル略名のgetメソッド
	 * @param なし
	 * @return circleshortname
	 */
	public String getCircleShortName()
	  throws Exception{
		return this.circleShortName;
	}


	/**
	 *オペレータ略名のgetメソッド
	 * @param なし
	 * @return operatorname
	 */
	public String getOperatorName()
	  throws Exception{
		return this.operatorName;
	}


}
