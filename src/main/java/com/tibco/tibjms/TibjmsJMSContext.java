/*
 * Implements the JMS simplified API on top of the classic connection, session, producer and
 * consumer objects. Each JMSContext call is forwarded to the context's one session or to the
 * connection, and each checked JMSException is turned into its unchecked counterpart by
 * _buildJMSRuntimeException. Contexts made with createContext share the connection and an int
 * counter of open contexts, and they lock on that counter, so the connection is closed only when
 * the count falls to zero. A JMSProducer only holds settings and headers, and it pushes them onto
 * one shared unbound producer at each send. A JMSConsumer wraps a consumer, and creating one
 * starts the connection while auto start is on.
 */
package com.tibco.tibjms;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.CompletionListener;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidClientIDRuntimeException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidDestinationRuntimeException;
import javax.jms.InvalidSelectorException;
import javax.jms.InvalidSelectorRuntimeException;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSProducer;
import javax.jms.JMSRuntimeException;
import javax.jms.JMSSecurityException;
import javax.jms.JMSSecurityRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageListener;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageNotWriteableRuntimeException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.ResourceAllocationException;
import javax.jms.ResourceAllocationRuntimeException;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TransactionInProgressException;
import javax.jms.TransactionInProgressRuntimeException;
import javax.jms.TransactionRolledBackException;
import javax.jms.TransactionRolledBackRuntimeException;

/**
 * A JMSContext: one session on a connection that the contexts made from it with
 * createContext(int) share; the last of them to close closes the connection.
 */
class TibjmsJMSContext implements JMSContext
{
    private TibjmsConnection  _connection;
    private TibjmsxSessionImp _session;
    private int               _sessionMode;
    private int[]             _open;            // open contexts on the connection
    private boolean           _child;           // made by createContext(int)
    /**
     * Read only when a consumer is created, by _consumer.
     */
    private boolean           _autoStart = true;
    private boolean           _closed = false;
    private MessageProducer   _producer = null; // unbound, shared by the JMSProducers
    /**
     * The most recently created consumer. acknowledge passes it to the session; earlier consumers
     * are not tracked.
     */
    private TibjmsMessageConsumer _lastConsumer = null;

    TibjmsJMSContext(TibjmsConnection connection, int sessionMode) throws JMSException
    {
        // A root context gets a fresh counter at zero, so it is never a child and it owns the
        // connection's lifetime alongside any children.
        this(connection, sessionMode, new int[1]);
    }

    /**
     * Locking on the shared counter makes the child test, the session creation and the increment
     * one step with respect to close(). A context therefore cannot be counted while another is
     * closing the last session and the connection.
     */
    private TibjmsJMSContext(TibjmsConnection connection, int sessionMode, int[] open)
        throws JMSException
    {
        _connection = connection;
        _sessionMode = sessionMode;
        _open = open;
        synchronized (open)
        {
            // Only createContext passes an existing counter, and it does so from an open context
            // that is already counted, so every context it makes is a child.
            _child = open[0] > 0;
            try
            {
                _session = (TibjmsxSessionImp)connection.createSession(sessionMode);
            }
            catch (JMSException e)
            {
                // A root that cannot get its session closes the connection so it is not left open
                // with no context using it. A child leaves the connection alone because its
                // siblings still use it. In both cases the count is not raised.
                if (!_child)
                    connection.close();
                throw e;
            }
            catch (RuntimeException e)
            {
                if (!_child)
                    connection.close();
                throw e;
            }
            // Counted only after the session exists, so a failed constructor leaves the count
            // unchanged for close() to balance.
            open[0]++;
        }
    }

    //-----------------------------------------------------------------------
    // JMSException to JMSRuntimeException

