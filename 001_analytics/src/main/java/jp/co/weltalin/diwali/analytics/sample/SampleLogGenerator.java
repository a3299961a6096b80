/*
 * Writes a dummy Diwali access log to ./export/access.log from fixed users, pages, referers and
 * one redirect URL. main reads up to four optional arguments and builds those lists through the
 * make helpers. It then loops, moving a timestamp forward by a random step and picking a random
 * user, page and referer. For each line it asks StdAnalysisLib for a publish_bc or publish_rd
 * payload and writes a fixed header, the quoted payload, and the quoted referer and user agent.
 * The loop ends after the requested line count, or once DateUtil's comparison of end time and
 * current time is positive.
 */
package jp.co.weltalin.diwali.analytics.sample;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import jp.co.weltalin.diwali.analytics.StdAnalysisLib;
import jp.co.weltalin.diwali.analytics.util.DateUtil;

/**
 * Diwali にインプットするログのダミーファイル生成するためのサンプルクラス。
 *
 */
public class SampleLogGenerator {

	private static final String REMOTE_IP = "192.168.1.1";

	private static final String HOST_NAME = "search.mobileportal.example";

	private static final String HTTP_STATUS = "200";

	private static final String RESPONSE_SIZE = "3045";

	/**
	 * Client IPs given to users in makeUsers; CLIENT_IP_OPERA_PROXY is used only as one user's
	 * forwarded-for value.
	 */
	private static final String CLIENT_IP_AIRTEL = "203.0.113.1";

	private static final String CLIENT_IP_NON_AIRTEL = "203.0.113.2";

	private static final String CLIENT_IP_OPERA_PROXY = "100.100.100.100";

	private static final String CIRCLE_ID_AP = "Andhra Pradesh";

	private static final String CIRCLE_ID_GUJARAT = "Gujarat";

	private static final String CIRCLE_ID_MP = "MP and Chattisgarh";

	private static final String UA_I_PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0_1 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A523 Safari/8536.25";

	private static final String UA_ANDROID = "Mozilla/5.0 (Linux; U; Android 2.3.6; en-gb; GT-S6802 Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	private static final String UA_NOKIA = "Nokia3110c/2.0 (04.91) Profile/MIDP-2.0 Configuration/CLDC-1.1";

