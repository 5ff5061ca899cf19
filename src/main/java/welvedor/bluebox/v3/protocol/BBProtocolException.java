/*
 * Checked exception that reports a protocol failure, with or without a message text.
 */
package welvedor.bluebox.v3.protocol;

public class BBProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BBProtocolException()
	{
		super();
	}
	
	public BBProtocolException(String msg)
	{
		super(msg);
	}
}
