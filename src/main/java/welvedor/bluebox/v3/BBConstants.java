/*
 * Shared protocol keys and values: the request parameter carrying data, field names and separator,
 * command names, error codes, the request attribute holding a decoded message, the expected
 * session id length and a global debug flag.
 */
package welvedor.bluebox.v3;

public class BBConstants
{
	public static final String SFS_HTTP 		= "sfsHttp";
	public static final String FIELD_SEP 		= "|";
	public static final String FIELD_CMD 		= "cmd";
	public static final String FIELD_SESSION_ID = "ssid";
	public static final String FIELD_DATA 		= "data";
	
	public static final String CMD_POLL			= "poll";
	public static final String CMD_CONNECT		= "connect";
	public static final String CMD_DISCONNECT	= "disconnect";
	public static final String ERR_INVALID_SESSION = "err01";
	public static final String ERR_TIME_OUT = "err02";
	public static final String NULL = "null";

	public static final String REQUEST_MESSAGE = "RequestMessage";
	
	public static final int SESSION_ID_LEN = 32;
	
	public static volatile boolean DEBUG_MODE = false;
}
