/*
 * Holds one page's category ID, page ID, module names and a map from module name to module ID,
 * which the log generator reads for each line.
 */
package jp.co.weltalin.diwali.analytics.sample;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ページIDやモジュールと言ったページ情報を保持するクラス。
 *
 */
public class Page {

	private String categoryId;

	private String pageId;

	private ArrayList<String> moduleNames;

	private HashMap<String, String> moduleIds;

	/**
	 * The list and map are kept as passed and returned as is, so a caller's changes show in this
	 * Page.
	 */
	public Page(String categoryId,String pageId, ArrayList<String> moduleNames, HashMap<String, String> moduleIds) {
		this.categoryId = categoryId;
		this.pageId = pageId;
		this.moduleNames = moduleNames;
		this.moduleIds = moduleIds;
	}

	public String getCategoryId(){
		return categoryId;
	}

	public String getPageId() {
		return pageId;
	}

	public ArrayList<String> getModuleNames() {
		return moduleNames;
	}

	public HashMap<String, String> getModuleIds() {
		return moduleIds;
	}

}
