package com.tibco.tibjms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.XAQueueSession;

// Also a QueueSession, as TibjmsxSessionImp._getTypeStr ("XAQueue") and _createProducer expect.
public class TibjmsXAQueueSession extends TibjmsXASession implements XAQueueSession, QueueSession
{
    TibjmsXAQueueSession(TibjmsConnection connection, long sessionID)
    {
        super(connection, sessionID);
    }

    public QueueSession getQueueSession() throws JMSException
    {
        if (_closed)
            throw new javax.jms.IllegalStateException("Session is closed");
        return this;
    }

    public QueueReceiver createReceiver(Queue queue) throws JMSException
    {
        return createReceiver(queue, null);
    }

    public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException
    {
        if (queue == null || !(queue instanceof TibjmsQueue))
            throw new InvalidDestinationException("Invalid queue");
        return (QueueReceiver)_createConsumer(queue, null, messageSelector, false, "Receiver");
    }

    public QueueSender createSender(Queue queue) throws JMSException
    {
        if (queue != null && !(queue instanceof TibjmsQueue))
            throw new InvalidDestinationException("Invalid queue");
        return (QueueSender)_createProducer((TibjmsQueue)queue);
    }
}
