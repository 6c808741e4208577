/*
 * Queue receiver built on the general consumer from a queue and a selector; getQueue returns the
 * consumer's destination cast to Queue.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class TibjmsQueueReceiver extends TibjmsMessageConsumer implements QueueReceiver
{
    TibjmsQueueReceiver(TibjmsxSessionImp session, TibjmsQueue queue, String selector)
    {
        super(session, queue, selector, null, false, false, false);
    }

    public Queue getQueue() throws JMSException
    {
        return (Queue)_getDest();
    }
}
