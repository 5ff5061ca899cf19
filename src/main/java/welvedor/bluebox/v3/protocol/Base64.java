package welvedor.bluebox.v3.protocol;

/**
 * Base64 of the data field, handed to java.util.Base64.
 */
public class Base64
{
	public static byte[] decode(String data)
	{
		// The basic decoder rejects the line breaks that encodeToString(data, true) puts in,
		// throwing IllegalArgumentException.
		return java.util.Base64.getDecoder().decode(data);
	}

	/**
	 * With lineSep the output is broken into MIME lines.
	 */
	public static String encodeToString(byte[] data, boolean lineSep)
	{
		return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
	}
}
