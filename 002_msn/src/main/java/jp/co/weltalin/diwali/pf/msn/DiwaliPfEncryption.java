package jp.co.weltalin.diwali.pf.msn;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Diwali(MSN Service)Platform 暗号化クラス
 * msn.properties の encryption_key (16, 24, 32 バイト) で MSISDN を AES 暗号化する。
 * 同じ MSISDN は常に同じ暗号文になる。
 */
public class DiwaliPfEncryption {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/** 暗号鍵 */
	private SecretKeySpec key;

	/**
	 * コンストラクタ
	 */
	public DiwaliPfEncryption() throws Exception {
		String value = ApplicationProperties.readProperty(DiwaliPfLoadProperty.MODULE_NAME, "encryption_key");
		this.key = new SecretKeySpec(value.getBytes("UTF-8"), "AES");
	}

	/**
	 * MSISDN暗号化処理
	 * @param MSISDN(String)
	 * @return 暗号化済みMSISDN(Base64)(String)
	 */
	public String encryptMsisdn(String msisdn) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, this.key);
		return Base64.encodeBase64String(cipher.doFinal(msisdn.getBytes("UTF-8")));
	}
}
