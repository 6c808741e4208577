package com.tibco.tibjms;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

public class TibjmsConnectionConsumer implements ConnectionConsumer
{
    TibjmsConnectionConsumer(TibjmsConnection connection, Destination dest, String name,
                             boolean durable, boolean shared, String messageSelector,
                             ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        throw new UnsupportedOperationException("skeleton");
    }

    void _onFTSwitch(TibjmsxStream stream)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public ServerSessionPool getServerSessionPool() throws JMSException
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public void close() throws JMSException
    {
        throw new UnsupportedOperationException("skeleton");
    }
}
