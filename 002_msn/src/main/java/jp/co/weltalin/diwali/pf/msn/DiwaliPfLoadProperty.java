package jp.co.weltalin.diwali.pf.msn;

import java.util.ArrayList;
import java.util.List;

/**
 * Diwali(MSN Service)Platform アプリケーションプロパティクラス
 * S3 の設定ファイル msn.properties から値を読む。
 */
public class DiwaliPfLoadProperty {
	/** S3 上の設定ファイル名 (msn.properties) */
	static final String MODULE_NAME = "msn";

	/** 乱数のハッシュキー(MSN Key生成用)。未設定なら null */
	private String hashKey = null;
	/** IPレンジのホワイトリスト(CIDR) */
	private List<String> whitelist = new ArrayList<String>();

	/**
	 * コンストラクタ
	 */
	public DiwaliPfLoadProperty() throws Exception {
		String value = ApplicationProperties.readProperty(MODULE_NAME, "hash_key");
		if (!value.isEmpty()) {
			this.hashKey = value;
		}
		for (String range : ApplicationProperties.readProperty(MODULE_NAME, "whitelist").split(",")) {
			if (!range.trim().isEmpty()) {
				this.whitelist.add(range.trim());
			}
		}
	}

	/**
	 * 乱数のハッシュキーのgetメソッド
	 * @return hash_key,null
	 */
	public String getHashKey() {
		return this.hashKey;
	}

	/**
	 * ホワイトリストのgetメソッド
	 * @return CIDR のリスト
	 */
	public List<String> getWhitelist() {
		return this.whitelist;
	}
}
