/*
 * Queue sender built on the general producer; both send overloads route to _publish with the queue
 * given.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class TibjmsQueueSender extends TibjmsMessageProducer implements QueueSender
{
    TibjmsQueueSender(TibjmsxSessionImp session, long producerID, TibjmsQueue queue)
        throws JMSException
    {
        super(session, producerID, queue);
    }

    public Queue getQueue() throws JMSException
    {
        return (Queue)getDestination();
    }

    public void send(Queue queue, Message message) throws JMSException
    {
        // This overload sends with the producer's stored delivery mode, priority and time to live
        // and passes false. The overload below passes its explicit values and true.
        _publish(queue, message, true, _deliveryMode, _priority, _ttl, false, null);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority,
                     long timeToLive)
        throws JMSException
    {
        _publish(queue, message, true, deliveryMode, priority, timeToLive, true, null);
    }
}
