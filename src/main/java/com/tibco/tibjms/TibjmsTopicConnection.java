/*
 * Gives connections the topic API. The constructor passes everything to TibjmsConnection, and
 * session and connection-consumer creation go through that base class's helpers. The session each
 * helper returns is cast to the TopicSession interface.
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class TibjmsTopicConnection extends TibjmsConnection implements TopicConnection
{
    TibjmsTopicConnection(TibjmsxCFImpl factory, String urls, String clientID,
                          String userName, String password, Map props)
        throws JMSException
    {
        super(factory, urls, clientID, userName, password, props);
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        // Only the first argument is fixed here. The XA subclass passes 2 for its topic-typed
        // session and 0 for a generic XASession. The cast throws ClassCastException unless
        // _createSession returns a TopicSession for this argument.
        return (TopicSession)_createSession(2, transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages)
        throws JMSException
    {
        // The topic, selector, pool and message limit are passed on unchanged; the null and two
        // false arguments are fixed for every topic connection consumer.
        return _createConnectionConsumer(topic, null, false, false, messageSelector, sessionPool,
                                         maxMessages);
    }
}
