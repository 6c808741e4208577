package com.tibco.tibjms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Public helpers of the client.
 */
public class Tibjms
{
    /**
     * Rebuilds a message from the bytes of its frame.
     */
    public static Message createFromBytes(byte[] bytes) throws JMSException
    {
        return TibjmsMessage.createFromBytes(bytes);
    }

    /**
     * The URL of the server the connection is connected to, or null when it is closed.
     */
    public static String getConnectionActiveURL(Connection connection)
    {
        // The cast accepts only connections made by this client; any other Connection fails with
        // ClassCastException.
        return ((TibjmsConnection) connection).getActiveURL();
    }
}
