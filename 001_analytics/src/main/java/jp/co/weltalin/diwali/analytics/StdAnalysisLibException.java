/*
 * Checked exception that pairs a message with the name of the method that created it; the three
 * constants are the messages StdAnalysisLib uses for its argument checks.
 */
package jp.co.weltalin.diwali.analytics;

public class StdAnalysisLibException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final String REDIRECTURL_NONE = "RedirectURL arg is empty string.";
	public static final String MODULE_ID_SET_IS_NULL = "ModuleIDs arg is null.";
	public static final String MODE_IS_UNKNOWN = "Mode arg is unknown number.";

	private String _errorMsg = "";		// Exception Message
	private String _functionName = "";	// call function

	public StdAnalysisLibException(String msg) {
		_errorMsg = msg;
		// Index 0 is getStackTrace and index 1 this constructor, so index 2 names the method that
		// constructed the exception.
		_functionName = "function:" + Thread.currentThread().getStackTrace()[2].getMethodName();
	}
	public String getExceptionMsg(){
		return _functionName + "\nError Message:" + _errorMsg;
	}
}
