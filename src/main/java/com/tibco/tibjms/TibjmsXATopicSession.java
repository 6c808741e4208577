package com.tibco.tibjms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XATopicSession;

// Also a TopicSession, as TibjmsxSessionImp._getTypeStr ("XATopic") and _createProducer expect.
public class TibjmsXATopicSession extends TibjmsXASession implements XATopicSession, TopicSession
{
    TibjmsXATopicSession(TibjmsConnection connection, long sessionID)
    {
        super(connection, sessionID);
    }

    public TopicSession getTopicSession() throws JMSException
    {
        if (_closed)
            throw new javax.jms.IllegalStateException("Session is closed");
        return this;
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException
    {
        return createSubscriber(topic, null, false);
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
        throws JMSException
    {
        if (topic == null || !(topic instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");
        return (TopicSubscriber)_createConsumer(topic, null, messageSelector, noLocal, "Subscriber");
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException
    {
        if (topic != null && !(topic instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");
        return (TopicPublisher)_createProducer((TibjmsTopic)topic);
    }
}
