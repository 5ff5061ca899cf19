/*
 * Converts messages to and from text; decoding can throw a protocol exception.
 */
package welvedor.bluebox.v3.protocol;

import welvedor.bluebox.v3.data.IBBMessage;

public interface IMessageCodec
{
	String encode(IBBMessage msg);
	IBBMessage decode(String data) throws BBProtocolException;
}
