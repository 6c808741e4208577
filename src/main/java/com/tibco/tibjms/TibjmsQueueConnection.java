/*
 * Queue-flavoured connection. It passes every constructor argument to TibjmsConnection and
 * implements the QueueConnection methods by delegating to the general session and
 * connection-consumer factories.
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

public class TibjmsQueueConnection extends TibjmsConnection implements QueueConnection
{
    TibjmsQueueConnection(TibjmsxCFImpl factory, String urls, String clientID,
                          String userName, String password, Map props)
        throws JMSException
    {
        super(factory, urls, clientID, userName, password, props);
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        // The result of _createSession is cast to QueueSession, so it must be one or the cast
        // throws ClassCastException.
        return (QueueSession)_createSession(1, transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages)
        throws JMSException
    {
        // The queue goes in as the destination with null and false for the other options, and the
        // selector, pool and maxMessages are passed through unchanged.
        return _createConnectionConsumer(queue, null, false, false, messageSelector, sessionPool,
                                         maxMessages);
    }
}
