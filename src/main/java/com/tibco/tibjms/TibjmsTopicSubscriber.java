/*
 * Presents a message consumer as a TopicSubscriber, reading its topic and noLocal flag from state
 * kept by TibjmsMessageConsumer.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class TibjmsTopicSubscriber extends TibjmsMessageConsumer implements TopicSubscriber
{
    TibjmsTopicSubscriber(TibjmsxSessionImp session, TibjmsTopic topic, String selector,
                          String subscriptionName, boolean durable, boolean shared,
                          boolean noLocal)
    {
        super(session, topic, selector, subscriptionName, durable, shared, noLocal);
    }

    public Topic getTopic() throws JMSException
    {
        return (Topic)_getDest();
    }

    public boolean getNoLocal() throws JMSException
    {
        // getNoLocal refuses a closed consumer, while getTopic still answers after close.
        if (_isClosed())
            throw new javax.jms.IllegalStateException("Consumer is closed");
        return _noLocal;
    }
}
