/*
 * Maps Indian MSISDN prefixes to operator, circle and short-circle names loaded from property
 * sets. All tables are built once in static initialisers. The three name property sets become
 * lists of their values, and two prefix tables map four- or five-digit prefixes to name triples.
 * Instances hold no state: getCircleInfObj tries the five-digit prefix first and falls back to
 * four digits, while the check methods test a name against the loaded lists.
 */
package jp.co.weltalin.diwali.pf.msn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Diwaliサークルカタログ取得クラス
 * 
 */
public class DiwaliPfCircleCatalog {
  
	private static Logger logger = Logger.getLogger(DiwaliPfAccessMsn.class);
	
	private static final String D_COUNTRY_NUM			 = "91";
	
	private static final String CIRCLE_NAME 					 = "circle_name";
	private static final String OPERATOR_NAME          = "operator_name";
	private static final String CIRCLE_SHORT_NAME      = "circle_short_name";
	private static final String G_CIRCLE_LIST5COL_NAME = "g_circle_list5col";
	private static final String G_CIRCLE_LIST4COL_NAME = "g_circle_list4col";
	
	/**
	 * Static fields initialise in declaration order, so these property sets must load before the
	 * lists and maps below that read them.
	 */
	private static final Properties circleNameProperties = ApplicationProperties.readAllProperty(CIRCLE_NAME);
	private static final Properties circleShortNameProperties = ApplicationProperties.readAllProperty(CIRCLE_SHORT_NAME);
	private static final Properties operatorNameProperties = ApplicationProperties.readAllProperty(OPERATOR_NAME);
	private static final Properties gCircleList4ColProperties = ApplicationProperties.readAllProperty(G_CIRCLE_LIST4COL_NAME);
	private static final Properties gCircleList5ColProperties = ApplicationProperties.readAllProperty(G_CIRCLE_LIST5COL_NAME);
	
	private static final List<String> G_CIRCLE_NAME_LIST = toArrayList(circleNameProperties.keySet(),circleNameProperties);
	private static final List<String> G_CIRCLE_SHORT_NAME_LIST = toArrayList(circleShortNameProperties.keySet(),circleShortNameProperties);
	private static final List<String> G_OPERATOR_NAME_LIST = toArrayList(operatorNameProperties.keySet(),operatorNameProperties);
	
	private static final HashMap<String, DiwaliPfCircleInf> G_CIRCLE_LIST4COL = getCircleListMap(gCircleList4ColProperties.entrySet());
	private static final HashMap<String, DiwaliPfCircleInf> G_CIRCLE_LIST5COL = getCircleListMap(gCircleList5ColProperties.entrySet());

	
	private static HashMap<String, DiwaliPfCircleInf> getCircleListMap(Set<Map.Entry<Object, Object>> entrySet){
		HashMap<String, DiwaliPfCircleInf> entryMap = new HashMap<>();
		
		for(Iterator<Map.Entry<Object, Object>> itr = entrySet.iterator();itr.hasNext();){
			Map.Entry<Object, Object> entry = itr.next();
			String key = String.valueOf(entry.getKey()).trim();
			// A value such as {a,b,c} loses its braces and is split on commas. The three parts are
			// keys into the operator, circle and short-name properties respectively.
			String [] values = String.valueOf(entry.getValue()).replaceAll("[\\{\\}]","").split(",");
			
			try{
				boolean msisdnFlag = true;
				// An entry is stored only when all three parts resolve to known names. A wrong or
				// missing part is logged and that prefix is left out of the map, so lookups for it
				// return null.
				if(values.length==3){
					if(!G_OPERATOR_NAME_LIST.contains(operatorNameProperties.getProperty(values[0].trim())))
					{msisdnFlag = false;}
					if(!G_CIRCLE_NAME_LIST.contains(circleNameProperties.getProperty(values[1].trim())))
					{msisdnFlag = false;}
					if(!G_CIRCLE_SHORT_NAME_LIST.contains(circleShortNameProperties.getProperty(values[2].trim())))
					{msisdnFlag = false;}
					if(msisdnFlag){
						entryMap.put(key,new DiwaliPfCircleInf(operatorNameProperties.getProperty(values[0].trim()),
								circleNameProperties.getProperty(values[1].trim()),
								circleShortNameProperties.getProperty(values[2].trim())));
					}else{
						logger.error("some wrong mapping entries found for key : "+key);
					}
				}
				else{
					logger.error("some mapping entries are missing for key : "+key);
				}
			}catch(Exception e){
				logger.error("Exception occured while converting to map");
			}
		}
		
		return entryMap;
	}
	
	
	private static List<String> toArrayList(Set<Object> keySet, Properties properties){
		List<String> list = new ArrayList<String>();
		
		if(keySet==null || keySet.size()==0){
			return list;
		}
		
		for(Iterator<Object> itr=keySet.iterator();itr.hasNext();){
			// The list holds property values, not keys, so the check methods compare against the
			// names themselves.
			list.add(properties.getProperty(String.valueOf(itr.next()).trim()));
		}
			
		return list;
	}
	
	/**
	 *コンストラクタ
	 */
	public DiwaliPfCircleCatalog()
	{}


	/**
	 * 配列のインデックスを取得する
	 * @param MSISDN(String)
	 * @return サークル情報(正常時),null(MSISDNなし or エラーor 不正な MSISDN)(DiwaliPfCircleInf)
	 */
	public DiwaliPfCircleInf getCircleInfObj(String msisdn)
	{
		DiwaliPfCircleInf obj;

		if(null == msisdn)
		{
			return null;
		}
		// 先頭に+が含まれている場合の考慮が必要
		if((msisdn.length() < 11) || (msisdn.length() > 15))
		{
			return null;
		}

		// Lengths outside 11 to 15 were already rejected. A number that does not start with 91,
		// including one with a leading +, yields null.
		if(msisdn.substring(0, 2).equals(D_COUNTRY_NUM) == false)
		{
			// 国内じゃねーべ
			return null;
		}

		// Characters 2 to 6 form the five-digit prefix and 2 to 5 the four-digit fallback. For a
		// number starting 9198765, the keys tried are 98765, then 9876.
		obj = G_CIRCLE_LIST5COL.get(msisdn.substring(2, 7));
		if(null == obj)
		{
			return  G_CIRCLE_LIST4COL.get(msisdn.substring(2, 6));
		}
		return obj;
	}

	/**
	 * circlename
	 * @param サークル名(String)
	 * @return 登録済み:{@code true} 未登録:{@code false} 
	 */
	public boolean checkCircleName(String name)
	{
		// A null name never matches, since equals is called on the stored value.
		for(String isName : G_CIRCLE_NAME_LIST){
			if(isName.equals(name)){
				return true;
			}
		}
		return false;
	}

	/**
	 * circleshortname
	 * @param サークル略名(String)
	 * @return 登録済み:{@code true} 未登録:{@code false} 
	 */
	public boolean checkCircleShortName(String name)
	{
		for(String isName : G_CIRCLE_SHORT_NAME_LIST){
			if(isName.equals(name)){
				return true;
			}
		}
		return false;
	}

	/**
	 * operatorname
	 * @param オペレータ略名(String)
	 * @return 登録済み:{@code true} 未登録:{@code false} 
	 */
	public boolean checkOperatorName(String name)
	{
		for(String isName : G_OPERATOR_NAME_LIST){
			if(isName.equals(name)){
				return true;
			}
		}
		return false;
	}
}
