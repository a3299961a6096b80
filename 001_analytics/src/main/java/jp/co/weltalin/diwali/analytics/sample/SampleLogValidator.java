/*
 * Checks each line of ./export/access.log with LogUtil.chekcAccessLogFormat, copies each rejected
 * line to ./export/error.log and prints how many lines passed and failed.
 */
package jp.co.weltalin.diwali.analytics.sample;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

import jp.co.weltalin.diwali.analytics.util.LogUtil;

/**
 * パースを実施するログのバリデーションするためのサンプルクラス。
 *
 */
public class SampleLogValidator {

	/**
	 *  パースを実施するログのバリデーションするための実装メソッド
	 *
	 */
	public static void main(String[] args) throws Exception {

		FileReader fileReader = null;
		BufferedReader bufferedReader = null;

		FileWriter fileWriter = null;
		BufferedWriter bufferedWriter = null;
		PrintWriter printWriter = null;

		File file = new File("./export/error.log");

		try {

			// The error file is created or truncated before the access log is opened, so if the
			// access log is missing an empty error.log remains and no counts are printed.
			fileWriter = new FileWriter(file);
			bufferedWriter = new BufferedWriter(fileWriter);
			printWriter = new PrintWriter(bufferedWriter);

			fileReader = new FileReader("./export/access.log");
			bufferedReader = new BufferedReader(fileReader);

			String line = null;

			int valid = 0;
			int invalid = 0;

			// readLine drops the line ending; println adds one back when a rejected line is
			// copied.
			while((line = bufferedReader.readLine()) != null) {

				if (!LogUtil.chekcAccessLogFormat(line)) {
					invalid++;
					// 不正なログがある場合はエラーログに出力
					printWriter.println(line);
				} else {
					valid++;
				}

			}

			System.out.println("The number of valid log is " + valid + ".");
			System.out.println("The number of invalid log is " + invalid + ".");

		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (fileReader != null) {
				fileReader.close();
			}
			if (printWriter != null) {
				printWriter.close();
			}
			if (bufferedWriter != null) {
				bufferedWriter.close();
			}
			if (fileWriter != null) {
				fileWriter.close();
			}
		}

	}




}
