/*
 * Parses a whitelist of IPv4 CIDR ranges once into network/mask pairs. It then tests single
 * addresses, or every comma-separated address of each x-forwarded-for header, against them.
 * Malformed addresses count as outside.
 */
package jp.co.weltalin.diwali.pf.msn;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Diwali(MSN Service)Platform アドレスレンジチェッククラス
 * ホワイトリストの CIDR (例: 203.0.113.0/24) に IPv4 アドレスが含まれるかを調べる。
 */
public class DiwaliPfIpRange {
	/** {ネットワークアドレス, マスク} のリスト */
	private List<long[]> ranges = new ArrayList<long[]>();

	/**
	 * コンストラクタ
	 * @param ホワイトリスト(CIDR のリスト)
	 */
	public DiwaliPfIpRange(List<String> whitelist) {
		for (String cidr : whitelist) {
			String[] parts = cidr.trim().split("/");
			long address = toLong(parts[0]);
			// No prefix means a single host, /32.
			int bits = (parts.length > 1) ? Integer.parseInt(parts[1]) : 32;
			if (address < 0 || bits < 0 || bits > 32 || parts.length > 2) {
				throw new IllegalArgumentException("invalid whitelist range: " + cidr);
			}
			// The shift is done on a long, so /0 gives mask 0, which matches every address; /24
			// gives 0xFFFFFF00.
			long mask = (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
			this.ranges.add(new long[] {address & mask, mask});
		}
	}

	/**
	 * アドレスがホワイトリストのレンジ内かチェックする
	 * @param IPアドレス(String)
	 * @return レンジ内: true, レンジ外・不正なアドレス: false
	 */
	public Boolean isIpRange(String addr) {
		long address = toLong(addr);
		if (address < 0) {
			return false;
		}
		for (long[] range : this.ranges) {
			if ((address & range[1]) == range[0]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * x-forwarded-for ヘッダのいずれかのアドレスがレンジ内かチェックする
	 * @param HTTPヘッダ(HttpServletRequest)
	 * @return レンジ内: true, レンジ外: false
	 */
	public Boolean isIpRangeFromXForwardedFor(HttpServletRequest request) {
		Enumeration<String> headerVals = request.getHeaders("x-forwarded-for");
		while (headerVals != null && headerVals.hasMoreElements()) {
			for (String addr : headerVals.nextElement().split(",")) {
				if (isIpRange(addr.trim())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * IPv4 アドレスを数値にする
	 * @return 数値, 不正なアドレスは -1
	 */
	private static long toLong(String addr) {
		// The pattern admits leading zeros and values up to 999; the loop below rejects octets
		// over 255.
		if (null == addr || !addr.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return -1;
		}
		long res = 0;
		for (String octet : addr.split("\\.")) {
			int value = Integer.parseInt(octet);
			if (value > 255) {
				return -1;
			}
			res = (res << 8) | value;
		}
		return res;
	}
}
