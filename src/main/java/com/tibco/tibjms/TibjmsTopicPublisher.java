/*
 * Maps the four TopicPublisher publish overloads onto the inherited _publish call. The publisher
 * is built with a TibjmsTopic as its destination, and getTopic reads that destination back from
 * the producer.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class TibjmsTopicPublisher extends TibjmsMessageProducer implements TopicPublisher
{
    TibjmsTopicPublisher(TibjmsxSessionImp session, long producerID, TibjmsTopic topic)
        throws JMSException
    {
        super(session, producerID, topic);
    }

    public Topic getTopic() throws JMSException
    {
        return (Topic)getDestination();
    }

    public void publish(Message message) throws JMSException
    {
        // The third argument is true only in the overloads that name a topic. The seventh is true
        // only in those given an explicit delivery mode, priority and time to live. In the others
        // the producer's _deliveryMode, _priority and _ttl fields are passed.
        _publish(null, message, false, _deliveryMode, _priority, _ttl, false, null);
    }

    public void publish(Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        _publish(null, message, false, deliveryMode, priority, timeToLive, true, null);
    }

    public void publish(Topic topic, Message message) throws JMSException
    {
        _publish(topic, message, true, _deliveryMode, _priority, _ttl, false, null);
    }

    public void publish(Topic topic, Message message, int deliveryMode, int priority,
                        long timeToLive)
        throws JMSException
    {
        _publish(topic, message, true, deliveryMode, priority, timeToLive, true, null);
    }
}
