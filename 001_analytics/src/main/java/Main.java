import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.weltalin.diwali.analytics.StdAnalysisLib;
import jp.co.weltalin.diwali.analytics.StdAnalysisLibException;

public class Main {

	public static void main(String[] args) {

		ArrayList<String> mods = new ArrayList<String>();
		Map<String, String> map = new LinkedHashMap<String, String>();
		mods.add("SRT");
		mods.add("GLT1");
		map.put("CPN","hangama");

    String bc1 = "";
    try {
			bc1 = StdAnalysisLib.publish_bc( StdAnalysisLib.MODE_DEVELOP, "4-P-1", "V_ncVwHmVDxiXG77lADkpCRqGXw1", StdAnalysisLib.SPECID_SMART, "", "TOP", mods, "-", map );
		} catch (StdAnalysisLibException e) {
			System.out.println( e.getExceptionMsg() );
		}
		System.out.println(bc1);
    String bc2 = "";
    try {
			bc2 = StdAnalysisLib.publish_bc( StdAnalysisLib.MODE_LOG_BIND, "4-S-1", "UUID", StdAnalysisLib.SPECID_LOW_A, "Andhra Pradesh", "PAGEID", mods, "http://referer", map);
		} catch (StdAnalysisLibException e) {
			System.out.println( e.getExceptionMsg() );
		}
		System.out.println(bc2);



		String rd1 = "";
		map.put("SKW","searchquery");
		map.put("SKWC","sample1");
		map.put("RUI","sample2");
		map.put("RPO","sample3");

		try {
			rd1 = StdAnalysisLib.publish_rd( StdAnalysisLib.MODE_DEVELOP, "4-P-1", "V_ncVwHmVDxiXG77lADkpCRqGXw1", StdAnalysisLib.SPECID_SMART, "", "PAGEID", "MODNAME", "TOP", "http://www.portal.example", map );
		} catch (StdAnalysisLibException e) {
			System.out.println( e.getExceptionMsg() );
		}
		System.out.println(rd1);
		String rd2 = "";
		try {
			rd2 = StdAnalysisLib.publish_rd( StdAnalysisLib.MODE_LOG_GET, "4-S-1", "UUID", StdAnalysisLib.SPECID_LOW_A, "Gujarat", "PAGEID", "MODNAME", "MODID", "http://www.portal.example", map);
		} catch (StdAnalysisLibException e) {
			System.out.println( e.getExceptionMsg() );
		}
		System.out.println(rd2);


		String fm1 = "";
		Map<String, String> condition = new LinkedHashMap<String, String>();
		Map<String, String> query = new LinkedHashMap<String, String>();

		condition.put("chk_q", "");
		condition.put("chk_ie", "");
		condition.put("max_q", "128");
		condition.put("max_ie", "32");

		query.put("q", "/A+");
		query.put("ie", "utf-8*");

		try {
			fm1 = StdAnalysisLib.publish_fm( StdAnalysisLib.MODE_DEVELOP, "4-P-1", "V_ncVwHmVDxiXG77lADkpCRqGXw1", StdAnalysisLib.SPECID_SMART, "", "PAGEID", "MODNAME", "TOP", "http://www.portal.example?", map, condition, query );
		} catch (StdAnalysisLibException e) {
			System.out.println( e.getExceptionMsg() );
		}
		System.out.println( fm1 );
		String fm2 = "";
		try {
			fm2 = StdAnalysisLib.publish_fm( StdAnalysisLib.MODE_LOG_GET, "4-S-1", "UUID", StdAnalysisLib.SPECID_LOW_A, "Gujarat", "PAGEID", "MODNAME", "MODID", "http://www.portal.example?", map, condition, query);
		} catch (StdAnalysisLibException e) {
			System.out.println( e.getExceptionMsg() );
		}
		System.out.println( fm2 );




		// Create BIND URL By MultiBind
		String multiBind = ""; 
		try {
			ArrayList<ArrayList<String>> arrays = new ArrayList<ArrayList<String>>();
			ArrayList<String> arr1 = new ArrayList<String>();
			arr1.add(""); //日付	yy/mm/dd
			arr1.add("R3UkDA1uSmOVWqXIJ0"); //ユーザID	英数
			arr1.add("2"); //スペックID	数字	1：スマートフォン 2：ミドルフォン 3：ロー(A) 4：ロー(B)
			arr1.add("Karnataka"); //サーキルID	カタカナ	（0011）
			arr1.add("3-T"); //カテゴリID	4-Pがスマホ、3-Tがドコモ	
			arr1.add("2"); //種別ID	数字	1：スマホ 2：PC 3：携帯 4：アプリ
			arr1.add("404ER"); //ページID	英数	404ER
			arr1.add(""); //モジュールID	入力したそのまま	HDR
			arr1.add(""); //モジュールの説明文	入力したそのまま	searchガイド
			arr1.add("http://in.carrier.example/wps/portal/MyFavorites?isIPC=true&lnkName=myfav"); //リファラ	入力したそのまま	
			arrays.add(arr1);
			ArrayList<String> arr2 = new ArrayList<String>();
			arr2.add(""); //日付	yy/mm/dd
			arr2.add("R3UkDA1uSmOVWqXIJ0"); //ユーザID	英数
			arr2.add("2"); //スペックID	数字	1：スマートフォン 2：ミドルフォン 3：ロー(A) 4：ロー(B)
			arr2.add("Karnataka"); //サーキルID	カタカナ	（0011）
			arr2.add("3-T"); //カテゴリID	4-Pがスマホ、3-Tがドコモ	
			arr2.add("2"); //種別ID	数字	1：スマホ 2：PC 3：携帯 4：アプリ
			arr2.add("404ER"); //ページID	英数	404ER
			arr2.add("HDR"); //モジュールID	入力したそのまま	HDR
			arr2.add(""); //モジュールの説明文	入力したそのまま	searchガイド
			arr2.add(""); //リファラ	入力したそのまま	
			arr2.add(""); //カスタムキー1	大文字	CPN
			arrays.add(arr2);
			ArrayList<String> arr3 = new ArrayList<String>();
			arr3.add(""); //日付	yy/mm/dd
			arr3.add("R3UkDA1uSmOVWqXIJ0"); //ユーザID	英数
			arr3.add("2"); //スペックID	数字	1：スマートフォン 2：ミドルフォン 3：ロー(A) 4：ロー(B)
			arr3.add("Karnataka"); //サーキルID	カタカナ	（0011）
			arr3.add("3-T"); //カテゴリID	4-Pがスマホ、3-Tがドコモ	
			arr3.add("2"); //種別ID	数字	1：スマホ 2：PC 3：携帯 4：アプリ
			arr3.add(""); //ページID	英数	404ER
			arr3.add(""); //モジュールID	入力したそのまま	HDR
			arr3.add(""); //モジュールの説明文	入力したそのまま	searchガイド
			arr3.add(""); //リファラ	入力したそのまま	
			arr3.add(""); //カスタムキー1	大文字	CPN
			arr3.add(""); //カスタムキー1の値	漢字など日本語

			arrays.add(arr3);

			multiBind = StdAnalysisLib.multiBind(arrays);
		} catch (StdAnalysisLibException e) {
			System.out.println( e.getExceptionMsg() );
		}
		System.out.println(multiBind);




		// Telecome
		String tnm1 = "";

		try {
			ArrayList<String> arr_tel = new ArrayList<String>();
			arr_tel.add("-"); //日付	yy/mm/dd
			arr_tel.add("uuid"); //ユーザID	英数
			arr_tel.add("specid"); //スペックID	数字	1：スマートフォン 2：ミドルフォン 3：ロー(A) 4：ロー(B)
			arr_tel.add("circleID"); //サーキルID	カタカナ	（0011）
			arr_tel.add("categoryID"); //カテゴリID	4-Pがスマホ、3-Tがドコモ	
			arr_tel.add("typeID"); //種別ID	数字	1：スマホ 2：PC 3：携帯 4：アプリ
			arr_tel.add("CPN");
			arr_tel.add("RUI");
			arr_tel.add("RPO");
			arr_tel.add("TCA");
			arr_tel.add("MED");
			arr_tel.add("NUM");
			arr_tel.add("RAN");
			arr_tel.add("MID");
			arr_tel.add("MCA");
			tnm1 = StdAnalysisLib.encode_url(StdAnalysisLib.MODE_DEVELOP, StdAnalysisLib.COMMAND_RD, arr_tel);
		} catch (StdAnalysisLibException e) {
			System.out.println( e.getExceptionMsg() );
		}
		System.out.println(tnm1);
		String tnm2 = "";

		try {
			ArrayList<String> arr_tel2 = new ArrayList<String>();
			arr_tel2.add("-"); //日付	yy/mm/dd
			arr_tel2.add("uuid"); //ユーザID	英数
			arr_tel2.add("specid"); //スペックID	数字	1：スマートフォン 2：ミドルフォン 3：ロー(A) 4：ロー(B)
			arr_tel2.add("circleID"); //サーキルID	カタカナ	（0011）
			arr_tel2.add("categoryID"); //カテゴリID	4-Pがスマホ、3-Tがドコモ	
			arr_tel2.add("typeID"); //種別ID	数字	1：スマホ 2：PC 3：携帯 4：アプリ
			arr_tel2.add("TCA");
			arr_tel2.add("MED");
			arr_tel2.add("NUM");
			arr_tel2.add("RAN");
			arr_tel2.add("MID");
			arr_tel2.add("MCA");
			arr_tel2.add("CPN");
			arr_tel2.add("RUI");
			arr_tel2.add("RPO");
			tnm2 = StdAnalysisLib.encode_url(StdAnalysisLib.MODE_DEVELOP, StdAnalysisLib.COMMAND_RD, arr_tel2);
		} catch (StdAnalysisLibException e) {
			System.out.println( e.getExceptionMsg() );
		}
		System.out.println(tnm2);
	}

}