    static JMSRuntimeException _buildJMSRuntimeException(JMSException e)
    {
        // The message and error code are read once. Every branch below keeps both and passes the
        // original exception as the cause.
        String m = e.getMessage(), c = e.getErrorCode();

        // Each checked type is tested in turn and mapped to the runtime type of the same kind. A
        // JMSException of any other type falls through to a plain JMSRuntimeException at the end.
        if (e instanceof MessageFormatException)
            return _buildMessageFormatRuntimeException((MessageFormatException)e);
        if (e instanceof javax.jms.IllegalStateException)
            return new IllegalStateRuntimeException(m, c, e);
        if (e instanceof InvalidDestinationException)
            return new InvalidDestinationRuntimeException(m, c, e);
        if (e instanceof InvalidSelectorException)
            return new InvalidSelectorRuntimeException(m, c, e);
        if (e instanceof InvalidClientIDException)
            return new InvalidClientIDRuntimeException(m, c, e);
        if (e instanceof JMSSecurityException)
            return new JMSSecurityRuntimeException(m, c, e);
        if (e instanceof MessageNotWriteableException)
            return new MessageNotWriteableRuntimeException(m, c, e);
        if (e instanceof ResourceAllocationException)
            return new ResourceAllocationRuntimeException(m, c, e);
        if (e instanceof TransactionInProgressException)
            return new TransactionInProgressRuntimeException(m, c, e);
        if (e instanceof TransactionRolledBackException)
            return new TransactionRolledBackRuntimeException(m, c, e);
        return new JMSRuntimeException(m, c, e);
    }

    /**
     * Kept separate so callers holding a MessageFormatException get the narrower return type
     * directly.
     */
    static MessageFormatRuntimeException _buildMessageFormatRuntimeException(MessageFormatException e)
    {
        return new MessageFormatRuntimeException(e.getMessage(), e.getErrorCode(), e);
    }

    //-----------------------------------------------------------------------
    // JMSContext

