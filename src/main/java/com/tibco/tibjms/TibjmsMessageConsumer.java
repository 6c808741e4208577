/*
 * Buffers the messages delivered to one JMS consumer in a priority queue guarded by _lock, and
 * hands them out to receive calls that are routed through the owning session. _addMessage queues
 * an incoming message and refuses it once the consumer, its session or its connection is gone.
 * When the message carries a response id, it also updates one of two flow counters chosen by link
 * type. _getNextMessage removes the head, counts it as consumed and records whether an empty poll
 * follows a successful one. The public receive variants pass 0, the caller's timeout or -1 to
 * _receive and add trace output when the connection's trace target is nonzero; close marks the
 * consumer closed under the lock, then detaches it from the session and drops its queue.
 */
package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageFormatException;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

class TibjmsMessageConsumer extends TibjmsxDPQMember implements MessageConsumer
                                                       ,TibjmsxConst
{

// ----------------------------------------------------------------------
// Class data
// ----------------------------------------------------------------------

	/**
	 * The parent session object for this consumer
	 **/
	private TibjmsxSessionImp _session  = null;

	/**
	 * The destination for this consumer
	 **/
	TibjmsDestination _destination  = null;

	/**
	 * The selector, if any, for this consumer
	 **/
	String            _selector     = null;

	/**
	 * The message listener, if any, for this consumer
	 **/
	MessageListener   _listener     = null;

	/**
	 * The undrblified subscription name for durable subscriber
	 **/
	String      _subName       = null;

	/**
	 * The drblified subscription name
	 **/
	String      _durableName   = null;

    /**
    * Is this a shared consumer or a regular consumer
    **/
	boolean _isShared    = false;

    /**
    * Is this a nolocal subscriber
    **/
	boolean	_noLocal = false;

    /**
    * Is message routing enabled for this destination
    **/
	boolean _routed = false;

    /**
    * Is this a queue consumer
    **/
	boolean _isQueue = false;

	boolean _activated   = false;

	boolean _receiving = false;

	boolean _newNoPrefetch = false;

	/**
	 * Set only by _changeReceiveId, which stores one less than the given increment.
	 */
	int _receiveId  = 0;
	boolean _noPrefetch = false;			/** consumer flow is stopped **/

	long _consid  = 0;

	private boolean _closed = false;  	/** consumer is closed**/

	Object _lock = new Object();		/** message Queue lock **/

	/**
	 * Holds messages waiting for delivery; every access in this class happens while holding _lock.
	 */
	private TibjmsxPQueue _msgQueue = new TibjmsxPQueue();
	
	/**
	 * Per-link tally of messages handed out (consumed) and of the flow-control request last
	 * computed from a response id.
	 */
	class FlowCounter
	{
		int consumed;
		int request;
	}
	
	/**
	 * Indexed by a message's _linkType, so any link type other than -1 must be 0 or 1.
	 */
	FlowCounter _fc[] = 
	{ 
		new FlowCounter(),
		new FlowCounter()
	};

	/**
	 * Starts true so that the first empty poll after creation sets _needQuery.
	 */
	boolean _hadMessage = true;
	boolean _needQuery  = false;
	boolean _forUndelivered  = false;

	boolean _isMulticast      = false;
	boolean _createdAsMulticast = false;
	boolean _isWildcard       = false;
	
	boolean _isFake = false;
	
// ----------------------------------------------------------------------
// Tibjms-package-private methods
// ----------------------------------------------------------------------

	TibjmsxSessionImp _getSession()
	{
         return _session;
	}

	int getDPQPriority()
	{
         return _msgQueue.getPriority();
	}

	boolean _isClosed()
	{
		// The consumer counts as closed when either it or its session is closed; _session must be
		// non-null here.
		return _closed || _session._closed;
	}

	int _getMsgCount()
	{
		synchronized (_lock)
		{
			return _msgQueue.size();
		}
	}

	/**
	 * Example: msgInc 10 gives _receiveId 9; Integer.MIN_VALUE is special-cased because
	 * subtracting 1 from it would wrap around to Integer.MAX_VALUE.
	 */
	void _changeReceiveId(int msgInc)
	{
        /*
                subtract one from the given message increment to
                count off the current message, unless we're at
                the beginning of time
        */
        if (msgInc > Integer.MIN_VALUE)
            _receiveId = msgInc - 1;
        else
            _receiveId = -1;

	}

	/**
	 * Add a client message to the Queue.
	 **/

	boolean _addMessage(TibjmsMessage msg)
	{
		synchronized(_lock)
        {
        	if (_closed || _session._closed)
            	return false;

			TibjmsConnection conn = null;

			TibjmsxSessionImp sess = _session;

			if (sess != null) {
            	conn = sess._connection;
            }

			// Returning false tells the caller that the message was not queued; the connection
			// must also exist.
			if (_isClosed() || sess == null || conn == null)
			{
				return false;
			}

            // Binds the message to this session and consumer before it becomes visible in the
            // queue.
            msg._session = _session;
            msg._consumer= this;

			_msgQueue.addMessage(msg);

			if (msg._responseID > 0) 
			{
				if (msg._linkType != -1)
				{
					// available is the number consumed so far on this link plus the number queued
					// now, including the message just added. Example: consumed 5, queue size 3
					// gives 8; a response id of 10 sets request to 8, and a response id of 6 sets
					// it to 6.
					int available = _fc[msg._linkType].consumed + _msgQueue.size() ;  
		
					if (msg._responseID > available)
						_fc[msg._linkType].request = available;
					else
						_fc[msg._linkType].request = msg._responseID;
				}
				// Cleared so that the response id is applied only once.
				msg._responseID = 0;
			}

			return true;
		}
	}

	/**
	 * Get the next message from the Queue.
	 **/

	TibjmsMessage _getNextMessage(Class<?> cls)
	{
		synchronized(_lock)
		{         
			// For AUTO_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE the body is checked on the head message
			// before it is dequeued, so a body that cannot be converted throws and leaves the message
			// queued for another attempt.
			if(cls!=null && (_session._ackMode == Session.AUTO_ACKNOWLEDGE ||
					_session._ackMode == Session.DUPS_OK_ACKNOWLEDGE)){
				
			
				try 
				{              	 
					// peek leaves the head in place, so the checks below can fail without losing
					// the message.
					TibjmsMessage msg =  (TibjmsMessage)_msgQueue.peek();

					 if(msg !=null){

						 // Stream messages are rejected first, then messages without a body, then
						 // bodies not assignable to cls. For object messages getBody is called so
						 // that a conversion failure surfaces here, while the message is still
						 // queued.
						 if (msg instanceof TibjmsStreamMessage ){
								 
							 throw new MessageFormatRuntimeException("StreamMessages are not supported.");
						}
						 if(!msg._hasBody())
						 {
							 throw new MessageFormatRuntimeException("The message has no body.");
						 }
						 else if (! msg.isBodyAssignableTo(cls))
						 {
							 throw new MessageFormatRuntimeException("Cannot convert body into "+cls.getSimpleName()+".");
						 }
						 else if (msg instanceof TibjmsObjectMessage)
						 {
							((TibjmsObjectMessage)msg).getBody(cls);
						 }
					 }	  			 
				}

				catch (MessageFormatException mfe) {
					// Checked exceptions from the body checks are turned into their unchecked JMS
					// runtime equivalents; MessageFormatRuntimeException thrown above is not
					// caught and passes straight through.
					throw TibjmsJMSContext._buildMessageFormatRuntimeException(mfe);
				}
				catch (JMSException jmse) {
					throw TibjmsJMSContext._buildJMSRuntimeException(jmse);
				}

			}

			// Removes the head; a null result means the queue was empty.
			TibjmsMessage msg = (TibjmsMessage)_msgQueue.get();
			
			if (msg != null)
			{
				// Messages with link type -1 are not counted against either flow counter.
				if (msg._linkType != -1)
					_fc[msg._linkType].consumed++;
				_needQuery = false;
				_hadMessage = true;
			}
			else
			{
				// _needQuery becomes true only on the first empty poll after a message was
				// returned. Example: hadMessage true and an empty poll give needQuery true and
				// hadMessage false; a second empty poll gives needQuery false.
				_needQuery = _hadMessage;
				_hadMessage = false;
			}
				
			return msg;
		}
	}

	Message _receive(long timeout, Class<?> cls)
		throws JMSException
	{
		synchronized(_lock)
		{
			// Only the closed check holds _lock; the session call below runs without it, so a
			// waiting receive does not block _addMessage.
			if (_isClosed())
				throw new javax.jms.IllegalStateException("Consumer is closed");
		} 
		return _session._receive(this, timeout, cls);
	}
	
	void _clearMessages()
	{   
		synchronized(_lock)
		{
			_msgQueue.clear();
	
			// Resets both flow counters along with the queue.
			for (int i = 0; i < _fc.length; i++)
			{
				_fc[i].consumed = 0;
				_fc[i].request  = 0;
			}
		}
	}

    /**
    ** Close this consumer, detach it from the session and drop its
    ** pending messages and listener.
    **/
    private void _close() throws JMSException
    {
		int doClose = 0;

		// Only the first caller to reach this block finds the consumer open and goes on to detach
		// it; later calls return at once, as do calls made after the session has closed.
		synchronized(_lock)
		{	
			if (_closed || _session._closed)
				return;

			_closed = true;
			doClose = 1;
		}

		if (doClose != 0)
		{
			// The consumer is detached from the session before its buffered messages and listener
			// are dropped.
			_session._closeConsumer(this);

			_clearMessages();
			_listener = null;
		}
    }


// ----------------------------------------------------------------------
// Constructor
// ----------------------------------------------------------------------

	TibjmsMessageConsumer(TibjmsxSessionImp    session,
                        TibjmsDestination     dest,
                        String          selector,
			String	subscriptionName,
		boolean durable,
		boolean isShared,
			boolean noLocal)
	{
		_session     = session;
		_destination = dest;
		_selector    = selector;
		_noLocal     = noLocal;
		// Anything that is not a Queue, such as a Topic, leaves _isQueue false.
		_isQueue     = (dest instanceof Queue) ? true : false;

		if (isShared)
		{
			_isShared = true;
		}


		_subName = subscriptionName;
		// The subscription name is kept in _subName in every case, but it becomes the durable name
		// only for durable subscriptions.
		_durableName = (durable)? subscriptionName:null;
	}


	/**
	 * Builds a label such as SharedTopicSubscriber for a shared topic subscriber, or Consumer when
	 * the object is neither a TopicSubscriber nor a QueueReceiver.
	 */
	protected String _getTypeStr()
	{
		String tag = "";

		if (_isShared)
			tag = "Shared";

		String typeStr;

		if (this instanceof javax.jms.TopicSubscriber) 
			typeStr = tag+"TopicSubscriber";
		else if (this instanceof javax.jms.QueueReceiver)
			typeStr = tag+"QueueReceiver";
		else
			typeStr = tag+"Consumer";

		return typeStr;
	}
        

// ----------------------------------------------------------------------
// MessageConsumer class API
// ----------------------------------------------------------------------

	public String getMessageSelector() throws JMSException
    {
        // Every getter here throws IllegalStateException once the consumer or its session is
        // closed.
        if (_closed || _session._closed)
            throw new javax.jms.IllegalStateException("Consumer is closed");
		return _selector;
    }


	public MessageListener getMessageListener() throws JMSException
	{
        if (_closed || _session._closed)
            throw new javax.jms.IllegalStateException("Consumer is closed");
		return _listener;
	}


	public void setMessageListener(MessageListener listener)
		throws JMSException
	{
        if (_closed || _session._closed)
            throw new javax.jms.IllegalStateException("Consumer is closed");

		TibjmsxSessionImp sess = _session;

        if (sess != null)
        {
 			// The session stores the listener and decides how it is driven.
 			sess._setListener(this, listener);

			// let us know that when a message listener has been set 
			// (or removed) we must redo a pending receive
			if (listener == null)
			{
				// After this reset, the next empty _getNextMessage sets _needQuery again.
				_hadMessage = true;
				_needQuery  = false;
			}    
        }

		if (_session._connection._traceTarget != 0) 
		{
			TibjmsxTrace.write(_session._connection._traceTarget,
			"MsgConsumer SetMessageListener conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} lsnr={3}",
			new Object[]{
			_session._connection._connid,
			_session._sessid,
			_consid,
			listener != null ? "{set}" : "{not set}"});
		}

	}

	public Message receive()
		throws JMSException
	{

		if (_session._connection._traceTarget != 0) 
		{
			TibjmsxTrace.write(_session._connection._traceTarget,
				"before Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##}",
				new Object[]{
				"", 
				_session._connection._connid,
				_session._sessid,
				_consid});

		}

		// Passes timeout 0 and no body class, so the body checks in _getNextMessage are skipped.
		Message msg = _receive(0, null);

		if (_session._connection._traceTarget != 0) 
		{
			if (msg != null)
			{
				TibjmsxTrace.write(_session._connection._traceTarget,
				"after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} seqid={4,number,###0.##} msgid={5}",
				new Object[]{
				"",
				_session._connection._connid,
				_session._sessid,
				_consid,
				((TibjmsMessage)msg)._sequenceID,
				((TibjmsMessage)msg)._JMSMessageID != null ? ((TibjmsMessage)msg)._JMSMessageID : "{not set}"});
			}
			else
			{
				TibjmsxTrace.write(_session._connection._traceTarget,
				"after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} no msg received",
				new Object[]{
				"",
				_session._connection._connid,
				_session._sessid,
				_consid});
			}
		}
		return msg;
	}

	public Message receive(long timeout)
		throws JMSException
	{
		// Negative timeouts are rejected, leaving -1 to receiveNoWait, which passes it below.
		if (timeout < 0)
			throw new IllegalArgumentException("negative timeout");

		if (_session._connection._traceTarget != 0) 
		{
			TibjmsxTrace.write(_session._connection._traceTarget,
				"before ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##}",
				new Object[]{
				_session._connection._connid,
				_session._sessid,
				_consid,
				timeout});

		}

		Message msg = _receive(timeout, null);

		if (_session._connection._traceTarget != 0) 
		{
			if (msg != null)
			{
				TibjmsxTrace.write(_session._connection._traceTarget,
				"after ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##} seqid={4,number,###0.##} msgid={5}",
				new Object[]{
				_session._connection._connid,
				_session._sessid,
				_consid,
				timeout,
				((TibjmsMessage)msg)._sequenceID,
				((TibjmsMessage)msg)._JMSMessageID != null ? ((TibjmsMessage)msg)._JMSMessageID : "{not set}"});
			}
			else
			{
				TibjmsxTrace.write(_session._connection._traceTarget,
				"after ReceiveTimeout conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} timeout={3,number,###0.##} no msg received",
				new Object[]{
				_session._connection._connid,
				_session._sessid,
				_consid,
				timeout});
			}
		}
		return msg;
	}

	public Message receiveNoWait()
		throws JMSException
	{
		if (_session._connection._traceTarget != 0) 
		{
			TibjmsxTrace.write(_session._connection._traceTarget,
				"before Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##}",
				new Object[]{
				"NoWait",
				_session._connection._connid,
				_session._sessid,
				_consid});

		}

		// -1 marks the no-wait form of _receive.
		Message msg = _receive(-1, null);

		if (_session._connection._traceTarget != 0) 
		{
			if (msg != null)
			{
				TibjmsxTrace.write(_session._connection._traceTarget,
				"after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} seqid={4,number,###0.##} msgid={5}",
				new Object[]{
				"NoWait",
				_session._connection._connid,
				_session._sessid,
				_consid,
				((TibjmsMessage)msg)._sequenceID,
				((TibjmsMessage)msg)._JMSMessageID != null ? ((TibjmsMessage)msg)._JMSMessageID : "{not set}"});
			}
			else
			{
				TibjmsxTrace.write(_session._connection._traceTarget,
				"after Receive{0} conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} no msg received",
				new Object[]{
				"NoWait",
				_session._connection._connid,
				_session._sessid,
				_consid});
			}
		}
		return msg;
	}

    /**
    ** Close (delete) this consumer
    **/

    public void close()
	throws JMSException
	{
		if (_session._connection._traceTarget != 0) 
		{
			// The trace line is written before _close, even when the consumer is already closed.
			TibjmsxTrace.write(_session._connection._traceTarget,
			"Consumer Close conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##}",
			new Object[]{
			_session._connection._connid,
			_session._sessid,
			_consid});
		}

        _close();
	}
// ------------------------------------------------------------------------
// Other class API
// ------------------------------------------------------------------------

	public Destination _getDest()
		throws JMSException
	{
        if (_closed || _session._closed)
            throw new javax.jms.IllegalStateException("Consumer is closed");
		// return the destination by reference - OK since only a topic or queue
		return _destination;
	}

	public String toString()
	{
		String str = "";

		try
		{
			if (this instanceof javax.jms.TopicSubscriber)
			{
				// For topic subscribers the durable name is shown when present, otherwise the
				// subscription name when shared, followed by the noLocal flag.
				str = _getTypeStr()+"[topic="+((Topic)_destination).getTopicName();

				if (_durableName != null)
					str += ", durable="+_durableName;
				else if (_isShared)
					str += ", name="+_subName;

				str += ", noLocal="+_noLocal;
				str += "]";

			}
			else
				str =  _getTypeStr()+"[queue="+((Queue)_destination).getQueueName()+"]";
		}

		catch (JMSException e)
		{
		}

		return str;
	}
}
