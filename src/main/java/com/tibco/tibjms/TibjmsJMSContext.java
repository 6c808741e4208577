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
    private boolean           _autoStart = true;
    private boolean           _closed = false;
    private MessageProducer   _producer = null; // unbound, shared by the JMSProducers
    private TibjmsMessageConsumer _lastConsumer = null;

    TibjmsJMSContext(TibjmsConnection connection, int sessionMode) throws JMSException
    {
        this(connection, sessionMode, new int[1]);
    }

    private TibjmsJMSContext(TibjmsConnection connection, int sessionMode, int[] open)
        throws JMSException
    {
        _connection = connection;
        _sessionMode = sessionMode;
        _open = open;
        synchronized (open)
        {
            _child = open[0] > 0;
            try
            {
                _session = (TibjmsxSessionImp)connection.createSession(sessionMode);
            }
            catch (JMSException | RuntimeException e)
            {
                if (!_child)
                    connection.close();
                throw e;
            }
            open[0]++;
        }
    }

    //-----------------------------------------------------------------------
    // JMSException to JMSRuntimeException

    interface Call<T> { T call() throws JMSException; }

    interface Run { void run() throws JMSException; }

    static <T> T _get(Call<T> c)
    {
        try
        {
            return c.call();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    static void _do(Run r)
    {
        try
        {
            r.run();
        }
        catch (JMSException e)
        {
            throw _buildJMSRuntimeException(e);
        }
    }

    static JMSRuntimeException _buildJMSRuntimeException(JMSException e)
    {
        String m = e.getMessage(), c = e.getErrorCode();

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

    static MessageFormatRuntimeException _buildMessageFormatRuntimeException(MessageFormatException e)
    {
        return new MessageFormatRuntimeException(e.getMessage(), e.getErrorCode(), e);
    }

    //-----------------------------------------------------------------------
    // JMSContext

    public JMSContext createContext(int sessionMode)
    {
        if (_closed)
            throw new IllegalStateRuntimeException("Context is closed");
        return _get(() -> new TibjmsJMSContext(_connection, sessionMode, _open));
    }

    public JMSProducer createProducer()
    {
        return _get(() -> {
            if (_producer == null)
                _producer = _session.createProducer(null);
            return new Producer();
        });
    }

    public String getClientID()
    {
        return _get(_connection::getClientID);
    }

    public void setClientID(String clientID)
    {
        _do(() -> _connection.setClientIDFromContext(clientID, !_child));
    }

    public ConnectionMetaData getMetaData()
    {
        return _get(_connection::getMetaData);
    }

    public ExceptionListener getExceptionListener()
    {
        return _get(_connection::getExceptionListener);
    }

    public void setExceptionListener(ExceptionListener listener)
    {
        _do(() -> _connection.setExceptionListener(listener));
    }

    public void start()
    {
        _do(_connection::start);
    }

    public void stop()
    {
        _do(_connection::stop);
    }

    public void setAutoStart(boolean autoStart)
    {
        _autoStart = autoStart;
    }

    public boolean getAutoStart()
    {
        return _autoStart;
    }

    public void close()
    {
        _do(() -> {
            synchronized (_open)
            {
                if (_closed)
                    return;
                _session.close();
                _closed = true;
                if (--_open[0] == 0)
                    _connection.close();
            }
        });
    }

    public BytesMessage createBytesMessage()
    {
        return _get(_session::createBytesMessage);
    }

    public MapMessage createMapMessage()
    {
        return _get(_session::createMapMessage);
    }

    public Message createMessage()
    {
        return _get(_session::createMessage);
    }

    public ObjectMessage createObjectMessage()
    {
        return _get(() -> _session.createObjectMessage());
    }

    public ObjectMessage createObjectMessage(Serializable object)
    {
        return _get(() -> _session.createObjectMessage(object));
    }

    public StreamMessage createStreamMessage()
    {
        return _get(_session::createStreamMessage);
    }

    public TextMessage createTextMessage()
    {
        return _get(() -> _session.createTextMessage());
    }

    public TextMessage createTextMessage(String text)
    {
        return _get(() -> _session.createTextMessage(text));
    }

    public boolean getTransacted()
    {
        return _get(_session::getTransacted);
    }

    public int getSessionMode()
    {
        return _sessionMode;
    }

    public void commit()
    {
        _do(_session::commit);
    }

    public void rollback()
    {
        _do(_session::rollback);
    }

    public void recover()
    {
        _do(_session::recover);
    }

    // the connection starts with the first consumer, unless auto start is off
    private JMSConsumer _consumer(Call<javax.jms.MessageConsumer> create)
    {
        return _get(() -> {
            TibjmsMessageConsumer c = (TibjmsMessageConsumer)create.call();
            _lastConsumer = c;
            if (_autoStart)
                _connection.start();
            return new Consumer(c);
        });
    }

    public JMSConsumer createConsumer(Destination destination)
    {
        return _consumer(() -> _session.createConsumer(destination));
    }

    public JMSConsumer createConsumer(Destination destination, String messageSelector)
    {
        return _consumer(() -> _session.createConsumer(destination, messageSelector));
    }

    public JMSConsumer createConsumer(Destination destination, String messageSelector,
                                      boolean noLocal)
    {
        return _consumer(() -> _session.createConsumer(destination, messageSelector, noLocal));
    }

    public JMSConsumer createDurableConsumer(Topic topic, String name)
    {
        return _consumer(() -> _session.createDurableConsumer(topic, name));
    }

    public JMSConsumer createDurableConsumer(Topic topic, String name, String messageSelector,
                                             boolean noLocal)
    {
        return _consumer(() -> _session.createDurableConsumer(topic, name, messageSelector, noLocal));
    }

    public JMSConsumer createSharedDurableConsumer(Topic topic, String name)
    {
        return _consumer(() -> _session.createSharedDurableConsumer(topic, name));
    }

    public JMSConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector)
    {
        return _consumer(() -> _session.createSharedDurableConsumer(topic, name, messageSelector));
    }

    public JMSConsumer createSharedConsumer(Topic topic, String name)
    {
        return _consumer(() -> _session.createSharedConsumer(topic, name));
    }

    public JMSConsumer createSharedConsumer(Topic topic, String name, String messageSelector)
    {
        return _consumer(() -> _session.createSharedConsumer(topic, name, messageSelector));
    }

    public Queue createQueue(String queueName)
    {
        return _get(() -> _session.createQueue(queueName));
    }

    public Topic createTopic(String topicName)
    {
        return _get(() -> _session.createTopic(topicName));
    }

    public QueueBrowser createBrowser(Queue queue)
    {
        return _get(() -> _session.createBrowser(queue));
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector)
    {
        return _get(() -> _session.createBrowser(queue, messageSelector));
    }

    public TemporaryQueue createTemporaryQueue()
    {
        return _get(_session::createTemporaryQueue);
    }

    public TemporaryTopic createTemporaryTopic()
    {
        return _get(_session::createTemporaryTopic);
    }

    public void unsubscribe(String name)
    {
        _do(() -> _session.unsubscribe(name));
    }

    // acknowledges all the session's consumed messages; only client acknowledge needs it
    public void acknowledge()
    {
        if (_closed)
            throw new IllegalStateRuntimeException("Context is closed");
        if (_sessionMode == CLIENT_ACKNOWLEDGE && _lastConsumer != null)
            _do(() -> _session._confirmJMSContext(_lastConsumer));
    }

    //-----------------------------------------------------------------------
    // JMSConsumer

    static class Consumer implements JMSConsumer
    {
        private final TibjmsMessageConsumer _consumer;

        Consumer(TibjmsMessageConsumer consumer)
        {
            _consumer = consumer;
        }

        public String getMessageSelector()
        {
            return _get(_consumer::getMessageSelector);
        }

        public MessageListener getMessageListener()
        {
            return _get(_consumer::getMessageListener);
        }

        public void setMessageListener(MessageListener listener)
        {
            _do(() -> _consumer.setMessageListener(listener));
        }

        public Message receive()
        {
            return _get(() -> _consumer.receive());
        }

        public Message receive(long timeout)
        {
            return _get(() -> _consumer.receive(timeout));
        }

        public Message receiveNoWait()
        {
            return _get(_consumer::receiveNoWait);
        }

        public void close()
        {
            _do(_consumer::close);
        }

        // timeout 0 waits without limit, -1 does not wait
        private <T> T _body(Class<T> c, long timeout)
        {
            return _get(() -> {
                Message m = _consumer._receive(timeout, c);
                return m == null ? null : m.getBody(c);
            });
        }

        public <T> T receiveBody(Class<T> c)
        {
            return _body(c, 0);
        }

        public <T> T receiveBody(Class<T> c, long timeout)
        {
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
        private boolean _disableID = false;
        private boolean _disableTimestamp = false;
        private int _deliveryMode = Message.DEFAULT_DELIVERY_MODE;
        private int _priority = Message.DEFAULT_PRIORITY;
        private long _ttl = Message.DEFAULT_TIME_TO_LIVE;
        private long _delay = Message.DEFAULT_DELIVERY_DELAY;
        private CompletionListener _async = null;
        // the properties, correlation ID, type and reply-to set on every message sent
        private final TibjmsMessage _headers = new TibjmsMessage();

        public JMSProducer send(Destination destination, Message message)
        {
            if (message == null)
                throw new MessageFormatRuntimeException("null message");
            _do(() -> {
                for (Enumeration e = _headers.getPropertyNames(); e.hasMoreElements();)
                {
                    String name = (String)e.nextElement();
                    message.setObjectProperty(name, _headers.getObjectProperty(name));
                }
                if (_headers._JMSCorrelationID != null)
                    message.setJMSCorrelationID(_headers._JMSCorrelationID);
                if (_headers.getJMSType() != null)
                    message.setJMSType(_headers.getJMSType());
                if (_headers.getJMSReplyTo() != null)
                    message.setJMSReplyTo(_headers.getJMSReplyTo());
                _producer.setDisableMessageID(_disableID);
                _producer.setDisableMessageTimestamp(_disableTimestamp);
                _producer.setDeliveryDelay(_delay);
                if (_async != null)
                    _producer.send(destination, message, _deliveryMode, _priority, _ttl, _async);
                else
                    _producer.send(destination, message, _deliveryMode, _priority, _ttl);
            });
            return this;
        }

        public JMSProducer send(Destination destination, String body)
        {
            return send(destination, createTextMessage(body));
        }

        public JMSProducer send(Destination destination, Map<String, Object> body)
        {
            MapMessage m = createMapMessage();
            if (body != null)
                for (Map.Entry<String, Object> e : body.entrySet())
                    _do(() -> m.setObject(e.getKey(), e.getValue()));
            return send(destination, m);
        }

        public JMSProducer send(Destination destination, byte[] body)
        {
            BytesMessage m = createBytesMessage();
            if (body != null)
                _do(() -> m.writeBytes(body));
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
            _ttl = timeToLive;
            return this;
        }

        public long getTimeToLive()
        {
            return _ttl;
        }

        public JMSProducer setDeliveryDelay(long deliveryDelay)
        {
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
            _do(() -> _headers.setBooleanProperty(name, value));
            return this;
        }

        public JMSProducer setProperty(String name, byte value)
        {
            _do(() -> _headers.setByteProperty(name, value));
            return this;
        }

        public JMSProducer setProperty(String name, short value)
        {
            _do(() -> _headers.setShortProperty(name, value));
            return this;
        }

        public JMSProducer setProperty(String name, int value)
        {
            _do(() -> _headers.setIntProperty(name, value));
            return this;
        }

        public JMSProducer setProperty(String name, long value)
        {
            _do(() -> _headers.setLongProperty(name, value));
            return this;
        }

        public JMSProducer setProperty(String name, float value)
        {
            _do(() -> _headers.setFloatProperty(name, value));
            return this;
        }

        public JMSProducer setProperty(String name, double value)
        {
            _do(() -> _headers.setDoubleProperty(name, value));
            return this;
        }

        public JMSProducer setProperty(String name, String value)
        {
            _do(() -> _headers.setStringProperty(name, value));
            return this;
        }

        public JMSProducer setProperty(String name, Object value)
        {
            _do(() -> _headers.setObjectProperty(name, value));
            return this;
        }

        public JMSProducer clearProperties()
        {
            _do(_headers::clearProperties);
            return this;
        }

        public boolean propertyExists(String name)
        {
            return _get(() -> _headers.propertyExists(name));
        }

        public boolean getBooleanProperty(String name)
        {
            return _get(() -> _headers.getBooleanProperty(name));
        }

        public byte getByteProperty(String name)
        {
            return _get(() -> _headers.getByteProperty(name));
        }

        public short getShortProperty(String name)
        {
            return _get(() -> _headers.getShortProperty(name));
        }

        public int getIntProperty(String name)
        {
            return _get(() -> _headers.getIntProperty(name));
        }

        public long getLongProperty(String name)
        {
            return _get(() -> _headers.getLongProperty(name));
        }

        public float getFloatProperty(String name)
        {
            return _get(() -> _headers.getFloatProperty(name));
        }

        public double getDoubleProperty(String name)
        {
            return _get(() -> _headers.getDoubleProperty(name));
        }

        public String getStringProperty(String name)
        {
            return _get(() -> _headers.getStringProperty(name));
        }

        public Object getObjectProperty(String name)
        {
            return _get(() -> _headers.getObjectProperty(name));
        }

        public Set<String> getPropertyNames()
        {
            return _get(() -> {
                Set<String> names = new HashSet<>();
                for (Enumeration e = _headers.getPropertyNames(); e.hasMoreElements();)
                    names.add((String)e.nextElement());
                return names;
            });
        }

        public JMSProducer setJMSCorrelationIDAsBytes(byte[] correlationID)
        {
            _do(() -> _headers.setJMSCorrelationIDAsBytes(correlationID));
            return this;
        }

        public byte[] getJMSCorrelationIDAsBytes()
        {
            return _get(_headers::getJMSCorrelationIDAsBytes);
        }

        public JMSProducer setJMSCorrelationID(String correlationID)
        {
            _do(() -> _headers.setJMSCorrelationID(correlationID));
            return this;
        }

        public String getJMSCorrelationID()
        {
            return _headers._JMSCorrelationID;
        }

        public JMSProducer setJMSType(String type)
        {
            _do(() -> _headers.setJMSType(type));
            return this;
        }

        public String getJMSType()
        {
            return _get(_headers::getJMSType);
        }

        public JMSProducer setJMSReplyTo(Destination replyTo)
        {
            _do(() -> _headers.setJMSReplyTo(replyTo));
            return this;
        }

        public Destination getJMSReplyTo()
        {
            return _get(_headers::getJMSReplyTo);
        }
    }
}
