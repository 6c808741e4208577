package com.tibco.tibjms;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

public class TibjmsQueueBrowser implements QueueBrowser
{
    TibjmsQueue _queue = null;

    boolean _forUndelivered = false;

    TibjmsQueueBrowser(TibjmsxSessionImp session, TibjmsQueue queue, String messageSelector,
                       long consumerID)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public Queue getQueue() throws JMSException
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public String getMessageSelector() throws JMSException
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public Enumeration getEnumeration() throws JMSException
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public void close() throws JMSException
    {
        throw new UnsupportedOperationException("skeleton");
    }
}