    public JMSContext createContext(int sessionMode)
    {
        // A closed context is no longer counted. If it was the last one, the connection is already
        // closed, so a new context must not be built from it.
        if (_closed)
            throw new IllegalStateRuntimeException("Context is closed");
        try
        {
            // Passing this context's counter makes the new context a counted child of the same
            // connection.
            return new TibjmsJMSContext(_connection, sessionMode, _open);
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public JMSProducer createProducer()
    {
        try
        {
            // Created lazily on the first call and reused afterwards. The null destination leaves
            // the producer unbound, so each send names its own destination. Every Producer from
            // this context sends through this one object.
            if (_producer == null)
                _producer = _session.createProducer(null);
            return new Producer();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public String getClientID()
    {
        try
        {
            return _connection.getClientID();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public void setClientID(String clientID)
    {
        try
        {
            // The flag tells the connection whether the call comes from the root context (true) or
            // from one made by createContext (false).
            _connection.setClientIDFromContext(clientID, !_child);
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public ConnectionMetaData getMetaData()
    {
        try
        {
            return _connection.getMetaData();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public ExceptionListener getExceptionListener()
    {
        try
        {
            return _connection.getExceptionListener();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public void setExceptionListener(ExceptionListener listener)
    {
        try
        {
            _connection.setExceptionListener(listener);
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    /**
     * Acts on the shared connection, so it affects every context made from it.
     */
    public void start()
    {
        try
        {
            _connection.start();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    /**
     * Like start(), this stops the connection for all the contexts that share it.
     */
    public void stop()
    {
        try
        {
            _connection.stop();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public void setAutoStart(boolean autoStart)
    {
        // Changing the flag does not start or stop anything by itself. It only decides whether
        // later consumer creations start the connection.
        _autoStart = autoStart;
    }

    public boolean getAutoStart()
    {
        return _autoStart;
    }

    public void close()
    {
        // Same lock as the constructor, so the decrement and the connection close cannot
        // interleave with a new context being counted.
        synchronized (_open)
        {
            if (_closed)
                return;
            try
            {
                // The session is closed first. If that throws, _closed stays false and the count
                // is unchanged, so close can be tried again. Example: a root and two children make
                // the count 3. Each close lowers it, and whichever context closes third sees 0 and
                // closes the connection, whether or not it is the root.
                _session.close();
                _closed = true;
                if (--_open[0] == 0)
                    _connection.close();
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }
    }

    public BytesMessage createBytesMessage()
    {
        try
        {
            return _session.createBytesMessage();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public MapMessage createMapMessage()
    {
        try
        {
            return _session.createMapMessage();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public Message createMessage()
    {
        try
        {
            return _session.createMessage();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public ObjectMessage createObjectMessage()
    {
        // Same as createObjectMessage(null): a message with no object set yet.
        return createObjectMessage(null);
    }

    public ObjectMessage createObjectMessage(Serializable object)
    {
        try
        {
            return _session.createObjectMessage(object);
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public StreamMessage createStreamMessage()
    {
        try
        {
            return _session.createStreamMessage();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public TextMessage createTextMessage()
    {
        // Same as createTextMessage(null): a message whose text is not set yet.
        return createTextMessage(null);
    }

    public TextMessage createTextMessage(String text)
    {
        try
        {
            return _session.createTextMessage(text);
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public boolean getTransacted()
    {
        try
        {
            return _session.getTransacted();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public int getSessionMode()
    {
        return _sessionMode;
    }

    /**
     * Forwarded unchanged; the session decides whether a commit is allowed in its mode.
     */
    public void commit()
    {
        try
        {
            _session.commit();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public void rollback()
    {
        try
        {
            _session.rollback();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public void recover()
    {
        try
        {
            _session.recover();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    // the connection starts with the first consumer, unless auto start is off
    private JMSConsumer _consumer(javax.jms.MessageConsumer c) throws JMSException
    {
        // Recorded before the connection is started, so acknowledge sees this consumer even if
        // starting fails.
        _lastConsumer = (TibjmsMessageConsumer)c;
        // With auto start on, every consumer creation calls start on the shared connection, not
        // only the first one.
        if (_autoStart)
            _connection.start();
        return new Consumer(_lastConsumer);
    }

    public JMSConsumer createConsumer(Destination destination)
    {
        // No selector and noLocal false.
        return createConsumer(destination, null, false);
    }

    public JMSConsumer createConsumer(Destination destination, String messageSelector)
    {
        return createConsumer(destination, messageSelector, false);
    }

    public JMSConsumer createConsumer(Destination destination, String messageSelector,
                                      boolean noLocal)
    {
        try
        {
            return _consumer(_session.createConsumer(destination, messageSelector, noLocal));
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public JMSConsumer createDurableConsumer(Topic topic, String name)
    {
        return createDurableConsumer(topic, name, null, false);
    }

    public JMSConsumer createDurableConsumer(Topic topic, String name, String messageSelector,
                                             boolean noLocal)
    {
        try
        {
            return _consumer(_session.createDurableConsumer(topic, name, messageSelector, noLocal));
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public JMSConsumer createSharedDurableConsumer(Topic topic, String name)
    {
        return createSharedDurableConsumer(topic, name, null);
    }

    public JMSConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector)
    {
        try
        {
            return _consumer(_session.createSharedDurableConsumer(topic, name, messageSelector));
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public JMSConsumer createSharedConsumer(Topic topic, String name)
    {
        return createSharedConsumer(topic, name, null);
    }

    public JMSConsumer createSharedConsumer(Topic topic, String name, String messageSelector)
    {
        try
        {
            return _consumer(_session.createSharedConsumer(topic, name, messageSelector));
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public Queue createQueue(String queueName)
    {
        try
        {
            return _session.createQueue(queueName);
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public Topic createTopic(String topicName)
    {
        try
        {
            return _session.createTopic(topicName);
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public QueueBrowser createBrowser(Queue queue)
    {
        return createBrowser(queue, null);
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector)
    {
        try
        {
            return _session.createBrowser(queue, messageSelector);
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public TemporaryQueue createTemporaryQueue()
    {
        try
        {
            return _session.createTemporaryQueue();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public TemporaryTopic createTemporaryTopic()
    {
        try
        {
            return _session.createTemporaryTopic();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    public void unsubscribe(String name)
    {
        try
        {
            _session.unsubscribe(name);
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    // acknowledges all the session's consumed messages; only client acknowledge needs it
    public void acknowledge()
    {
        if (_closed)
            throw new IllegalStateRuntimeException("Context is closed");
        // In any other session mode, or before any consumer has been created, the call does
        // nothing beyond the closed check.
        if (_sessionMode == CLIENT_ACKNOWLEDGE && _lastConsumer != null)
        {
            try
            {
                // The session receives the last consumer made through this context and
                // acknowledges from there.
                _session._confirmJMSContext(_lastConsumer);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }
    }

    //-----------------------------------------------------------------------
    // JMSConsumer

    static class Consumer implements JMSConsumer
    {
        /**
         * Closing this wrapper closes only the consumer, never the context or the connection.
         */
        private final TibjmsMessageConsumer _consumer;

        Consumer(TibjmsMessageConsumer consumer)
        {
            _consumer = consumer;
        }

        public String getMessageSelector()
        {
            try
            {
                return _consumer.getMessageSelector();
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public MessageListener getMessageListener()
        {
            try
            {
                return _consumer.getMessageListener();
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public void setMessageListener(MessageListener listener)
        {
            try
            {
                _consumer.setMessageListener(listener);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public Message receive()
        {
            try
            {
                return _consumer.receive();
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public Message receive(long timeout)
        {
            try
            {
                return _consumer.receive(timeout);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public Message receiveNoWait()
        {
            try
            {
                return _consumer.receiveNoWait();
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public void close()
        {
            try
            {
                _consumer.close();
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        // timeout 0 waits without limit, -1 does not wait
        private <T> T _body(Class<T> c, long timeout)
        {
            try
            {
                // The body class is passed to the receive as well. The receive returns null when
                // the timeout runs out or when a no-wait call finds nothing, and the null is
                // passed straight back.
                Message m = _consumer._receive(timeout, c);
                // getBody converts the body to the requested class. A mismatch arrives as a
                // JMSException and is converted like any other.
                return m == null ? null : m.getBody(c);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public <T> T receiveBody(Class<T> c)
        {
            // Zero makes _body wait without limit.
            return _body(c, 0);
        }

        public <T> T receiveBody(Class<T> c, long timeout)
        {
            // Negative values are refused here because -1 is the internal no-wait value of _body.
            // Without this check, receiveBody(c, -1) would quietly act like receiveBodyNoWait.
            if (timeout < 0)
                throw new IllegalArgumentException("negative timeout");
            return _body(c, timeout);
        }

        public <T> T receiveBodyNoWait(Class<T> c)
        {
            return _body(c, -1);
        }
    }

    //-----------------------------------------------------------------------
    // JMSProducer: its settings are applied to the context's producer at each send

    class Producer implements JMSProducer
    {
        /**
         * These settings live on each JMSProducer, not on the shared producer. Two JMSProducers
         * from one context can hold different values.
         */
        private boolean _disableID = false;
        private boolean _disableTimestamp = false;
        private int _deliveryMode = Message.DEFAULT_DELIVERY_MODE;
        private int _priority = Message.DEFAULT_PRIORITY;
        private long _ttl = Message.DEFAULT_TIME_TO_LIVE;
        private long _delay = Message.DEFAULT_DELIVERY_DELAY;
        /**
         * When not null, send goes through the completion-listener overload and returns without
         * waiting for the result.
         */
        private CompletionListener _async = null;
        // the properties, correlation ID, type and reply-to set on every message sent
        private final TibjmsMessage _headers = new TibjmsMessage();

        public JMSProducer send(Destination destination, Message message)
        {
            // Checked before anything is copied, so a null message fails as a format error rather
            // than later inside the loop.
            if (message == null)
                throw new MessageFormatRuntimeException("null message");
            try
            {
                // Every property held in _headers is copied onto the message. It replaces a
                // property of the same name that the message already had, and properties found
                // only on the message stay.
                for (Enumeration e = _headers.getPropertyNames(); e.hasMoreElements();)
                {
                    String name = (String)e.nextElement();
                    message.setObjectProperty(name, _headers.getObjectProperty(name));
                }
                // The three header values are copied only when set. A message's own correlation
                // ID, type or reply-to survives when this JMSProducer has none, and a JMSProducer
                // cannot clear them.
                if (_headers._JMSCorrelationID != null)
                    message.setJMSCorrelationID(_headers._JMSCorrelationID);
                if (_headers.getJMSType() != null)
                    message.setJMSType(_headers.getJMSType());
                if (_headers.getJMSReplyTo() != null)
                    message.setJMSReplyTo(_headers.getJMSReplyTo());
                // These three settings are state of the shared producer, so each send resets them
                // from this JMSProducer's fields. Without this, a send would use whatever another
                // JMSProducer of the same context set last. Delivery mode, priority and time to
                // live are passed as arguments instead.
                _producer.setDisableMessageID(_disableID);
                _producer.setDisableMessageTimestamp(_disableTimestamp);
                _producer.setDeliveryDelay(_delay);
                if (_async != null)
                    _producer.send(destination, message, _deliveryMode, _priority, _ttl, _async);
                else
                    _producer.send(destination, message, _deliveryMode, _priority, _ttl);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
            // Returns itself so calls can be chained.
            return this;
        }

        public JMSProducer send(Destination destination, String body)
        {
            // Uses the enclosing context's createTextMessage, so failures already arrive as
            // runtime exceptions. A null body gives a text message with no text.
            return send(destination, createTextMessage(body));
        }

        public JMSProducer send(Destination destination, Map<String, Object> body)
        {
            MapMessage m = createMapMessage();
            // A null map sends an empty map message. Each entry goes through setObject, which may
            // reject a value type; that rejection is converted before anything is sent.
            if (body != null)
            {
                try
                {
                    for (Map.Entry<String, Object> e : body.entrySet())
                        m.setObject(e.getKey(), e.getValue());
                }
                catch (JMSException e)
                {
                    throw _buildJMSRuntimeException(e);
                }
            }
            return send(destination, m);
        }

        public JMSProducer send(Destination destination, byte[] body)
        {
            BytesMessage m = createBytesMessage();
            // A null array sends an empty bytes message.
            if (body != null)
            {
                try
                {
                    m.writeBytes(body);
                }
                catch (JMSException e)
                {
                    throw _buildJMSRuntimeException(e);
                }
            }
            return send(destination, m);
        }

        public JMSProducer send(Destination destination, Serializable body)
        {
            return send(destination, createObjectMessage(body));
        }

        public JMSProducer setDisableMessageID(boolean value)
        {
            _disableID = value;
            return this;
        }

        public boolean getDisableMessageID()
        {
            return _disableID;
        }

        public JMSProducer setDisableMessageTimestamp(boolean value)
        {
            _disableTimestamp = value;
            return this;
        }

        public boolean getDisableMessageTimestamp()
        {
            return _disableTimestamp;
        }

        public JMSProducer setDeliveryMode(int deliveryMode)
        {
            // Tibjmsx.checkDeliveryMode decides validity for this context's session. The new value
            // is stored only when accepted, so a refused call keeps the previous mode.
            if (!Tibjmsx.checkDeliveryMode(deliveryMode, _session))
                throw new JMSRuntimeException("Invalid delivery mode " + deliveryMode);
            _deliveryMode = deliveryMode;
            return this;
        }

        public int getDeliveryMode()
        {
            return _deliveryMode;
        }

        public JMSProducer setPriority(int priority)
        {
            // Valid range is 0 to 9 inclusive. For example 9 is stored, while 10 or -1 throw and
            // leave the old priority in place.
            if (priority < 0 || priority > 9)
                throw new JMSRuntimeException("Invalid priority " + priority);
            _priority = priority;
            return this;
        }

        public int getPriority()
        {
            return _priority;
        }

        public JMSProducer setTimeToLive(long timeToLive)
        {
            // No range check happens here. The value is only passed to the shared producer at send
            // time.
            _ttl = timeToLive;
            return this;
        }

        public long getTimeToLive()
        {
            return _ttl;
        }

        public JMSProducer setDeliveryDelay(long deliveryDelay)
        {
            // Zero is accepted. The value is applied to the shared producer only at the next send.
            if (deliveryDelay < 0)
                throw new JMSRuntimeException("Negative delivery delay");
            _delay = deliveryDelay;
            return this;
        }

        public long getDeliveryDelay()
        {
            return _delay;
        }

        public JMSProducer setAsync(CompletionListener completionListener)
        {
            _async = completionListener;
            return this;
        }

        public CompletionListener getAsync()
        {
            return _async;
        }

        public JMSProducer setProperty(String name, boolean value)
        {
            // Each primitive overload boxes its value and funnels into the Object overload, so all
            // of them get the same checks from _headers.setObjectProperty.
            return setProperty(name, Boolean.valueOf(value));
        }

        public JMSProducer setProperty(String name, byte value)
        {
            return setProperty(name, Byte.valueOf(value));
        }

        public JMSProducer setProperty(String name, short value)
        {
            return setProperty(name, Short.valueOf(value));
        }

        public JMSProducer setProperty(String name, int value)
        {
            return setProperty(name, Integer.valueOf(value));
        }

        public JMSProducer setProperty(String name, long value)
        {
            return setProperty(name, Long.valueOf(value));
        }

        public JMSProducer setProperty(String name, float value)
        {
            return setProperty(name, Float.valueOf(value));
        }

        public JMSProducer setProperty(String name, double value)
        {
            return setProperty(name, Double.valueOf(value));
        }

        public JMSProducer setProperty(String name, String value)
        {
            // The cast selects the Object overload; without it this method would call itself.
            return setProperty(name, (Object)value);
        }

        public JMSProducer setProperty(String name, Object value)
        {
            try
            {
                // Stored on the headers message and copied onto every message at each later send.
                _headers.setObjectProperty(name, value);
                return this;
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public JMSProducer clearProperties()
        {
            try
            {
                // Clears only the properties held by this JMSProducer. Messages already sent keep
                // what was copied onto them.
                _headers.clearProperties();
                return this;
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public boolean propertyExists(String name)
        {
            try
            {
                return _headers.propertyExists(name);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public boolean getBooleanProperty(String name)
        {
            try
            {
                return _headers.getBooleanProperty(name);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public byte getByteProperty(String name)
        {
            try
            {
                return _headers.getByteProperty(name);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public short getShortProperty(String name)
        {
            try
            {
                return _headers.getShortProperty(name);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public int getIntProperty(String name)
        {
            try
            {
                return _headers.getIntProperty(name);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public long getLongProperty(String name)
        {
            try
            {
                return _headers.getLongProperty(name);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public float getFloatProperty(String name)
        {
            try
            {
                return _headers.getFloatProperty(name);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public double getDoubleProperty(String name)
        {
            try
            {
                return _headers.getDoubleProperty(name);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public String getStringProperty(String name)
        {
            try
            {
                return _headers.getStringProperty(name);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public Object getObjectProperty(String name)
        {
            try
            {
                return _headers.getObjectProperty(name);
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public Set<String> getPropertyNames()
        {
            try
            {
                // A new set is built on each call, so changing it does not touch the producer's
                // properties.
                Set names = new HashSet();
                for (Enumeration e = _headers.getPropertyNames(); e.hasMoreElements();)
                    names.add((String)e.nextElement());
                return names;
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public JMSProducer setJMSCorrelationIDAsBytes(byte[] correlationID)
        {
            try
            {
                // Goes through the headers message's own setter, so that setter's validation
                // applies.
                _headers.setJMSCorrelationIDAsBytes(correlationID);
                return this;
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public byte[] getJMSCorrelationIDAsBytes()
        {
            try
            {
                return _headers.getJMSCorrelationIDAsBytes();
            }
            catch (JMSException e)
            {
                throw _buildJMSRuntimeException(e);
            }
        }

        public JMSProducer setJMSCorrelationID(String correlationID)
        {
            // The field is set directly. send reads the same field, and null means the message's
            // own correlation ID is left as it is.
            _headers._JMSCorrelationID = correlationID;
            return this;
        }

        public String getJMSCorrelationID()
        {
            return _headers._JMSCorrelationID;
        }

        public JMSProducer setJMSType(String type)
        {
            // send reads this back through getJMSType, and null means no override.
            _headers._JMSType = type;
            return this;
        }

        public String getJMSType()
        {
            return _headers._JMSType;
        }

        public JMSProducer setJMSReplyTo(Destination replyTo)
        {
            // Null means send leaves the message's reply-to unchanged.
            _headers._JMSReplyTo = replyTo;
            return this;
        }

        public Destination getJMSReplyTo()
        {
            return _headers._JMSReplyTo;
        }
    }
}
