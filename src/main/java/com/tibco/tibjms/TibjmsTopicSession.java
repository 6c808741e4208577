/*
 * Creates topic subscribers and publishers for a session. Each topic is first checked to be a
 * TibjmsTopic, then handed to the base session's _createConsumer or _createProducer, whose result
 * is cast to the topic interface.
 */
package com.tibco.tibjms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class TibjmsTopicSession extends TibjmsxSessionImp implements TopicSession
{
    TibjmsTopicSession(TibjmsConnection connection, long sessionID, int ackMode,
                       boolean explicit, boolean transacted, boolean xa)
    {
        super(connection, sessionID, ackMode, explicit, transacted, xa);
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException
    {
        // Passes no selector and noLocal false, so messages published on this subscriber's own
        // connection are delivered too.
        return createSubscriber(topic, null, false);
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
        throws JMSException
    {
        // Unlike a publisher, a subscriber needs a topic: null, or a Topic from another provider,
        // fails here before any consumer is built.
        if (topic == null || !(topic instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");
        return (TopicSubscriber)_createConsumer(topic, null, messageSelector, noLocal, "Subscriber");
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException
    {
        // a null topic gives a publisher without a default destination
        if (topic != null && !(topic instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");
        return (TopicPublisher)_createProducer((TibjmsTopic)topic);
    }
}
