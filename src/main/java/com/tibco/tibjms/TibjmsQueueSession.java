/*
 * Queue session that checks a queue argument is a TibjmsQueue before it delegates receiver and
 * sender creation to the shared session implementation.
 */
package com.tibco.tibjms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

public class TibjmsQueueSession extends TibjmsxSessionImp implements QueueSession
{
    TibjmsQueueSession(TibjmsConnection connection, long sessionID, int ackMode,
                       boolean explicit, boolean transacted, boolean xa)
    {
        super(connection, sessionID, ackMode, explicit, transacted, xa);
    }

    public QueueReceiver createReceiver(Queue queue) throws JMSException
    {
        return createReceiver(queue, null);
    }

    public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException
    {
        // A null queue, or one from another JMS provider, is rejected here before any consumer is
        // created.
        if (queue == null || !(queue instanceof TibjmsQueue))
            throw new InvalidDestinationException("Invalid queue");
        // The one-argument overload reaches this point with a null selector; the result is cast to
        // QueueReceiver.
        return (QueueReceiver)_createConsumer(queue, null, messageSelector, false, "Receiver");
    }

    public QueueSender createSender(Queue queue) throws JMSException
    {
        // a null queue gives a sender without a default destination
        if (queue != null && !(queue instanceof TibjmsQueue))
            throw new InvalidDestinationException("Invalid queue");
        // The cast is safe here because the queue was already checked to be null or a TibjmsQueue.
        return (QueueSender)_createProducer((TibjmsQueue)queue);
    }
}