	private static final String UA_PC_FIREFOX = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:9.0.1) Gecko/20100101 Firefox/9.0.1";

	private static final String UA_OPERA = "Opera/9.80 (Android; Opera Mini/7.28879/27.1662; U; en-us) Presto/2.8.119 Version/11.10 UCBrowser/8.4.1.204/145/444/";

	/**
	 * makePages uses both category IDs, so the same page IDs exist under two categories.
	 */
	private static final String CATEGORY_ID_4_M_1 = "4-M-1";

	private static final String CATEGORY_ID_4_M_2 = "4-M-2";

	/**
	 * Diwali にインプットするログのダミーファイル生成メソッド。
	 * @param args args[0]:JOBに用いるアクセスログを生成する行数。args[1]:JOBに用いるアクセスログを生成する開始日。args[2]:JOBに用いるアクセスログを生成する終了日。args[3]:JOBに用いるアクセスログを生成する最大間隔(秒)
	 * @throws Exception 未定義例外
	 */
	public static void main(String[] args) throws Exception {

		System.out.println("The processing is started.");


		// Built once and reused for every line, so each line's user, page and referer come from
		// these fixed sets.
		ArrayList<User> users = makeUsers();
		ArrayList<Page> pages = makePages();
		ArrayList<String> referers = makeReferers();
		ArrayList<String> redirectUrls = makeRedirectUrls();


		// Seeded with the current time, so each run writes a different file.
		Random random = new Random(new Date().getTime());

		////////////////////
		//引数から出力行数, 開始日, 停止日, 最大インターバルを設定します。
		////////////////////
		int maxLength = 1000000;
		// Each argument applies only if the array is long enough; a non-numeric first or fourth
		// argument makes Integer.parseInt throw before the file is opened.
		if (args.length >= 1) {
			maxLength = Integer.parseInt(args[0]);
		}
		String startDate = "20130101";
		if (args.length >= 2) {
			startDate = args[1];
		}
		String endDate = "20131231";
		if (args.length >= 3) {
			endDate = args[2];
		}
		// maxInterval + 1 is the bound given to Random.nextInt, so each step is 0 to maxInterval
		// inclusive: with 10 it is 0..10, with 0 every line keeps the same time, and a negative
		// value makes nextInt throw.
		int maxInterval = 10;
		if (args.length >= 4) {
			maxInterval = Integer.parseInt(args[3]);
		}

		System.out.println("Arguments are:");
		System.out.println("  maxLength is " + maxLength + ".");
		System.out.println("  startDate is " + startDate + ".");
		System.out.println("  endDate is " + endDate + ".");
		System.out.println("  maxInterval is " + maxInterval + ".");

		String startTime = "00:00:00";
		String endTime = "23:59:59";

		// Starts from the argument date as typed; after the first step it holds
		// DateUtil.formatDateTime output, which goes into the header and is the base for the next
		// step.
		String currentDateTime = startDate + " " + startTime;
		String endDateTime = endDate + " " + endTime;

		User user = null;
		Page page = null;
		String referer = null;
		String moduleName = null;

		FileWriter fileWriter = null;
		BufferedWriter bufferedWriter = null;
		PrintWriter printWriter = null;

		// Relative to the working directory; FileWriter truncates an existing file and throws if
		// the export directory is missing.
		File file = new File("./export/access.log");

		try {
			fileWriter = new FileWriter(file);
			bufferedWriter = new BufferedWriter(fileWriter);
			printWriter = new PrintWriter(bufferedWriter);

			// ログ生成ループ
			for (int i = 0; i < maxLength; i++) {

				////////////////////
				// 日付の算出
				////////////////////
				currentDateTime = DateUtil.formatDateTime(DateUtil.calcDateTime(currentDateTime, 0, 0, 0, 0, 0, random.nextInt(maxInterval + 1)), "/", ":", " ");

				// 終了時間を超えている場合は処理終了
				if (DateUtil.compareDateTime(endDateTime, currentDateTime) > 0) {
					// Returning inside try still runs finally, so the writers are closed and the
					// finish message printed.
					return;
				}

				////////////////////
				// ログに記載する情報を乱数を用いて取得
				////////////////////
				user = users.get(random.nextInt(users.size()));
				page = pages.get(random.nextInt(pages.size()));
				referer = referers.get(random.nextInt(referers.size()));

				////////////////////
				// ログ文字列を構築
				////////////////////
				// ヘッダ情報
				String logHeader = currentDateTime + " " + user.getClientIp() + " " + REMOTE_IP + " "
								 + HOST_NAME + " " + HTTP_STATUS + " " + RESPONSE_SIZE + " ";

				// コンテンツ情報
				String infoText;
				// BCログかRDログかは50%の確率でどちらかを取得
				if (random.nextInt() % 2 == 0) {
					// nextInt() may be negative, and an odd negative value gives -1 from %, so
					// only even values land here, which is still about half the lines. The bind
					// call receives the page's whole module list.
					infoText = "\"" + StdAnalysisLib.publish_bc(
							StdAnalysisLib.MODE_LOG_BIND,
							page.getCategoryId(),
							user.getUuId(),
							user.getSpecId(),
							user.getCircleId(),
							page.getPageId(),
							page.getModuleNames(),
							referer) + "\"";
				} else {
					// The read call takes one random module name, that name's ID from the page's
					// map, and always the last entry of redirectUrls.
					moduleName = page.getModuleNames().get(random.nextInt(page.getModuleNames().size()));
					infoText = "\"" + StdAnalysisLib.publish_rd(
							StdAnalysisLib.MODE_LOG_GET,
							page.getCategoryId(),
							user.getUuId(),
							user.getSpecId(),
							user.getCircleId(),
							page.getPageId(),
							moduleName,
							page.getModuleIds().get(moduleName),
							redirectUrls.get(redirectUrls.size() - 1)) + "\"";
				}

				// 後半情報
				String logFooter = " \"" + referer + "\" \"" + user.getUa() + "\"";
				// In makeUsers only the user with the proxy value has a non-empty field here, so
				// about one line in eight carries it.
				if (!"".equals(user.getxForwardedFor())) {
					logFooter += " " + user.getxForwardedFor();
				}

				// 行出力
				printWriter.println(logHeader + infoText + logFooter);

			}

		} finally {
			// Closed first so its buffered text reaches the file before the lower writers are
			// closed.
			if (printWriter != null) {
				printWriter.close();
			}
			if (bufferedWriter != null) {
				bufferedWriter.close();
			}
			if (fileWriter != null) {
				fileWriter.close();
			}

			System.out.println("The processing is finished.");
		}

	}


	/**
	 * 使用するユーザーを設定します。
	 * ログ出力時はこのユーザーからランダムにユーザーを選択しています。
	 * @return ユーザーのリスト
	 */
	private static ArrayList<User> makeUsers() {

		ArrayList<User> ret = new ArrayList<User>();
		ret.add(new User(CLIENT_IP_AIRTEL ,UA_NOKIA, "", "uuid_a", "2", CIRCLE_ID_AP));
		ret.add(new User(CLIENT_IP_AIRTEL ,UA_I_PHONE, "", "uuid_b", "5", CIRCLE_ID_AP));
		ret.add(new User(CLIENT_IP_AIRTEL ,UA_ANDROID, "", "uuid_c", "1", CIRCLE_ID_AP));
		ret.add(new User(CLIENT_IP_AIRTEL ,UA_OPERA, CLIENT_IP_OPERA_PROXY, "uuid_d", "1", CIRCLE_ID_AP));
		ret.add(new User(CLIENT_IP_NON_AIRTEL,UA_PC_FIREFOX, "", "uuid_e", "1", CIRCLE_ID_AP));
		ret.add(new User(CLIENT_IP_AIRTEL ,UA_I_PHONE, "", "uuid_f", "5", CIRCLE_ID_GUJARAT));
		ret.add(new User(CLIENT_IP_AIRTEL ,UA_ANDROID, "", "uuid_g", "1", CIRCLE_ID_AP));
		ret.add(new User(CLIENT_IP_AIRTEL ,UA_NOKIA, "", "uuid_h", "2", CIRCLE_ID_MP));
		return ret;
	}

	/**
	 * 使用するページを設定します。
	 * ログ出力時はこのページからランダムにページを選択しています。
	 * @return ページ情報のリスト
	 */
	private static ArrayList<Page> makePages() {

		// Nine pages: three under 4-M-1 and six under 4-M-2. Each makeModuleNames call returns a
		// new list, so no two pages share one, and the list passed to makeModuleIds is a further
		// separate copy.
		ArrayList<Page> ret = new ArrayList<Page>();
		ret.add(new Page(CATEGORY_ID_4_M_1, "PGA", makeModuleNames(), makeModuleIds(makeModuleNames())));
		ret.add(new Page(CATEGORY_ID_4_M_1, "PGB", makeModuleNames(), makeModuleIds(makeModuleNames())));
		ret.add(new Page(CATEGORY_ID_4_M_1, "PGC", makeModuleNames(), makeModuleIds(makeModuleNames())));

		ret.add(new Page(CATEGORY_ID_4_M_2, "PGA", makeModuleNames(), makeModuleIds(makeModuleNames())));
		ret.add(new Page(CATEGORY_ID_4_M_2, "PGB", makeModuleNames(), makeModuleIds(makeModuleNames())));
		ret.add(new Page(CATEGORY_ID_4_M_2, "PGC", makeModuleNames(), makeModuleIds(makeModuleNames())));
		ret.add(new Page(CATEGORY_ID_4_M_2, "PGD", makeModuleNames(), makeModuleIds(makeModuleNames())));
		ret.add(new Page(CATEGORY_ID_4_M_2, "PGE", makeModuleNames(), makeModuleIds(makeModuleNames())));
		ret.add(new Page(CATEGORY_ID_4_M_2, "PGF", makeModuleNames(), makeModuleIds(makeModuleNames())));

		return ret;
	}

	/**
	 * 使用するリファラーを設定します。
	 * ログ出力時はこのリファラーからランダムに選択しています。
	 * @return リファラーのリスト
	 */
	private static ArrayList<String> makeReferers() {

		ArrayList<String> ret = new ArrayList<String>();
		ret.add("-");
		ret.add("http://search.mobileportal.example/unisearch?p=music&pg");
		ret.add("http://www.weltalin.co.jp/");
		ret.add("http://www.google.com/");
		return ret;
	}

	/**
	 * 使用するリダイレクトURLを設定します。
	 * ログ出力時はこのリストの最後のリダイレクトURLを使用しています。
	 * @return リダイレクトURLのリスト
	 */
	private static ArrayList<String> makeRedirectUrls() {

		// main always reads the last element, so adding URLs changes which one is used instead of
		// adding variety.
		ArrayList<String> ret = new ArrayList<String>();
		ret.add("http://search.mobileportal.example/onebasket?p=music&fr=portal&cat=01&c=1");
		return ret;
	}

	/**
	 * 使用するモジュール名を設定します。
	 * ログ出力時に作成したモジュール名に対し、{@link #makeModuleIds(ArrayList<String> moduleNames)}で作成したモジュールIDが付与されます。
	 * @return 使用するモジュール名のリスト
	 */
	private static ArrayList<String> makeModuleNames() {

		ArrayList<String> ret = new ArrayList<String>();
		ret.add("MNA");
		ret.add("MNB");
		ret.add("MNC");
		ret.add("MND");
		ret.add("MNE");
		return ret;
	}

	/**
	 * 使用するモジュールIDを設定します。
	 * 本メソッドはモジュール名を受け取り、モジュール名と一意に紐づくモジュールIDの連想配列を生成します。
	 * @return 使用するモジュールIDの連想配列
	 */
	private static HashMap<String, String> makeModuleIds(ArrayList<String> moduleNames) {

		HashMap<String, String> ret = new HashMap<String, String>();

		// モジュールIDの候補リスト
		ArrayList<String> moduleIds = new ArrayList<String>();
		moduleIds.add("MIA");
		moduleIds.add("MIB");
		moduleIds.add("MIC");
		moduleIds.add("MID");

		// モジュールID候補に対して、モジュール名を追加することによってモジュールIDを作成
		for (String moduleName: moduleNames) {
			// Every candidate is put under the same name key, so each put replaces the one before
			// and only the last candidate stays: MNA maps to MNAMID, and likewise for all five
			// names.
			for (String moduleId : moduleIds) {
				ret.put(moduleName, moduleName + moduleId);
			}
		}

		return ret;
	}
}
