package com.tibco.tibjms;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

/**
 * A connection consumer: a consumer in a hidden session of the connection whose messages are
 * handed, one per start(), to server sessions from the caller's pool. Each server session's
 * session gets a stand-in consumer with the same consumer id, delivers the message to its
 * MessageListener in run() and acknowledges it; its acknowledgement takes the message off the
 * hidden session's delivered list.
 */
public class TibjmsConnectionConsumer implements ConnectionConsumer
{
    private TibjmsConnection      _connection;
    private ServerSessionPool     _pool;
    private TibjmsxSessionImp     _session;
    private TibjmsMessageConsumer _consumer;
    private boolean               _closed = false;

    TibjmsConnectionConsumer(TibjmsConnection connection, Destination dest, String name,
                             boolean durable, boolean shared, String messageSelector,
                             ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        _connection = connection;
        _pool = sessionPool;
        // client acknowledge: the hidden session never acknowledges by itself
        _session = connection._createSession(0, false, Session.CLIENT_ACKNOWLEDGE);
        try
        {
            _consumer = _session._createConsumer(dest, name, durable, shared, messageSelector,
                                                 false, true, "ConnectionConsumer");
            _consumer.setMessageListener(new MessageListener()
            {
                public void onMessage(Message message)
                {
                    _assign(message);
                }
            });
        }
        catch (JMSException e)
        {
            // If the consumer cannot be made, the hidden session is closed, and the connection
            // never learns of this consumer.
            _session.close();
            throw e;
        }
        // Registration happens only after the consumer exists, so a failed constructor leaves
        // nothing registered.
        connection._addConnectionConsumer(this);
    }

    // runs on the hidden session's dispatcher; waits for a free server session
    private void _assign(Message message)
    {
        try
        {
            ServerSession ss = _pool.getServerSession();
            // The cast requires that server sessions hand out sessions of this client.
            TibjmsxSessionImp s = (TibjmsxSessionImp)ss.getSession();
            TibjmsMessageConsumer c = s._getTempConsumer();

            if (c == null)
            {
                s._connectionConsumerSession = _session;
                c = s._addConsumer(_consumer._consid, s, _consumer._destination,
                                   _consumer._subName, _consumer._durableName != null,
                                   _consumer._isShared, _consumer._selector, false);
                c._isFake = true;
            }
            s._postMessage(c, (TibjmsMessage)message, false);
            // start() comes after the post, so run() finds the message already queued.
            ss.start();
        }
        catch (JMSException e)
        {
            // onMessage cannot throw a checked exception, so the JMSException is wrapped.
            throw TibjmsJMSContext._buildJMSRuntimeException(e);
        }
    }

    void _onFTSwitch(TibjmsxStream stream)
    {
        _session._onFTSwitch(stream);
    }

    public ServerSessionPool getServerSessionPool() throws JMSException
    {
        if (_closed)
            throw new javax.jms.IllegalStateException("Connection consumer is closed");
        return _pool;
    }

    public void close() throws JMSException
    {
        // A second close does nothing.
        if (_closed)
            return;
        _closed = true;
        // The consumer leaves the connection before its session closes.
        _connection._removeConnectionConsumer(this);
        _session.close();
    }
}
