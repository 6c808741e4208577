package com.tibco.tibjms;

import java.util.HashMap;
import java.util.Iterator;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * The TibjmsMessageProducer class implements the JMS MessageProducer interface
 * and implements other methods that are specific to EMS providers. The EMS
 * provider method are used to implements some of the JMS TopicPublisher and
 * QueueSender methods. Please refer to the JMS and EMS documentation for
 * details about the usage of the producer methods.
 */

public class TibjmsMessageProducer
		implements MessageProducer, TibjmsxConst, TibjmsxLinkSendCallback {
	/**
	 * Fixed destination set at construction; null means every send must name its destination, and
	 * then rate data is kept per destination address in maps.
	 */
	TibjmsDestination	_destination = null;
	protected TibjmsxSessionImp _session = null;
	boolean				_disableMsgID = false;
	boolean				_disableMsgTimestamp = false;
	int					_deliveryMode = DeliveryMode.PERSISTENT;
	int					_priority = Message.DEFAULT_PRIORITY;
	long				_ttl = 0;
	long				_deliveryDelay = 0;
	long				_prodid = 0;
	int					_npsend_mode = 0;
	Object				_lock = new Object();
	boolean				_closed = false;
	/**
	 * Holds a single TibjmsxMRD when _destination is set, otherwise a HashMap keyed by topic
	 * address, so its type depends on whether the producer has a fixed destination.
	 */
	Object				_trateData = null;	// rate data of the fixed destination, or per-topic rate data
	Object				_qrateData = null;	// per-queue rate data
	long				_lastCleanupMRD = 0;
	/**
	 * Cleanup runs at most once per 3000 ms, and an entry is dropped once its fc_time is at least
	 * 3000 ms old.
	 */
	static final long	_FC_CLEANUP_TIME = 3000;    // ms between cleanups
	/**
	 * Also used as the map size threshold: per-destination maps with fewer than 1024 entries are
	 * never pruned.
	 */
	static final int	_FC_MAX_MSGS = 1024;
	static final int	_FC_MAX_BYTES = 65536;
	static final long	_FC_MAX_INTERVAL = 250;
	
	TibjmsCompletionEventProcessor 	_clEventProcessor = null;
	Message 						_asyncMessage = null;
	CompletionListener				_asyncCompletionListener = null;
	
	//------------------------------------------------------------------------
	// I/O Primitives
	//------------------------------------------------------------------------

	// get the flow control data for the given destination mesage. Create one
	// if needed.
	TibjmsxMRD _getMRD(TibjmsMessage msg, boolean create) {
		HashMap hashmap = null;
		TibjmsxMRD md = null;
		
		// if the producer was created on a destination, then use the producers
		// rate data for flow control.
		if (_destination != null) {
			// With a fixed destination one rate record serves every message, so the message's own
			// destination is not looked at.
			if (_trateData == null && create) {
				_trateData = new TibjmsxMRD();
			}
			return (TibjmsxMRD)_trateData;
		}
		// check if topic or queue
		if (msg._JMSDestination instanceof Topic) {
			// Topic and queue rate data are kept in separate maps, so a topic and a queue with the
			// same address do not share flow control data.
			if (_trateData == null) {
				if (!create) {
					return null;
				}
				_trateData = new HashMap();
			}
			hashmap = (HashMap)_trateData;
		} else {
			if (_qrateData == null) {
				if (!create) {
					return null;
				}
				_qrateData = new HashMap();
			}
			hashmap = (HashMap)_qrateData;
		}
		
		// get destination flow control data
		md = (TibjmsxMRD)hashmap.get(((TibjmsDestination)msg._JMSDestination)._address);
		// With create false, a lookup never allocates; callers get null for a destination that has
		// not been seen yet.
		if (md == null) {
			if (!create) {
				return null;
			}
			md = new TibjmsxMRD();
			hashmap.put(((TibjmsDestination)msg._JMSDestination)._address, md);
		}
		return md;
	}

	// cleanup stale rate data. check for expired objects if too much time has
	// elapsed they will be removed.
	void _cleanupMRD(long now) {
		// no cleanup needed if destination has been set
		if (_destination != null) {
			return;
		}
		
		// Zero means the caller has no timestamp, so the clock is read here.
		if (now == 0) {
			now = System.currentTimeMillis();
		}
		// The first call only starts the interval, so nothing is pruned until at least 3000 ms
		// after the first cleanup call.
		if (_lastCleanupMRD == 0) {
			_lastCleanupMRD = now;
			return;
		}
		// if we haven't waited long enough, then skip
		if ((now - _lastCleanupMRD) < _FC_CLEANUP_TIME) {
			return;
		}
		_lastCleanupMRD = now;
		_cleanupMRDHash(_trateData, now);
		_cleanupMRDHash(_qrateData, now);
	}
	
	// cleanup the per-destination rate data of this producer once the map has
	// grown large. entries without a time are stamped with the current time,
	// entries whose time is older than the cleanup interval are removed.
	void _cleanupMRDHash(Object data, long now) {
		HashMap hashmap = null;
		TibjmsxMRD md = null;
		Iterator it = null;
		
		// A fixed-destination producer stores a single TibjmsxMRD here, not a map, so that case is
		// skipped.
		if (data == null || (!(data instanceof HashMap))) {
			return;
		}
		hashmap = (HashMap)data;
		// Small maps are left alone; for example, a map of 1023 entries is never scanned.
		if (hashmap.size() < _FC_MAX_MSGS) {
			return;
		}
		it = hashmap.keySet().iterator();
		while (it.hasNext()) {
			md = (TibjmsxMRD)hashmap.get((String)it.next());
			// A zero fc_time is stamped rather than removed, so an entry lasts at least one more
			// full interval before it can be dropped.
			if (md.fc_time == 0) {
				md.fc_time = now;
				continue;
			}
			if ((now - md.fc_time) >= _FC_CLEANUP_TIME) {
				// Removal goes through the iterator so the keySet walk is not invalidated.
				it.remove();
			}
		}
	}

	boolean _isClosed() {
		// A producer also counts as closed once its session is closed, even if close() was never
		// called on it.
		return (_closed || _session._closed);
	}

	/**
	 * Shared path for every send overload; useDest says whether the caller passed a destination,
	 * and useQOS only selects the trace format.
	 */
	TibjmsMessage _publish(Destination destination, Message message,
			boolean useDest, int deliveryMode, int priority, long ttl,
			boolean useQOS, CompletionListener listener) 
					throws JMSException
	{
		TibjmsDestination	dest = null;
		TibjmsMessage		firemessage = null;
		boolean 			hasForeignMessage = false;
		long 				timestamp = 0;
		
		// Validation, header stamping and the session send all happen under _lock, so sends, close
		// and async setup on one producer are serialized.
		synchronized (_lock) {
			if (_isClosed()) {
				throw new javax.jms.IllegalStateException("Producer is closed");
			}

			if (useDest) {
				if (destination == null) {
					throw new javax.jms.InvalidDestinationException("Destination not specified");
				}
				// A producer bound to a destination rejects a per-send destination instead of
				// overriding it.
				if (_destination != null) {
					throw new java.lang.UnsupportedOperationException("Illegal to use destination for this producer");
				}
				
				// in a transacted session, check the destination with the
				// server by creating and closing a temporary producer on it
				if (Tibjmsx.TXSendDestCheck && _session.getTransacted()) {
					// The temporary producer exists only so that creating it checks the
					// destination; it is closed at once.
					TibjmsMessageProducer prod = (TibjmsMessageProducer)_session.createProducer(destination);
					prod.close();
				}
			} else if (_destination == null) {
				throw new java.lang.UnsupportedOperationException("A destination is required for this producer");
			}
			
			if (destination != null && (!(destination instanceof TibjmsDestination))) {
				throw new javax.jms.InvalidDestinationException("Foreign destinations not supported");
			}

			// destination is null only on the default-destination path, where _destination was
			// already checked to be non-null.
			dest = destination == null ? _destination : (TibjmsDestination)destination;
			
			if (message == null) {
				throw new javax.jms.MessageFormatException("Null message object");
			}
			if (!Tibjmsx.checkDeliveryMode(deliveryMode, this)) {
				throw new javax.jms.JMSException("Invalid delivery mode: " + deliveryMode);
			}
			if (priority < 0 || priority > 9) {
				throw new javax.jms.JMSException("Invalid priority value: " + priority);
			}
			if (ttl < 0) {
				throw new javax.jms.JMSException("Invalid time to live value: " + ttl);
			}
			
			// Non-provider messages are converted into a copy; headers are written back to the
			// caller's object after the send.
			if (message instanceof TibjmsMessage) {
				firemessage = (TibjmsMessage)message;
			} else {
				firemessage = TibjmsMessage._convertForeign(message);
				hasForeignMessage = true;
			}

			// tag the message with the id of this producer
			firemessage._prodid = _prodid;
	
			// set message fields for any message field setter that is disabled
			firemessage._JMSPriority = priority;
			firemessage._JMSDeliveryMode = deliveryMode;
			firemessage._JMSDestination = dest;
			if (!_disableMsgID) {
				// The id is the session prefix followed by a per-client sequence number.
				firemessage._JMSMessageID = _session._msgid + Tibjmsx.getClientIDSeq();
			} else {
				// the id could have previously been set, so clear it out now.
				firemessage._JMSMessageID = null;
			}

			timestamp = System.currentTimeMillis();
			// Header times use the clock adjusted by the connection's UTC offset, while the raw
			// local time is what goes to _session._publish.
			long timestampAdj = timestamp + _session._connection._getUTCoffset();  // utcMillis
			// A timestamp is still stamped when timestamps are disabled but a delivery delay is
			// set.
			if (!_disableMsgTimestamp || _deliveryDelay != 0) {
				firemessage._JMSTimestamp = timestampAdj;
			} else {
				// the timestamp could have previously been set, so clear it out now.
				firemessage._JMSTimestamp = 0;
			}

			// if no delay has been set for the publisher, we start the
			// delivery time at the published time
			firemessage._JMSDeliveryTime = timestampAdj + _deliveryDelay;
			if (_deliveryDelay != 0) {
				firemessage._userSetdeliveryTime = true;
			}
			
			// A ttl of 0 means the message never expires; otherwise, with the adjusted time at
			// 1000 and a ttl of 60000, expiration is 61000.
			if (ttl == 0) {
				firemessage._JMSExpiration = 0;
			} else {
				firemessage._JMSExpiration = timestampAdj + ttl;
			}
			
			// The completion event processor is created on the first send that has a listener and
			// then stays for the producer's life.
			if (listener != null) {
				if (_clEventProcessor == null) {
					_enableAsyncSending();
				}
			}

			_session._publish(this, firemessage, timestamp, listener);

			// if this was a foreign message, we need to set the jms headers in the message passed in
			if (hasForeignMessage) {
				message.setJMSPriority(firemessage.getJMSPriority());
				message.setJMSDeliveryMode(firemessage.getJMSDeliveryMode());
				message.setJMSDestination(firemessage.getJMSDestination());
				message.setJMSMessageID(firemessage.getJMSMessageID());
				message.setJMSTimestamp(firemessage.getJMSTimestamp());
				message.setJMSExpiration(firemessage.getJMSExpiration());
				message.setJMSDeliveryTime(firemessage.getJMSDeliveryTime());
			}
		}

		// Tracing happens outside _lock so that trace output does not hold up other sends.
		if (_session._connection._traceTarget != 0) {
			if (destination == null && !useQOS) {
				TibjmsxTrace.write(_session._connection._traceTarget,
						"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4}",
						new Object[] {
								_getTypeStr(),
								Long.valueOf(_session._connection._connid),
								Long.valueOf(_session._sessid),
								Long.valueOf(_prodid),
								firemessage._JMSMessageID != null ? firemessage._JMSMessageID : "{not set}" });
			} else if (destination == null && useQOS) {
				TibjmsxTrace.write(_session._connection._traceTarget,
						"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} msgid={4} dlvmode={5,number,###0.##} pri={6,number,###0.##} ttl={7,number,###0.##}",
						new Object[] {
								_getTypeStr(),
								Long.valueOf(_session._connection._connid),
								Long.valueOf(_session._sessid),
								Long.valueOf(_prodid),
								firemessage._JMSMessageID != null ? firemessage._JMSMessageID : "{not set}",
								Integer.valueOf(deliveryMode),
								Integer.valueOf(priority),
								Long.valueOf(ttl)
							});
			} else if (destination != null && !useQOS) {
				TibjmsxTrace.write(_session._connection._traceTarget,
						"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5}",
						new Object[] {
								_getTypeStr(),
								Long.valueOf(_session._connection._connid),
								Long.valueOf(_session._sessid),
								Long.valueOf(_prodid),
								dest._address,
								firemessage._JMSMessageID != null ? firemessage._JMSMessageID : "{not set}"
								});
			} else if (destination != null && useQOS) {
				TibjmsxTrace.write(_session._connection._traceTarget,
						"{0} Send conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##} dest={4} msgid={5} dlvmode={6,number,###0.##} pri={7,number,###0.##} ttl={8,number,###0.##}",
						new Object[] {
								_getTypeStr(),
								Long.valueOf(_session._connection._connid),
								Long.valueOf(_session._sessid),
								Long.valueOf(_prodid),
								dest._address,
								firemessage._JMSMessageID != null ? firemessage._JMSMessageID : "{not set}",
								Integer.valueOf(deliveryMode),
								Integer.valueOf(priority),
								Long.valueOf(ttl)
							});
			}
		}
		
		// finally return our jmsx message to the caller
		return firemessage;
	}

	//------------------------------------------------------------------------
	// Constuctor
	//------------------------------------------------------------------------
	TibjmsMessageProducer(TibjmsxSessionImp sessionimp, long id, TibjmsDestination dest)
	        throws JMSException {
		_session = sessionimp;
		_destination = dest;
		_prodid = id;
	}

	//------------------------------------------------------------------------
	// Public methods
	//------------------------------------------------------------------------

	// Name of the producer type, used in trace output
	protected String _getTypeStr() {
		String typestr = "";
		
		if (this instanceof TopicPublisher) {
			typestr = "TopicPublisher";
		} else if (this instanceof QueueSender) {
			typestr = "QueueSender";
		} else typestr = "Producer";
		
		return typestr;
	}
	
	// Retrieve destination information for this producer. exception is thrown
	// on any failure. see jms docs.
	@Override
	public Destination getDestination() throws JMSException {
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
	
		return _destination;
	}

	// Set the disable message id flag. if turned on an id will be not be
	// appended to messages sent with this producer. exception is thrown
	// on any failure. see jms docs.
	@Override
	public void setDisableMessageID(boolean disableMessageID) throws JMSException {
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		} else {
			_disableMsgID = disableMessageID;
		}
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget,
					"Producer Set DisableMessageId={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
					new Object[] {
							_disableMsgID ? "true" : "false",
							Long.valueOf(_session._connection._connid),
							Long.valueOf(_session._sessid),
							Long.valueOf(_prodid) });
		}
	}

	// Get the disable message id flag. exception is thrown on any failure.
	// see jms docs.
	@Override
	public boolean getDisableMessageID() throws JMSException {
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
	
		return _disableMsgID;
	}

	// Set the disable message timestamp flag. if turned on then no time
	// stamp will be set on messages sent with this producer. exception
	// is thrown on any failure. see jms docs.
	@Override
	public void setDisableMessageTimestamp(boolean disableMessageTimestamp) throws JMSException {
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		} else {
			_disableMsgTimestamp = disableMessageTimestamp;
		}
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget,
					"Producer Set DisableTimeStamp={0} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
					new Object[] {
							_disableMsgTimestamp ? "true" : "false",
							Long.valueOf(_session._connection._connid),
							Long.valueOf(_session._sessid),
							Long.valueOf(_prodid) });
		}
	}

	// Get the disable message timestamp flag. exception is thrown on any
	// failure. see jms docs.
	@Override
	public boolean getDisableMessageTimestamp() throws JMSException {
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
	
		return _disableMsgTimestamp;
	}

	// Set the delivery mode for messages sent using the producer. exception is
	// thrown on any failure. see jms docs.
	@Override
	public void setDeliveryMode(int deliveryMode) throws JMSException {
		// Arguments are checked before the closed state, so a bad value reports that error even on
		// a closed producer.
		if (!Tibjmsx.checkDeliveryMode(deliveryMode, this)) {
			throw new javax.jms.JMSException("Invalid delivery mode");
		}
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_deliveryMode = deliveryMode;
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget,
					"Producer Set DeliveryMode={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
					new Object[] {
							Integer.valueOf(deliveryMode),
							Long.valueOf(_session._connection._connid),
							Long.valueOf(_session._sessid),
							Long.valueOf(_prodid) });
		}
	}

	// Get the delivery mode for messages sent using the producer. exception is
	// thrown on any failure. see jms docs.
	@Override
	public int getDeliveryMode() throws JMSException {
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
	
		return _deliveryMode;
	}

	// Set the priority for messages sent using the producer. exception is
	// thrown on any failure. see jms docs.
	@Override
	public void setPriority(int priority) throws JMSException {
		if (priority < 0 || priority > 9) {
			throw new javax.jms.JMSException("Invalid priority value: " + priority);
		}
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_priority = priority;
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget,
					"Producer Set Priority={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
					new Object[] {
							Integer.valueOf(_priority),
							Long.valueOf(_session._connection._connid),
							Long.valueOf(_session._sessid),
							Long.valueOf(_prodid) });
		}
	}

	// Get the priority for messages sent using the producer. exception is
	// thrown on any failure. see jms docs.
	@Override
	public int getPriority() throws JMSException {
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
	
		return _priority;
	}

	// Set the time to live for messages sent using the producer. exception is
	// thrown on any failure. see jms docs.
	@Override
	public void setTimeToLive(long ttl) throws JMSException {
		if (ttl < 0) {
			// Unlike a per-send ttl, which raises JMSException, a negative default here raises
			// IllegalArgumentException.
			throw new java.lang.IllegalArgumentException("Negative value");
		}
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_ttl = ttl;
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget,
					"Producer Set TimeToLive={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
					new Object[] {
							Long.valueOf(_ttl),
							Long.valueOf(_session._connection._connid),
							Long.valueOf(_session._sessid),
							Long.valueOf(_prodid) });
		}
	}

	// Get the time to live for messages sent using the producer. exception is
	// thrown on any failure. see jms docs.
	@Override
	public long getTimeToLive() throws JMSException {
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}

		return _ttl;
	}

	// Set a delay in delivery time for this producers messages.
	@Override
	public void setDeliveryDelay(long deliveryDelay) throws JMSException {
		if (deliveryDelay < 0) {
			throw new java.lang.IllegalArgumentException("Negative value");
		}
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}
		_deliveryDelay = deliveryDelay;
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget,
					"Producer Set DeliveryDelay={0,number,###0.##} conn={1,number,###0.##} sess={2,number,###0.##} prod={3,number,###0.##}",
					new Object[] {
							Long.valueOf(_deliveryDelay),
							Long.valueOf(_session._connection._connid),
							Long.valueOf(_session._sessid),
							Long.valueOf(_prodid) });
		}
	}

	// Get the time delay for messages sent using the producer. exception is
	// thrown on any failure. see jms docs.
	@Override
	public long getDeliveryDelay() throws JMSException {
		if (_isClosed()) {
			throw new javax.jms.IllegalStateException("Producer is closed");
		}

		return _deliveryDelay;
	}

	// Send a message to a destination. exception is thrown on any failure. see
	// jms docs.
	// @param destination the destination to receive the message
	// @param message is the message to send
	@Override
	public void send(Destination destination, Message message)
	        throws JMSException {
		_publish(destination, message, true, _deliveryMode, _priority, _ttl, false, null);
	}

	// Send a message to a destination. exception is thrown on any failure. see
	// jms docs.
	// @param destination the destination to receive the message
	// @param message is the message to send
	// @param deliveryMode message delivery mode
	// @param ttl time to live for the message
	@Override
	public void send(Destination destination, Message message, int deliveryMode, int priority, long ttl)
	        throws JMSException {
		_publish(destination, message, true, deliveryMode, priority, ttl, true, null);
	}

	// Send a message to the default destination. exception is thrown on any
	// failure. see jms docs.
	// @param message is the message to send
	@Override
	public void send(Message message) throws JMSException {
		_publish(null, message, false, _deliveryMode, _priority, _ttl, false, null);
	}

	// Send a message to the default destination. exception is thrown on any
	// failure. see jms docs.
	// @param message is the message to send
	// @param deliveryMode message delivery mode
	// @param ttl time to live for the message
	@Override
	public void send(Message message, int deliveryMode, int priority, long ttl)
	        throws JMSException {
		_publish(null, message, false, deliveryMode, priority, ttl, true, null);
	}

	// Send a message to a destination. exception is thrown on any failure. see
	// jms docs.
	// @param destination the destination to receive the message
	// @param message is the message to send
	// @param listener completion listener to be notified of message delivery to the server
	@Override
	public void send(Destination destination, Message message, CompletionListener listener) 
			throws JMSException 
	{
		// Async overloads require a listener; passing null here would otherwise silently make a
		// synchronous send.
		if (listener == null) {
			throw new IllegalArgumentException("null completion listener");
		}
		_publish(destination, message, true, _deliveryMode, _priority, _ttl, false, listener);
	}

	// Send a message to a destination. exception is thrown on any failure. see
	// jms docs.
	// @param destination the destination to receive the message
	// @param message is the message to send
	// @param deliveryMode message delivery mode
	// @param ttl time to live for the message
	// @param listener completion listener to be notified of message delivery to the server
	@Override
	public void send(Destination destination, Message message, 
			int deliveryMode, int priority, long ttl, CompletionListener listener) 
					throws JMSException 
	{
		if (listener == null) {
			throw new IllegalArgumentException("null completion listener");
		}
		_publish(destination, message, true, deliveryMode, priority, ttl, true, listener);
	}

	// Send a message to the default destination. exception is thrown on any
	// failure. see jms docs.
	// @param message is the message to send
	// @param listener completion listener to be notified of message delivery to the server
	@Override
	public void send(Message message, CompletionListener listener) 
			throws JMSException
	{
		if (listener == null) {
			throw new IllegalArgumentException("null completion listener");
		}
		_publish(null, message, false, _deliveryMode, _priority, _ttl, false, listener);
	}

	// Send a message to the default destination. exception is thrown on any
	// failure. see jms docs.
	// @param message is the message to send
	// @param deliveryMode message delivery mode
	// @param ttl time to live for the message
	// @param listener completion listener to be notified of message delivery to the server
	@Override
	public void send(Message message, int deliveryMode, int priority, long ttl, CompletionListener listener) 
			throws JMSException
	{
		if (listener == null) {
			throw new IllegalArgumentException("null completion listener");
		}
		_publish(null, message, false, deliveryMode, priority, ttl, true, listener);
	}

	// Close the message producer. exception is thrown on any failure. see jms
	// docs.
	@Override
	public void close() throws JMSException {
		// 5 is the index of the close action
		_checkLegalAPIUse(5);
		synchronized (_lock) {
			// A second close, or a close after the session is closed, returns without tracing or
			// releasing anything.
			if (_closed || _session._closed) {
				return;
			}
			_closed = true;
		}
		if (_session._connection._traceTarget != 0) {
			TibjmsxTrace.write(_session._connection._traceTarget,
					"Producer Close conn={0,number,###0.##} sess={1,number,###0.##} prod={2,number,###0.##}",
					new Object[] {
							Long.valueOf(_session._connection._connid),
							Long.valueOf(_session._sessid),
							Long.valueOf(_prodid) });
		}
		// Async teardown and session deregistration run outside _lock, after _closed is set, so
		// new sends already fail.
		_disableAsyncSending();
		_session._closeProducer(this);
	}

	@Override
	public String toString() {
		try {
			String dest = null;
			if (_destination == null) {
				if (this instanceof TopicPublisher) {
					dest = "topic=null";
				} else if (this instanceof QueueSender) {
					dest = "queue=null";
				} else {
					dest = "null";
				}
			} else {
				if (_destination instanceof Topic) {
					dest = "topic=" + ((Topic)_destination).getTopicName();
				} else if (_destination instanceof Queue) {
					dest = "queue=" + ((Queue)_destination).getQueueName();
				} else {
					dest = "destination=" + _destination.toString();
				}
			}
			return _getTypeStr() + "[" + dest + "]";
		} catch (JMSException e) {
			// Name lookups can throw, so a fixed label is returned instead of failing toString.
			return "MessageProducer";
		}
	}

	// true when completion listener support has been set up for this producer
	boolean _isAsyncSendingEnabled() 
	{
		return (_clEventProcessor != null);
	}

	// setup the producer to handle completion listeners. this method allocates
	// the completion event processor and registers the producer with the session
	private void _enableAsyncSending() 
	{
		if (_clEventProcessor == null) {
			_clEventProcessor = new TibjmsCompletionEventProcessor(this);
			_session._addAsyncProducer(this);
		}		
	}

	// disable completion listener handling. this method releases the completion
	// event processor and unregisters the producer from the session
	private void _disableAsyncSending() 
	{
		if (_clEventProcessor != null) {
			_clEventProcessor.close();
			_clEventProcessor = null;
			_session._removeAsyncProducer(this);
		}
	}
	
	// check to see if we are in a completion listener of this producer and
	// reject the given action if so
	private void _checkLegalAPIUse(int action) throws javax.jms.IllegalStateException 
	{
		// A thread-local is set while completion listeners run; null means the current thread is
		// not inside a listener.
		TibjmsxCallbackThreadInfo info = Tibjmsx.ListenerCallbackArgs.get();
		if (info == null)
			return;  // we are not in a listener call
		if (info.getProducer() == this) 
			throw new javax.jms.IllegalStateException("Illegal to " + TibjmsxCallbackThreadInfo.actions[action] + " in a completion listener.");			
	}
	
	// wait for all pending completion listeners to be called. 
	// waitForPending = whether or not to wait; quit now if false
	// disableAfter = whether or not to disable events
	void _waitForCompletionListeners(boolean waitForPending, boolean disableAfter ) {
		TibjmsBlockingCompletionEvent bevent = null;
		
		synchronized (_lock) {
			if (!_isAsyncSendingEnabled()) {
				return;
			}
			// A blocking marker is queued only if events are still pending, so an empty processor
			// returns without waiting.
			if (!_clEventProcessor.isEmpty() && waitForPending) {
				bevent = _clEventProcessor.addBlockingEvent();				
			}
		}
		
		if (bevent != null) {
			// do the wait. note that we must release the lock while
			// waiting.
			try {
				// Blocking happens outside _lock so that completion processing, which may need the
				// producer, can proceed.
				bevent.block();
			} catch (InterruptedException e) {
				// no recovery possible; the caller still sees the interrupt
				Thread.currentThread().interrupt();
			}
		}
		
		// finally, lastly, check for whether we should disable events 
		if (disableAfter) {
			synchronized (_lock) {
				// Disabling happens even when the wait was interrupted or skipped.
				_disableAsyncSending();
			}
		}
		
	}

	/**
	 * Stashes the listener and message for the next linkPreSend; these fields are single-slot and
	 * are overwritten by each async send.
	 */
	void _setAsyncSendData(TibjmsMessage msg, CompletionListener listener) {
		_asyncCompletionListener = listener;	
		_asyncMessage = msg;
	}
	
	//------------------------------------------------------------------------
	// linkSendCallback methods
	//------------------------------------------------------------------------

	@Override
	public void linkPreSend(TibjmsxResponse response) {
		// A completion event is registered only when the response has a positive id, meaning a
		// server reply is expected.
		if (response.id > 0) {
			response.completionEvent = _clEventProcessor.registerServerResponse(
					_asyncCompletionListener, _asyncMessage);		
		}
	}

	@Override 
	public boolean linkSendError(TibjmsxResponse response) {
		// Returning true lets the sending thread report the error itself; false hands it to the
		// completion event processor.
		if (response.completionEvent == null) {
			// no response registered for this send operation, thats OK
			return true; 
		}
		// A cancelled event will never fire its listener, so the caller's exception is the only
		// report of the failure.
		if (response.completionEvent.cancel()) {
			// success just propagate the exception thrown by the calling thread
			return true;
		}
		
		// if we were unable to cancel, let the completion event processor
		// handle the send error
		return false;
	}
	
}
