/*
 * Answers GET /msn by asking DiwaliPfAccessMsn for the visitor's MSN information and printing each
 * field as one plain-text line.
 */
package jp.co.weltalin.diwali.pf.msn.sample;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.weltalin.diwali.pf.msn.DiwaliPfAccessMsn;
import jp.co.weltalin.diwali.pf.msn.DiwaliPfAccessMsnInf;

/**
 * DiwaliPfAccessMsn を呼ぶサンプルサーブレット。
 * MSN 情報を 1 行に 1 つ返し、I Cookie をレスポンスに設定する。
 */
@WebServlet("/msn")
public class SampleMsnServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			DiwaliPfAccessMsnInf inf = new DiwaliPfAccessMsn().getMsnInfObj(request.getRemoteAddr(), request, Calendar.getInstance(), response);
			// Set before getWriter so the writer uses UTF-8.
			response.setContentType("text/plain; charset=UTF-8");
			PrintWriter out = response.getWriter();
			// A null result is reported as a missing hash_key.
			if (null == inf) {
				out.println("hash_key is not set");
				return;
			}
			out.println("msnKey: " + inf.getMsnKey());
			out.println("msisdn: " + inf.getMsisdn());
			out.println("encryptedMsisdn: " + inf.getEncryptedMsisdn());
			out.println("circleName: " + inf.getCircleName());
			out.println("circleShortName: " + inf.getCircleShortName());
			out.println("operatorName: " + inf.getOperatorName());
			out.println("ipRange: " + inf.isIpRange());
			out.println("ratType: " + inf.getRatType());
			out.println("haveCookie: " + inf.getHaveCookie());
			out.println("validRequest: " + inf.isValidRequest());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
