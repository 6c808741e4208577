/*
 * Implements a JMS session over the connection's request/response link, for both synchronous
 * receive and listener-driven delivery. The public JMS methods check their arguments and hand off
 * to underscore-prefixed helpers. Those helpers build control messages, send them under
 * _sessionLock, and update local state: the consumer vector, the async queue, the delivered list
 * or map, and the dups-ok ack buffer. Incoming messages enter through _postMessage. They leave
 * either through _receive and _getSyncMessage on the caller's thread, or through
 * _dispatchAsyncMessage, driven by a Dispatcher thread or run(). Wait and notify on _dispatchLock
 * hand work between these paths. Each consumed message is kept as a TibjmsxMsgId so that
 * acknowledge, commit, recover, rollback, close and XA rollback can report or clear it. Where the
 * code nests locks, _dispatchLock or _sessionLock is taken before _localLock, and _localLock
 * before _deliveredLock.
 */
package com.tibco.tibjms;

import java.io.EOFException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.Deflater;

import javax.jms.BytesMessage;
import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.transaction.xa.Xid;

//----------------------------------------------------------------------------
// TibjmsxSessionImp
//
// Implements the core Tibjms functionality for the tibjms Session objects
//
//----------------------------------------------------------------------------

class TibjmsxSessionImp implements TibjmsSession, TibjmsxConst
{
    /**
     * Owning connection; its _link carries every request this session sends, and its flags (trace
     * target, protocol version, temp-destination modes) select optional request properties.
     */
    TibjmsConnection         _connection = null;
    /**
     * Fixed by the constructor; chooses _confirmTransacted over _confirmNonTransacted and makes
     * _addDelivered keep the ordered list rather than the map.
     */
    boolean                  _transacted = false;

    // Indicates if a message has been sent to server in the current transaction
    boolean                  _tx_started = false; 
    /**
     * Holds the standard JMS modes or the extended values 22, 23 and 24 that the inline comments
     * name; getAcknowledgeMode reports SESSION_TRANSACTED instead whenever _transacted is set.
     */
    int                      _ackMode = Session.AUTO_ACKNOWLEDGE;
    /**
     * When true on a non-transacted session, delivered ids go into _deliveredMap keyed by message
     * cmid, so a single message can be confirmed or recovered on its own; otherwise _deliveredList
     * is used.
     */
    boolean                  _explicit = false;

    /**
     * Middle part of every temporary destination name this session creates, as in
     * "$TMP$.<uniqueid>.<seq>".
     */
    String                   _uniqueid = null;
    String                   _msgid = null;

    /**
     * Server-side session id, sent as the "sessid" property on nearly every request and written
     * into each ack and commit wire.
     */
    long                     _sessid = 0;
    /**
     * Together with _xarollback it makes _postMessage check arriving messages against the
     * delivered ids, and in _confirmNonTransacted it forces the confirm to wait for a reply.
     */
    boolean                  _ftmode = false;
    /**
     * Snapshot of _deliveredMax taken on a fault-tolerant switch or XA rollback; only arriving
     * messages with a sequence at or below it are checked for redelivery.
     */
    long                     _maxSequence = 0;

    // Highest sequence number delivered
    long                     _deliveredMax = 0;

    /**
     * Set once in _close under _sessionLock; most entry points read it to throw
     * IllegalStateException or to return quietly.
     */
    boolean                  _closed = false;
    /**
     * Copied from the dying flag in _close; a receive that wakes on a closed session throws the
     * connection's terminated text instead of returning null when this is set.
     */
    boolean                  _disconnected = false;
    /**
     * Starts true; _stop clears it and _start sets it again. While false, _getSyncMessage takes no
     * messages and _nextAsyncMessage returns null, so queued messages stay with their consumers.
     */
    boolean                  _started = true;
    /**
     * True while a session recover request is outstanding; _postMessage drops arriving messages
     * and _dispatchAsyncMessage dispatches nothing while it is set.
     */
    boolean                  _recover = false;

    /**
     * Session-wide listener; when set it takes priority over consumer listeners and makes _receive
     * illegal.
     */
    MessageListener          _listener = null;

    /**
     * All open consumers of the session, guarded by _localLock; _close and _onFTSwitch walk it,
     * and _getTempConsumer expects at most one entry.
     */
    Vector                   _consumers = new Vector();

    // Implementation of asyncronous consumer delivery

    TibjmsxDPQueue           _asyncQueue = null;

    /**
     * Guards _deliveredList, _deliveredMap and _redeliveredMap, and is also held while
     * _confirmTransacted builds the commit wire.
     */
    private Object           _deliveredLock = new Object();
    /**
     * Delivered ids in delivery order, created lazily by _addDelivered; confirms in list mode
     * cover every entry, and _confirmNonTransacted removes them from the front.
     */
    private LinkedList       _deliveredList = null;
    /**
     * Delivered ids keyed by Integer cmid, used only when the session is non-transacted and
     * explicit.
     */
    private HashMap          _deliveredMap = null;    //used for explicit ack
    /**
     * Index from Long sequence number to either one TibjmsxMsgId or an ArrayList of them, built by
     * _buildRedeliveredMap so redelivery checks avoid a linear scan; null means no index.
     */
    private HashMap          _redeliveredMap = null;

    /**
     * Thread that runs _dispatchAsyncMessage in a loop; created and stopped by
     * _processAsyncQueueChange, and compared with the current thread to allow or refuse receive,
     * close and stop from a callback.
     */
    Dispatcher               _dispatcher = null;
    /**
     * Whoever is currently waiting on _dispatchLock: the consumer blocked in receive, or this
     * session while the dispatcher waits. _postMessage uses it to decide whether to notify, and a
     * non-null value signals concurrent use.
     */
    Object                   _dispatchOwner = null;
    /**
     * Monitor for the hand-off between arriving messages and waiting receivers or the dispatcher;
     * _getSyncMessage and _getAsyncMessage must be called with it held because they wait on it.
     */
    private Object           _dispatchLock = new Object();
    /**
     * Serializes requests to the server, sends, acknowledgements and the check of _closed against
     * concurrent close.
     */
    Object                   _sessionLock = new Object();
    /**
     * Guards _consumers, _asyncQueue, the session listener and the consumers' pending message
     * queues.
     */
    private Object           _localLock = new Object();

    TibjmsxLongKey           _longKey = new TibjmsxLongKey();
    /**
     * Reply callback for commits, created only for transacted sessions; it clears the delivered
     * list once the server confirms the commit.
     */
    CommitCB                 _commitCB = null;

    /**
     * Guards the dups-ok batch held in _ackwire and _ackCount.
     */
    Object                   _ackwireLock = new Object();
    /**
     * Reused output stream for confirm and commit wires and, in dups-ok modes, for the batch of
     * acks not yet sent; buffers larger than 1024 bytes are replaced by a 256-byte one after use.
     */
    TibjmsxStream            _ackwire = null;
    /**
     * Number of (consumer id, sequence) pairs in the pending dups-ok batch; _processDupsOkAcks
     * sends the batch only when this is above zero.
     */
    int                      _ackCount = 0;
    /**
     * Start offset returned by TibjmsMessage.startControlWire, passed back to endControlWire to
     * finish the wire's length fields.
     */
    int                      _ackwireStart = 0;
    /**
     * Offset of the reserved length slot that follows the "seqs" type byte; it is filled in once
     * all pairs are written.
     */
    int                      _ackwireSeqLenPos = 0;
    /**
     * Offset where the sequence pairs begin; the written length is the end offset minus this
     * value.
     */
    int                      _ackwireSeqLenStart = 0;

    // Hidden session associated with the consumer of a connection consumer.
    // Messages confirmed by this session are removed from its delivered list.
    TibjmsxSessionImp        _connectionConsumerSession = null;
    /**
     * Consumer whose listener is running in _dispatchAsyncMessage; _closeConsumer, _stop and
     * _close wait on _dispatchLock until it returns to null.
     */
    Object                   _inConsumerSubmit = null;
    /**
     * Set by either _onXARollbackReply; like _ftmode it turns on the redelivery check in
     * _postMessage.
     */
    boolean                  _xarollback = false;
    /**
     * Marks an XA session; sends then use the second send mode argument 3 instead of 2, and type
     * strings in traces gain an "XA" prefix.
     */
    boolean                  _xa = false;
    /**
     * Set by _onFTSwitch when a switch happens inside an active XA transaction; _publish refuses
     * to send until _endXATransaction clears it.
     */
    boolean                  _xafailedover = false;
    boolean                  _xaActive = false;  // set while an xa transaction is active

    // provides the JMS 2.0 compliant DeliveryCount in JMSX properties
    boolean                  _jms20CompliantDeliveryCount = false;

    Object                   _ccRollbackLock = new Object();

    /**
     * Makes _onFTSwitch do its work only once; the first call sets it.
     */
    boolean                  _alreadyProcessedForFT = false;

    //List of all durable names for which a consumer in this session is active.
    Vector _activeDurables = new Vector();

    // List of all producers that have listeners assigned to them
    private LinkedList _asyncProducers = new LinkedList();

    // list of all Close Consumer requests that have been sent and server did not respond
    Object  _closeConsumerMapLock = new Object();
    /**
     * Close-consumer requests sent without waiting, keyed by their response id; entries leave when
     * a success reply arrives or the request is reported lost. _close clears it and sets it to
     * null.
     */
    private HashMap         _closeConsumerMap = new HashMap();
    //-----------------------------------------------------------------------
    // ConsumerCB
    //
    //  Building local structures for a new consumer after
    //  the server confirmed it was created
    //
    //  (error handling is done from the generic send mechanism)
    //-----------------------------------------------------------------------

    class ConsumerCB implements TibjmsxResponseCallback
    {
        /**
         * Reply callback that builds the local consumer once the server accepts a create-consumer
         * request; it carries the creation arguments so the consumer matches what was asked for.
         */
        TibjmsxSessionImp session = null;
        Destination dest = null;
        String subscriptionName = null;
        boolean isDurable = false;
        boolean isShared = false;
        String messageSelector = null;
        boolean noLocal = false;
        /**
         * Set only after onResponse fully succeeds; _createConsumer reads it after sendRequestMsg
         * returns and treats null as failure.
         */
        Object createdConsumer = null;
        long createdConsID = 0;

        ConsumerCB(TibjmsxSessionImp sessionImp, Destination destination,
            String subName, boolean isDurableVal, boolean isSharedVal, 
            String msgSelector, boolean noLocalVal)
        {
            session = sessionImp;
            dest = destination;
            subscriptionName = subName;
            isDurable = isDurableVal;
            isShared = isSharedVal;
            messageSelector = msgSelector;
            noLocal = noLocalVal;
        }

        /**
         * Runs on a reply to the create request; replies of any type other than 10 leave
         * createdConsumer null, so _createConsumer reports the error.
         */
        public void onResponse(TibjmsMessage response)
        {
            TibjmsMessageConsumer consumer = null;
            long consID = 0;

            if (response == null || response._type != 10)
                return;
            try
            {
                boolean isRouted = false;
                boolean noPrefetch;
                boolean newPrefetch;

                // consid becomes the consumer's server id; nopre and the presence of newnopre set
                // the initial prefetch flags that _processNoPrefetch and _stopConsumerReceive
                // later test.
                consID = response.getLongProperty("consid");
                noPrefetch = response.getBooleanProperty("nopre");
                newPrefetch = (response.getObjectProperty("newnopre") != null);

                // isrouted is read on its own; a JMSException there leaves isRouted false without
                // aborting creation.
                try
                {
                    isRouted = response.getBooleanProperty("isrouted");
                }
                catch(JMSException je) { }

                // The consumer is created here in the callback, so it exists and is registered
                // with the connection before _createConsumer returns.
                consumer = _addConsumerLocally(consID, session, dest, 
					subscriptionName, isDurable, isShared, messageSelector, noLocal);
                consumer._routed = isRouted;
                consumer._newNoPrefetch = newPrefetch;
                consumer._noPrefetch = noPrefetch;
                _connection._addConsumer(consumer);
                createdConsumer = consumer;
                createdConsID = consID;

                // For a durable, the connection hands back the message ids it already tracks under
                // that name; each is re-added as delivered to this session so that acks, recover
                // and close cover them. The name is added to _activeDurables only once.
                if (consumer._durableName != null)
                {
                    Vector midVector = new Vector();
                    _connection._loadDurable(consumer, consumer._durableName,
                                             midVector);
                    if (!_activeDurables.contains(consumer._durableName))
                    {
                        _activeDurables.add(consumer._durableName);
                    }
                    for (Iterator it = midVector.iterator(); it.hasNext();)
                    {
                        TibjmsxMsgId mid = (TibjmsxMsgId)it.next();

                        session._addDelivered(consumer, mid);
                    }
                }
            }
            catch (JMSException e)
            {
            }

            // A JMSException above leaves createdConsumer null, which _createConsumer turns into
            // "Failed to create consumer".
            return;
        }
    }

	/**
	 * Same as _addConsumerLocally but under _sessionLock, for callers that add a consumer outside
	 * the create-consumer reply callback.
	 */
	TibjmsMessageConsumer _addConsumer(long consID,
		TibjmsxSessionImp session, Destination dest, String subscriptionName,
                boolean isDurable, boolean isShared, 
		String messageSelector, boolean noLocal) 
	{
		synchronized (_sessionLock) 
		{
			return _addConsumerLocally(consID, session, dest, subscriptionName,
				   isDurable, isShared, messageSelector, noLocal);
		}
	}

	//-----------------------------------------------------------------------
	// _getTempConsumer
	//
	// Gets the single consumer of this session, used by the connection
	// consumer.
	//-----------------------------------------------------------------------

	TibjmsMessageConsumer _getTempConsumer()
	{
		// Returns the only consumer of a session that serves a connection consumer, null when
		// there is none; more than one is treated as an internal error.
		synchronized (_localLock) 
		{
			if (_consumers.size() > 1)
				throw new InternalError("More than one consumer for " +
					"ServerSession client");
			else if (_consumers.size() == 0)
				return null;
			else
				return (TibjmsMessageConsumer)_consumers.elementAt(0);
		}
	}

	//-----------------------------------------------------------------------
	// _startXATransaction and
	// _endXATransaction
	//-----------------------------------------------------------------------

	void _startXATransaction() 
	{
		// While _xaActive is set, _shouldWait never makes a send wait and _publish marks messages
		// as inside XA.
		synchronized (_localLock) 
		{
			_xaActive = true;
		}
	}

	/**
	 * Ending the transaction also clears _xafailedover, so sends refused after a fault-tolerant
	 * switch are allowed again.
	 */
	void _endXATransaction() 
	{
		synchronized (_localLock) 
		{
			_xafailedover = false;
			_xaActive = false;
		}
	}

	//-----------------------------------------------------------------------
	// _addConsumerLocally
	//
	// Establishes the consumer structure in this session
	//-----------------------------------------------------------------------

	private TibjmsMessageConsumer _addConsumerLocally(long consID,
		TibjmsxSessionImp session, Destination dest, String subscriptionName,
                boolean isDurable, boolean isShared,
		String messageSelector, boolean noLocal) 
	{
		// Builds the consumer object and links it into the session's structures without contacting
		// the server.
		TibjmsMessageConsumer consumer = null;

		// Any destination that is not a Topic is cast to TibjmsQueue, so callers must pass a
		// TibjmsTopic or TibjmsQueue.
		if (dest instanceof Topic)
			consumer = new TibjmsTopicSubscriber(session, (TibjmsTopic)dest,
				messageSelector, subscriptionName, isDurable, isShared, noLocal);
		else
			consumer = new TibjmsQueueReceiver(session, (TibjmsQueue)dest,
				messageSelector);

		consumer._consid = consID;

		// Consumers on "$sys.undelivered" are flagged so that the receive paths hand over expired
		// messages instead of dropping them.
		if (dest != null && dest instanceof TibjmsQueue &&
                ((TibjmsQueue)dest)._address != null &&
                ((TibjmsQueue)dest)._address.equals("$sys.undelivered"))
        {
			consumer._forUndelivered = true;
        }

		synchronized (_localLock) 
		{
			// When a session listener and async queue exist, a new consumer joins the queue so the
			// session listener also gets its messages; _processAsyncQueueChange may start the
			// dispatcher.
			_consumers.addElement(consumer);

			if (_asyncQueue != null && _listener != null)
			{
				_asyncQueue.add(consumer);
				_processAsyncQueueChange();
			}
		}

		// Each consumer holds one reference on a temporary destination; _closeConsumer and _close
		// subtract it again.
		if (dest != null && dest instanceof TibjmsTemporaryDestination)
			((TibjmsTemporaryDestination) dest)._addRefCount();

		return consumer;
	}

	//-----------------------------------------------------------------------
	// _createConsumer
	//-----------------------------------------------------------------------

	TibjmsMessageConsumer _createConsumer(Destination dest,
		String subname, String messageSelector, boolean noLocal,
		String consumerType) throws JMSException 
	{
            // Classic consumer creation: a non-null subscription name makes it durable; it is
            // never shared and never for a connection consumer.
            return _createConsumer( dest, subname, (subname != null),
                                    false, messageSelector, noLocal,
                                    false, consumerType);
        }

        /**
         * JMS 2.0 shared subscriptions: noLocal is always false here and the name goes out as a
         * shared (and optionally durable) subscription name.
         */
        TibjmsMessageConsumer _createSharedConsumer(Topic dest,
            String name, boolean isDurable, String messageSelector,
            String consumerType) throws JMSException
	{
            return _createConsumer( dest, name, isDurable, true,
                                    messageSelector, false, false, consumerType);
        }


	/**
	 * Validates the destination and subscription name, builds the create request, sends it
	 * synchronously and returns the consumer built by ConsumerCB. Multicast setup and tracing
	 * follow the reply.
	 */
	TibjmsMessageConsumer _createConsumer(Destination dest,
		String subname, boolean isDurable, boolean isShared,
		String messageSelector, boolean noLocal,
		boolean isForConnectionConsumer, String consumerType) throws JMSException 
	{
		TibjmsMessageConsumer consumer = null;
		TibjmsConnection connection = _connection;

		if (dest == null)
			throw new InvalidDestinationException("Destination is null");
		if (!(dest instanceof TibjmsDestination))
			throw new InvalidDestinationException("Can not send into " +
				"foreign destinations");

        // Durable or shared consumers need a non-empty name; for example a shared durable call
        // with "" fails with the durable message, since isDurable is tested first.
        if ((isDurable || isShared) && (subname == null || subname.length() == 0)) {
            if (isDurable)
                throw new JMSException("Durable name must be specified");
            throw new JMSException("Shared subscription name must be specified");
        }

		TibjmsDestination tibDest = (TibjmsDestination)dest;

		// The request gets a fresh response id so the link can match the server's reply to it.
		TibjmsMessage crMsg = new TibjmsMessage((byte)21,
				Tibjmsx.getResponseID(), 9);

		crMsg.setStringProperty("dest", tibDest.getAddress());

		// Queue destinations are sent as dtype 1 and all others as 2, the same numbering
		// _createTempDest uses.
		crMsg.setByteProperty("dtype",
			(tibDest instanceof TibjmsQueue) ? (byte)1 : (byte)2);
		crMsg.setLongProperty("sessid", _sessid);

		// Only links above protocol version 2 get "delay"; it is true exactly when no session
		// listener is set at creation time.
		if (connection != null &&
				connection._link.getProtocolVersion() > 2) 
		{
			crMsg.setBooleanProperty("delay", _listener == null);
		}

		// A durable sends "dname", adding "shsubisdur" when shared; a non-durable shared
		// subscription sends its name as "shsubname" instead.
		if (isDurable)
		{
			crMsg.setStringProperty("dname", subname);

            if (isShared) {
			    crMsg.setBooleanProperty("shsubisdur", true);
            }
		}
		else if (isShared)
		{
			crMsg.setStringProperty("shsubname", subname);
		}

		if (noLocal)
			crMsg.setBooleanProperty("nolocal", noLocal);

		if (isForConnectionConsumer)
			crMsg.setBooleanProperty("cc", isForConnectionConsumer);

		// Adds the selector text and its compiled bytes, so selector processing happens before the
		// request is sent.
		_processSelector(crMsg, messageSelector);

		// Response assignments needs to be synchronized
		TibjmsMessage response = null;
		// The closed check and temp-destination checks sit inside the lock that _close also takes
		// to set _closed, so a concurrent close cannot slip in between check and send.
		synchronized (_sessionLock)
		{
			if (_closed)
				throw new javax.jms.IllegalStateException("Session is closed");

			// A deleted temporary destination is refused, and when the connection tracks its own
			// temp destinations only those it knows are accepted.
			if (tibDest instanceof TibjmsTemporaryDestination) 
			{
				if (((TibjmsTemporaryDestination) tibDest)._isClosed())
					throw new javax.jms.IllegalStateException(
							"Deleted temporary destination");

				if (_connection._newTempDests &&
						!_connection._isValidTempDest(tibDest))
					throw new InvalidDestinationException(
							"Not a valid temporary destination");
			}

			ConsumerCB msgCB = new ConsumerCB(this, tibDest, subname,
				isDurable, isShared, messageSelector, noLocal);

			// Blocks up to the connection's request timeout; msgCB runs when the reply arrives and
			// builds the consumer before this call returns.
			response = _connection._link.sendRequestMsg(crMsg, 
					_connection._requestTimeout, msgCB);

			if (response == null || response._type != 10)
				throw Tibjmsx.buildException(response);

			consumer = (TibjmsMessageConsumer)msgCB.createdConsumer;
			if (consumer == null)
				throw new JMSException("Failed to create consumer");

			// A '>' or '*' anywhere in the address marks a wildcard consumer, for example
			// "orders.>" or "a.*.c".
			if ((tibDest._address.indexOf('>') != -1) || 
                            (tibDest._address.indexOf('*') != -1)) 
			{
				consumer._isWildcard = true;
			}

			// An "mc" property asks for multicast delivery; if setup throws, the new consumer is
			// closed again so no half-built consumer remains, and the error is passed on.
			if (response.propertyExists("mc")) 
			{
				// Initialize Multicast Consumer
				try 
				{
					_initializeMulticastConsumer(consumer,tibDest,response);
					consumer._createdAsMulticast = true;
				} 
				catch (JMSException je) 
				{
					try {
						consumer.close();
					} catch (JMSException je2) {}

					throw je;
				}
			}
		} // end synchronized (_sessionLock)

		// Three trace formats: shared consumers log their subscription name, plain consumers their
		// noLocal flag, and durables both durable name and noLocal.
		if (_connection._traceTarget != 0) 
		{
			String destType = "";
			if (dest instanceof TibjmsQueue)
				destType = "Queue";
			else
				destType = "Topic";

			// the consumer type is passed in as the last argument
			if (isShared) {
				TibjmsxTrace.write(_connection._traceTarget, "{0}Session Create " +
						"Shared {1} conn={2,number,###0.##} " +
						"sess={3,number,###0.##} cons={4,number,###0.##} " +
						"dest={5} type={6} name={7} msgsel=[{8}]",
					new Object[]{_getTypeStr(),
					consumerType,
					new Long(_connection._connid), new Long(_sessid),
					new Long(consumer._consid), dest.toString(),
					destType, subname, (messageSelector != null ?
					messageSelector : "{not set}")});
			} else if (!isDurable) {
				TibjmsxTrace.write(_connection._traceTarget, "{0}Session Create " +
						"{1} conn={2,number,###0.##} " +
						"sess={3,number,###0.##} cons={4,number,###0.##} " +
						"dest={5} type={6} msgsel=[{7}] nolocal={8}",
					new Object[]{_getTypeStr(),
					consumerType,
					new Long(_connection._connid), new Long(_sessid),
					new Long(consumer._consid), dest.toString(),
					destType, (messageSelector != null ?
					messageSelector : "{not set}"), noLocal ? "true" : "false"});
			} else {
				TibjmsxTrace.write(_connection._traceTarget, "{0}Session Create " +
						"DurableSubscriber conn={1,number,###0.##} " +
						"sess={2,number,###0.##} cons={3,number,###0.##} " +
						"dest={4} type={5} durname={6} msgsel=[{7}] nolocal={8}",
					new Object[]{_getTypeStr(),
					new Long(_connection._connid), new Long(_sessid),
					new Long(consumer._consid), dest.toString(),
					destType, subname, (messageSelector != null ?
					messageSelector : "{not set}"), noLocal ? "true" : "false"});
			}
		}
		return consumer;
	}

	/**
	 * Asks the server to start delivering to a consumer that receives one message at a time; a
	 * second call while already receiving does nothing.
	 */
	void _startConsumerReceive(TibjmsMessageConsumer consumer)
		throws JMSException
	{
		TibjmsConnection connection = _connection;
		if (consumer._receiving)
			return;

		// Links at protocol versions below 3 get no start request; the consumer's receiving flag
		// then stays false.
		if (connection != null &&
				connection._link.getProtocolVersion() < 3)
		{
			return;
		}

		// First ensure that the consumer can start to process the reply
		// messages before the request to start receiving is sent
		synchronized (_sessionLock)
		{
			// _activated is set even if a check below throws; _onFTSwitch writes it out and
			// _reinitializeMulticastConsumers uses it to restart multicast delivery.
			consumer._activated = true;

			if (_closed)
				throw new javax.jms.IllegalStateException("Session is closed");

			if (consumer._isClosed())
				throw new javax.jms.IllegalStateException("Consumer is closed");

			// Re-checks _receiving under the lock, since the unlocked check above may be stale.
			if (consumer._receiving)
				return;

			synchronized(consumer._lock)
			{
				consumer._receiving = true;
				consumer._changeReceiveId(consumer._receiveId);
			}

			// Start request carrying session, consumer and the current receive id; send failures
			// are ignored and the consumer stays marked receiving.
			TibjmsMessage asReq = new TibjmsMessage((byte)27);
			asReq.setLongProperty("sessid", _sessid);
			asReq.setLongProperty("consid", consumer._consid);
			asReq.setIntProperty("cactid", consumer._receiveId);
			try
			{
				_connection._link.send(asReq, 2);
			}
			catch (Exception e) { }

			// Multicast consumers get the same request on the daemon link, retyped by
			// _startConsumerReceiveMd.
			_startConsumerReceiveMd(consumer, asReq);
		}
	}

    /**
     * Tells the server to stop delivering to a consumer and drops the consumer's pending messages.
     * Only consumers with both _newNoPrefetch and _noPrefetch set are handled.
     */
    void _stopConsumerReceive(TibjmsMessageConsumer consumer,
                                int actID , boolean forceSync)
        throws JMSException
    {
            if (consumer == null || !consumer._newNoPrefetch ||
                            !consumer._noPrefetch) 
            {
                    return;
            }

            // forceSync only skips this unlocked shortcut; the locked check below still returns
            // when the consumer is not receiving.
            if (!forceSync && !consumer._receiving)
                    return;

            TibjmsConnection connection = _connection;

            synchronized (_sessionLock) 
            {
                    // A closed session, closed consumer or missing connection means there is
                    // nothing to stop.
                    if (connection == null || _closed || consumer._isClosed())
                    {
                            return;
                    }
                    if (!consumer._receiving || !consumer._newNoPrefetch ||
                                    !consumer._noPrefetch) 
                    {
                            return;
                    }

                    consumer._receiving = false;

                    // Stop request tagged with the caller's receive id, so it refers to the
                    // receive that just ended; send failures are ignored.
                    TibjmsMessage asReq = new TibjmsMessage((byte)28);
                    asReq.setLongProperty("sessid", _sessid);
                    asReq.setLongProperty("consid", consumer._consid);
                    asReq.setIntProperty("cactid", actID);
                    try 
                    {
                            connection._link.send(asReq, 2);
                    } catch (Exception e) { }

                    // Multicast consumers also tell the daemon, using the same request retyped,
                    // when the daemon link is connected.
                    if (consumer._isMulticast) 
                    {
                            // If there is no multicast link up then don't send the request
                            synchronized(_connection._md_lock) 
                            {
                                if (_connection._isConnectedToMulticastDaemon()) 
                                {
                                    asReq._type = (byte)115;
                                    try 
                                    {
                                            _connection._md_link.send(asReq, 2);
                                    } catch (Exception e) { }
                                }
                            }
                    }

                    // If there are any pending messages for this consumer then
                    // clear them
                    synchronized(_localLock) 
                    {
                            _clearConsumerMessagesInternal(consumer);
                    }
            }
    }


	/**
	 * Decides whether an arriving queue message is kept (true) or dropped (false) and updates the
	 * consumer's prefetch state. Non-queue consumers and null inputs pass unchanged.
	 */
	private boolean _processNoPrefetch(TibjmsMessageConsumer consumer,
		TibjmsMessage message) {

		if (consumer == null || !consumer._isQueue || message == null)
			return true;

		if (message._responseID >= 0) 
		{
			// A message came back for a receive request, so the server
			// treats the consumer as receiving
			synchronized (consumer._lock) 
			{
				consumer._noPrefetch = false;
				consumer._receiving = true;
				consumer._receiveId = -1;
			}
			return true;
		}

		// Negative response ids mark pushed messages. In no-prefetch mode one is kept only while
		// receiving and, with _newNoPrefetch, only if it carries the current receive id. For
		// example, receiving with receive id -5, a message tagged -5 is kept and receiving becomes
		// false, so a second -5 message is dropped.
		if (consumer._noPrefetch) 
		{
			synchronized (consumer._lock) 
			{
				if (!consumer._receiving)
					return false;
				else if (consumer._newNoPrefetch) 
				{
					if (message._responseID != consumer._receiveId)
						return false;

					consumer._changeReceiveId(message._responseID);
				}
				consumer._receiving = false;
			}
		}
		else 
		{
			// A pushed message reaching a prefetching consumer switches it to no-prefetch mode,
			// not receiving, with its receive id taken from the message.
			synchronized (consumer._lock) 
			{
				consumer._noPrefetch = true;
				consumer._receiving = false;
				consumer._receiveId = message._responseID;
			}
		}


		return true;
	}

	//-----------------------------------------------------------------------
	// Removes the consumer from the local structures
	//-----------------------------------------------------------------------

	void _removeConsumer(TibjmsMessageConsumer consumer)
	{
		// Removes the consumer from local structures only; no request goes to the server.
		if (consumer == null)
			return;

		synchronized (_localLock)
		{
			_consumers.removeElement(consumer);
			if (_asyncQueue != null)
				_asyncQueue.remove(consumer);
		}
	}

	//-----------------------------------------------------------------------
	// Closes the consumer, informs the server about its delivered messages
	// and updates the delivered list of a durable
	//-----------------------------------------------------------------------

	void _closeConsumer(TibjmsMessageConsumer consumer)
		throws JMSException
	{
		// First phase, under _dispatchLock: wait until the consumer's listener is no longer
		// running. The dispatcher thread itself does not wait, since it would wait on its own
		// call, and a link in state 3 ends the wait.
		synchronized (_dispatchLock)
		{
			if (_closed)
				return;

			while (_inConsumerSubmit == consumer &&
				Thread.currentThread() != _dispatcher)
			{
				TibjmsConnection connection = _connection;

				if (connection != null)
				{
					TibjmsxLink link = connection._link;
					if (link != null && link._state == 3)
						break;

					synchronized (connection._md_lock)
					{
						TibjmsxLink mdLink = connection._md_link;
						if (mdLink != null && mdLink._state == 3)
							break;
					}
				}

				try
				{
					_dispatchLock.wait();
				}
				catch (InterruptedException ie)
				{
				}
			}

			// Wakes a receive blocked on this consumer so it can notice the close.
			if (_dispatchOwner == consumer)
				_dispatchLock.notify();

			synchronized (_localLock) 
			{
				// Leaving the async queue may leave it empty, in which case
				// _processAsyncQueueChange stops the dispatcher.
				if (_asyncQueue != null)
				{
					_asyncQueue.remove(consumer);
					_processAsyncQueueChange();
				}
			}

			if (_connection != null)
				_connection._removeConsumer(consumer);
		}

		// Second phase, under _sessionLock: settle delivered messages and tell the server.
		synchronized (_sessionLock) 
		{
			if (_closed)
				return;

			// Pending dups-ok acks are flushed first so the server receives them before the close.
			_processDupsOkAcks();

			synchronized (_localLock)
			{
				_consumers.removeElement(consumer);
			}

			TibjmsxStream ackwire = null;
			boolean forceSync = false;
			byte[] nameStr = new byte[0];
			TibjmsxIntKey rid = null;

			// With compliant consumers the close carries this consumer's delivered sequence
			// numbers; NO_ACKNOWLEDGE on a non-transacted session turns that off.
			boolean doAcks = _connection._compliantConsumers;

            if (!_transacted && _ackMode == 22) { // NO_ACKNOWLEDGE
                doAcks = false;
            }

			// The connection's record for the durable is updated with the consumer's
			// still-delivered ids before they are acked or dropped.
			if (_connection != null && 
                            consumer._durableName != null)
			{
				_connection._updateDurable(consumer._durableName,
					_getDeliveredMessages(consumer));
			}

			// Each delivered sequence is written as an 8-byte long into a buffer sized 9 bytes per
			// id, for example 3 ids in a 27-byte buffer holding 24 bytes. A non-empty list forces
			// a synchronous close. Without acks the consumer's delivered entries are simply
			// removed.
			if (doAcks)
			{
				Vector dList = _getDeliveredMessages(consumer);
				if (dList != null && dList.size() > 0)
				{
					forceSync = true;
					ackwire = new TibjmsxStream(dList.size() * 9);

					for (int i = 0; i < dList.size(); i++)
					{
						ackwire.writeLong(
								((TibjmsxMsgId)dList.get(i)).sequenceID);
					}
				}
			}
			else
			{
				_removeConsumerMessages(consumer);
			}

			// Closing a durable topic subscriber also waits for the server's reply.
			if (consumer._destination instanceof Topic &&
				consumer._durableName != null)
			{
				forceSync = true;
			}

			// Decrease the reference count on the temporary destination
			// associated with the consumer
			if (consumer._destination != null &&
				consumer._destination instanceof TibjmsTemporaryDestination)
			{
                ((TibjmsTemporaryDestination) consumer._destination)._subtractRefCount();
			}

			// Inform the server
			TibjmsMessage crMsg = new TibjmsMessage(
					(byte)22, Tibjmsx.getResponseID(), 9);
			crMsg.setLongProperty("sessid", _sessid);
			crMsg.setLongProperty("consid", consumer._consid);
			if (ackwire != null)
				crMsg._setBytesProperty("dlist", ackwire.getBuffer(), 0, ackwire.getPosition());
			crMsg._setBytesProperty("ds", nameStr, 0, 0);

			// A synchronous close waits for the reply. Otherwise the request is recorded in
			// _closeConsumerMap and CloseConsumerCB resends it on a failure reply. A send
			// exception is logged and the record dropped.
			try 
			{
				if (forceSync)
                                {
					_connection._link.sendRequestMsg(crMsg,
							_connection._requestTimeout, null);
                                } else {
                                    rid = new TibjmsxIntKey(crMsg._responseID);
                                    synchronized(_closeConsumerMapLock) {
                                        _closeConsumerMap.put(rid, crMsg);
                                    }
                                    _connection._link.sendRequest(
                                            crMsg, crMsg._responseID,
                                            _connection._requestTimeout,
                                            new CloseConsumerCB(rid), true,
                                            false, null);
                                }
			} catch (Exception e) 
			{
                            handleCloseConsumerRequestLost(crMsg, rid);
			}

			// Multicast consumers also notify the daemon, with the request retyped and waiting
			// only when the server close did, then release their hold on the daemon connection.
			if (consumer._isMulticast) 
			{
				synchronized(_connection._md_lock) 
				{
                                    if (_connection._isConnectedToMulticastDaemon())
                                    {
					crMsg._type = (byte)117;
					try 
					{
						if (forceSync)
						{
							_connection._md_link.sendRequestMsg(crMsg,
								_connection._requestTimeout, null);
						}
						else
						{
							_connection._md_link.send(crMsg, 2);
						}
                    		    } catch (Exception e) { }

                                    _connection._releaseMulticastDaemonConnection();
                                    }
				}
			}
		}
	}

	//-----------------------------------------------------------------------
	// _createProducer
	//-----------------------------------------------------------------------

	TibjmsMessageProducer _createProducer(TibjmsDestination dest) 		throws JMSException
	{
		// sent as a request so the client gets a response from the server
		TibjmsMessage crProd = new TibjmsMessage((byte)23,
				Tibjmsx.getResponseID(), 9);
		// Builds a producer: the server is asked for a producer id and the local producer class is
		// chosen by destination kind. A null destination yields an unidentified producer unless
		// the session is a Topic or Queue session.
		byte dtype = 0;

		if (dest != null &&
			!(dest instanceof TibjmsTopic) && !(dest instanceof TibjmsQueue))
		{
			throw new InvalidDestinationException("Invalid or foreign " +
					"destination");
		}

		// Read as (dest is a Topic) or (session is a TopicSession); for example a TopicSession
		// with a null destination still gets dtype 2 and a TibjmsTopicPublisher.
		if (dest != null && dest instanceof Topic || this instanceof TopicSession)
			dtype = 2;
		else if (dest != null && dest instanceof Queue || this instanceof QueueSession)
			dtype = 1;

		if (dest != null)
			crProd.setStringProperty("dest", dest.getAddress());
		crProd.setByteProperty("dtype", dtype);
		crProd.setLongProperty("sessid", _sessid);
		// "prodnew" goes on every create-producer request.
		crProd.setBooleanProperty("prodnew", true);

		// Response assignments needs to be synchronized
		TibjmsMessage response = null;
		synchronized (_sessionLock)
		{
			if (_closed)
				throw new javax.jms.IllegalStateException("Session is closed");

			if (dest != null && dest instanceof TibjmsTemporaryDestination &&
				((TibjmsTemporaryDestination) dest)._isClosed())
			{
				throw new javax.jms.IllegalStateException(
						"Deleted temporary destination");
			}

			// Synchronous request under _sessionLock so the closed and temp-destination checks
			// hold until the send.
			response = _connection._link.sendRequestMsg(crProd, _connection._requestTimeout);

			if (response == null || response._type != 10)
				throw Tibjmsx.buildException(response);
		}

		String producerType = "";
		long prodID = 0;

		// A reply without "prodid" leaves the id at 0, and _closeProducer sends nothing to the
		// server for such a producer.
		if (response.propertyExists("prodid")) 
		{
			prodID = response.getLongProperty("prodid");
		}

		TibjmsMessageProducer producer = null;
		if (dtype == 0)
			producer = new TibjmsMessageProducer(this, prodID, dest);
		else if (dtype == 2)
			producer = new TibjmsTopicPublisher(this, prodID, (TibjmsTopic)dest);
		else
			producer = new TibjmsQueueSender(this, prodID, (TibjmsQueue)dest);

        // dtype 1 is traced as "Queue" and any other value with a destination as "Topic".
        if (_connection._traceTarget != 0)
        {
            if (dest != null)
                producerType = dtype == 1 ? "Queue" : "Topic";
			else
				producerType = "{not set}";

			TibjmsxTrace.write(_connection._traceTarget, "{0}Session Create " +
                "{1} conn={2,number,###0.##} sess={3,number,###0.##} " +
                "prod={4,number,###0.##} dest={5} type={6}",
                    new Object[]{_getTypeStr(),
                    producer._getTypeStr(), 
                    new Long(_connection._connid), new Long(_sessid),
                        new Long(prodID), 
                        dest != null ? dest.toString() : "{not set}", 
                        producerType});
            }
        return producer;
    }

    //-----------------------------------------------------------------------
    // _closeProducer
    //-----------------------------------------------------------------------
    void _closeProducer(TibjmsMessageProducer producer) throws JMSException
    {
        // Fire-and-forget close sent only when the session is open and the producer has a server
        // id; send errors are ignored.
        synchronized (_sessionLock)
        {
            if (_closed)
                return;

            if (producer._prodid != 0)
            {
                TibjmsMessage cpProd = new TibjmsMessage((byte)24);
                cpProd.setLongProperty("sessid", _sessid);
                cpProd.setLongProperty("prodid", producer._prodid);
                try
                {
                    _connection._link.send(cpProd, 2);
                }
                catch (Exception e) { }
            }
        }
    }

    //-----------------------------------------------------------------------
    // _createBrowser
    //-----------------------------------------------------------------------

    TibjmsQueueBrowser _createBrowser(TibjmsQueue queue, String messageSelector)
        throws JMSException 
    {
        // Creates a queue browser on the server and wraps its server-side id locally;
        // TopicSessions cannot browse.
        long consID = 0;

        TibjmsQueueBrowser browser = null;

        if (this instanceof TibjmsTopicSession) 
            throw new javax.jms.IllegalStateException("Invalid session");

        // Same request type that _closeBrowser sends with "close" set.
        TibjmsMessage crMsg = new TibjmsMessage((byte)32,
                Tibjmsx.getResponseID(), 9);
        crMsg.setStringProperty("dest", queue.getAddress());
        _processSelector(crMsg, messageSelector);
        crMsg.setLongProperty("sessid", _sessid);

        // Response assignments needs to be synchronized
        TibjmsMessage response = null;
        synchronized (_sessionLock) 
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

            if (queue instanceof TibjmsTemporaryDestination &&
                ((TibjmsTemporaryDestination) queue)._isClosed()) 
            {
                throw new javax.jms.IllegalStateException(
                        "Deleted TemporaryQueue");
            }

            response = _connection._link.sendRequestMsg(crMsg, _connection._requestTimeout, null);
            if (response == null || response._type != 10)
                    throw Tibjmsx.buildException(response);


            // A reply without a readable "consid" gives id 0; _closeBrowser then skips the server
            // request and _queryBrowser omits "consid".
            try 
            {
                consID = response.getLongProperty("consid"); 
            } catch (Exception e) 
            { 
                    consID = 0;
            }
            browser = new TibjmsQueueBrowser(this, queue, messageSelector, consID);
            // Browsers on "$sys.undelivered" are flagged just as consumers are.
            if (queue != null && queue._address != null &&
                queue._address.equals("$sys.undelivered")) 
            {
                browser._forUndelivered = true;
            }

            // The browser holds a reference on a temporary queue until _closeBrowser releases it.
            if (queue instanceof TibjmsTemporaryDestination)
            {
                ((TibjmsTemporaryDestination) queue)._addRefCount();
            }
        }

        if (_connection._traceTarget != 0) 
        {
            if (consID == 0)
            {
                TibjmsxTrace.write(_connection._traceTarget, "QueueSession Create " +
                        "QueueBrowser conn={0,number,###0.##} " +
                        "sess={1,number,###0.##} dest={2} " +
                        "msgsel=[{3}]", new Object[]{new Long(_connection._connid), 
                        new Long(_sessid), 
                        queue.toString(),
                        (messageSelector != null) ? messageSelector : "{not set}"});
            } 
            else 
            {
                TibjmsxTrace.write(_connection._traceTarget, "QueueSession Create " +
                        "QueueBrowser conn={0,number,###0.##} " +
                        "sess={1,number,###0.##} browser={2,number,###0.##} " +
                        "dest={3} msgsel=[{4}]", new Object[]{new Long(_connection._connid), 
                        new Long(_sessid), 
                        new Long(consID),
                        queue.toString(),
                        (messageSelector != null) ? messageSelector : "{not set}"});
            }
        }
        return browser;
    }

    //-----------------------------------------------------------------------
    // _closeBrowser
    //-----------------------------------------------------------------------

    void _closeBrowser(TibjmsQueueBrowser browser, long consID)
        throws JMSException
    {
        // A server close is sent, and the session must be open, only when the browser has a server
        // id; the temporary-queue reference is released in every case.
        synchronized (_sessionLock)
        {
            if (consID != 0)
            {
                if (_closed)
                    throw new javax.jms.IllegalStateException("Session is closed");

                TibjmsMessage cpMsg = new TibjmsMessage((byte)32,
                        Tibjmsx.getResponseID(), 9);

                cpMsg.setStringProperty("dest",
                    ((TibjmsQueue) browser.getQueue()).getAddress());

                cpMsg.setLongProperty("sessid", _sessid);
                cpMsg.setLongProperty("consid", consID);
                cpMsg.setBooleanProperty("close", true);

                TibjmsMessage reply = _connection._link.sendRequestMsg(cpMsg, _connection._requestTimeout, null);
                if (reply == null || reply._type != 10)
                    throw Tibjmsx.buildException(reply);
            }

            // Decrease the reference count on the temporary destination
            // associated with the browser            
            if (browser._queue != null &&
                browser._queue instanceof TibjmsTemporaryDestination)
            {
                ((TibjmsTemporaryDestination) browser._queue)._subtractRefCount();
            }
        }
    }

    //-----------------------------------------------------------------------
    // _queryBrowser
    //-----------------------------------------------------------------------

    TibjmsMessage _queryBrowser(TibjmsQueue queue, long msgCount,
        long lastSeq, String messageSelector, TibjmsxStream selectorStream,
        long consID) throws JMSException 
    {
        // Sends one browse query and returns the raw reply for the browser to read. Zero counts,
        // sequences and ids are left out of the request.
        TibjmsMessage qsMsg = new TibjmsMessage((byte)34,
                Tibjmsx.getResponseID(), 9);
        qsMsg.setStringProperty("dest", queue.getAddress());
        qsMsg.setLongProperty("sessid", _sessid);
        if (consID != 0) 
        {
                qsMsg.setLongProperty("consid", consID);
        }
        if (msgCount != 0) 
        {
                qsMsg.setLongProperty("msgseq", msgCount);
        }
        if (lastSeq != 0) 
        {
                qsMsg.setLongProperty("last", lastSeq);
        }

        // The selector goes out only when both its text and its compiled stream are present.
        if (messageSelector != null && selectorStream != null) 
        {
                qsMsg.setStringProperty("selector", messageSelector);
                qsMsg._setBytesProperty("selbytes", selectorStream.buffer, 0,
                        selectorStream.curpos);
        }

        // Response assignments needs to be synchronized
        TibjmsMessage response = null;
        synchronized (_sessionLock) 
        {
                if (_closed)
                        throw new javax.jms.IllegalStateException("Session is closed");

                response = _connection._link.sendRequestMsg(qsMsg, _connection._requestTimeout, null);
                if (response == null || response._type != 10)
                        throw Tibjmsx.buildException(response);

        }
        return response;
    }

    //-----------------------------------------------------------------------
    // _createTempDest
    //-----------------------------------------------------------------------

	TibjmsDestination _createTempDest(int destType) throws JMSException
	{
		// Creates a temporary topic (destType 2) or queue (destType 1) named from the session's
		// unique id and a sequence number from Tibjmsx. Any other type is refused.
		String destName;
		TibjmsDestination dest = null;
		boolean sync = false;

		synchronized (_sessionLock)
		{
			if (_closed)
				throw new javax.jms.IllegalStateException("Session is closed");

			if (destType == 2)
			{
				// For example, a _uniqueid of "A1" and sequence 7 give "$TMP$.A1.7"; _shouldWait
				// relies on this "$TMP$." prefix.
				destName = "$TMP$." + _uniqueid + "." +
					Tibjmsx.getTempIDSeq();

				dest = new TibjmsTemporaryTopic(_connection, _sessid, destName);
			}
			else if (destType == 1)
			{
				destName = "$TMP$." + _uniqueid + "." +
					Tibjmsx.getTempIDSeq();

				dest = new TibjmsTemporaryQueue(_connection, _sessid, destName);
			}
			else
				throw new JMSException("Invalid session");

			// In either temp-destination mode the server is told about the new name right away,
			// without waiting for a reply.
			sync = _connection._compliantTempDests || _connection._newTempDests;
			if (sync)
			{
				TibjmsMessage crMsg =
					new TibjmsMessage((byte)45);
				crMsg.setStringProperty("dest", destName);
				crMsg.setIntProperty("dtype", destType);
				crMsg.setLongProperty("sessid", _sessid);
				crMsg.setLongProperty("conid", _connection._connid);

				_connection._link.send(crMsg, 2);
			}

			// Registering the destination lets _createConsumer later reject temp destinations this
			// connection did not create.
			if (_connection._newTempDests)
				_connection._addTempDest(dest);

			if (_connection._traceTarget != 0 )
			{
				String message = "Create Temporary{0} " +
					"conn={1,number,###0.##} dest={2}";
					TibjmsxTrace.write(_connection._traceTarget,
					message, new Object[]{destType == 2 ? "Topic" : "Queue",
                    new Long(_connection._connid), destName});
			}

			return dest;
		}
	}


    //-----------------------------------------------------------------------
    // _publish
    //-----------------------------------------------------------------------

    private TibjmsxStream _sendStream = null;

    // send streams growing beyond this size are not reused
    private static final int _maxCutoff = 64*1024;

    /**
     * Compressor returned by _getDeflater, created on first use and ended in _close.
     */
    private Deflater _deflater = null;

    /**
     * Sends the encoded message held in _sendStream for a send with a completion listener. The
     * listener either fires at once or waits for the reply matched by rid.
     */
    private void _publishAsync( TibjmsMessageProducer producer,
        TibjmsMessage message, int rid, CompletionListener completion)
            throws JMSException
    {
        if ( rid == 0 ) {
            // no reply expected; completion is registered right away
            _connection._link.send( _sendStream, _xa?3:2);
            producer._clEventProcessor.registerImmediate( completion, message);
        } else {
            // completion waits for the server reply
            producer._setAsyncSendData( message, completion);
            _connection._link.sendRequest( _sendStream, rid, _connection._requestTimeout,
                    null, !_xa, !message._nbAsyncSendRequest, producer);
        }
    } // end _publishAsync

    // decides whether a send waits for a reply from the server
    private boolean _shouldWait( TibjmsMessageProducer producer,
        TibjmsMessage message)
    {
        // Decides whether a send waits for a reply. For example, a non-persistent send to
        // "$TMP$.A1.7" waits under mode 3; under mode 5 on an insecure connection the same send
        // waits but one to "orders" does not. A producer mode of 0 defers to the connection's
        // mode.
        if ( _transacted && !_xa ) return false;
        else if ( _xa && _xaActive ) return false;

        // override by delivery mode
        int deliveryMode = message._JMSDeliveryMode;

        if ( deliveryMode == DeliveryMode.PERSISTENT ) return true;
        else if ( deliveryMode == 22 ) return false;   // RELIABLE

        // else apply producer or connection settings
        // 1: wait
        // 2: do not wait
        // 3: wait for temporary destinations
        // 5: wait for secure connections and temporary destinations
        // otherwise: wait for secure connections

        int npsend_mode = producer._npsend_mode;
        if ( npsend_mode == 0 )  npsend_mode = _connection._npsend_mode;

        switch ( npsend_mode ) {
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return ((TibjmsDestination)(message._JMSDestination))._address.startsWith("$TMP$.");
            case 5:
                if ( _connection._secure ) return true;
                return ((TibjmsDestination)(message._JMSDestination))._address.startsWith("$TMP$.");
            default:
                return _connection._secure;
        }
    }

    // Sends are single-threaded on the session lock, which keeps the
    // shared send stream and the order of completion events intact.
    void _publish(TibjmsMessageProducer producer, TibjmsMessage message,
            long timeToLive, CompletionListener completion)
        throws JMSException
    {
        // Encodes the message into the shared send stream, applies flow control, checks the size
        // and sends it. It either waits for a reply, registers a completion listener, or sends
        // without a reply.
        int flowcount = 0;
        TibjmsxMRD mrd = null;

        synchronized (_sessionLock)
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

            // After a fault-tolerant switch inside an XA transaction, no sends are allowed until
            // the transaction ends.
            if (_xafailedover)
                throw new JMSException("Send failed due to fault-tolerant switch");

            if (message.getJMSDestination() == null)
                throw new JMSException("Message has no destination");

            // Set before any checks below, so even a send that then fails marks the session as
            // having work.
            _tx_started = true;

            // give the message the data it needs
            long savedSequenceID = message._sequenceID;
            int  savedResponseID = message._responseID;
            TibjmsSession  savedSession = message._session;
            long savedSessid = message._sessid;
            boolean savedRedelivered = message._JMSRedelivered;
            boolean savedInXA = message._inXA;
            boolean async_send = false;

            message._inXA = _xa && _xaActive;
            message._nbAsyncSendRequest = false;

            // A waiting send takes a fresh response id as flowcount. With a completion listener,
            // the reply still completes the send without blocking the caller.
            if ( _shouldWait( producer, message )) {
                flowcount = Tibjmsx.getResponseID();
                if ( completion != null ) {
                    message._nbAsyncSendRequest = true;
                }
            }

            // set transient "defaults" for publish
            message._session = this;
            message._sessid  = _sessid;
            message._JMSRedelivered = false;

            if ( _sendStream == null ) {
                _sendStream = new TibjmsxStream(256);
            } else _sendStream.startWriting();
            _sendStream.encoding = null;

            // check flow control
            if ( _connection._flowControl ) {
                if ( flowcount != 0 && completion == null ) {
                    // a waiting send resets the counters
                    mrd = producer._getMRD(message,false);
                    if ( mrd != null ) {
                        mrd.fc_msgs = 0; mrd.fc_bytes = 0; mrd.fc_time = 0;
                    }
                } else {
                    mrd = producer._getMRD(message,true);
                    if ( mrd.fc_msgs >= TibjmsMessageProducer._FC_MAX_MSGS ||
                            mrd.fc_bytes >= TibjmsMessageProducer._FC_MAX_BYTES ) {
                        if ( flowcount == 0 ) {
                            // must request!
                            flowcount = Tibjmsx.getResponseID();
                            async_send = true;
                        }
                        // a completion listener must wait for the reply
                        message._nbAsyncSendRequest = false;
                        mrd.fc_msgs = 0; mrd.fc_bytes = 0; mrd.fc_time = 0;
                    }
                }
                if ( producer._destination == null ) {
                    producer._cleanupMRD(timeToLive);
                }
            } // end check flow control

            // The response id written into the message is 0 when no reply is wanted.
            message._responseID = flowcount;

            message.write(_sendStream,false);

            // reset transient immediately
            message._sequenceID = savedSequenceID;
            message._responseID = savedResponseID;
            message._session = savedSession;
            message._sessid  = savedSessid;
            message._JMSRedelivered = savedRedelivered;
            message._inXA = savedInXA;

            // check size
            int length = _sendStream.getPosition();
            if ( _connection._maxMsgSize > 0 && length > _connection._maxMsgSize ) {
                throw new JMSException("Message exceeded maximum size");
            }

            // increment the counters after the publish
            if ( mrd != null ) {
                mrd.fc_msgs++;
                mrd.fc_bytes += length;
            }

            // Streams that grew to 64 KB or more are dropped after the send, so the next publish
            // starts with a fresh 256-byte stream.
            if ( completion != null ) {
                _publishAsync( producer, message, flowcount, completion);
                if ( _sendStream.curpos >= _maxCutoff ) {
                    _sendStream = null;
                }
            } else if ( flowcount == 0 ) {
                _connection._link.send(_sendStream, _xa?3:2);
                if ( _sendStream.curpos >= _maxCutoff ) {
                    _sendStream = null;
                }
            } else {
                TibjmsMessage response = 
                    _connection._link.sendRequest(_sendStream, flowcount, _connection._requestTimeout, null, !_xa);

                if ( _sendStream.curpos >= _maxCutoff ) {
                    _sendStream = null;
                }

                // a reply requested only for flow control is not checked
                if ( !async_send && ( response == null || response._type != 10 )) {
                    throw Tibjmsx.buildException(response);
                }
            } // end check completion listener
        }
    } // end _publish

    //-----------------------------------------------------------------------
    // _buildRedeliveredMap
    //-----------------------------------------------------------------------

    private void _buildRedeliveredMap()
    {
        // Builds the sequence index used by _isRedelivered, only when at least 10 ids are
        // delivered; with fewer, _isRedelivered scans the delivered structure directly.
        synchronized (_deliveredLock)
        {
            _redeliveredMap = null;
            int deliveredCount = 0;
            Iterator deliveryIter;

            if (_deliveredList != null)
            {
                deliveredCount = _deliveredList.size();
            }
            else if (_deliveredMap != null)
            {
                deliveredCount = _deliveredMap.size();
            }
            if (deliveredCount < 10)
            {
                return;
            }

            _redeliveredMap = new HashMap();
            deliveryIter = null;
            if (_deliveredList != null)
            {
                deliveryIter = _deliveredList.listIterator();
            }
            else if (_deliveredMap != null)
            {
                deliveryIter = _deliveredMap.values().iterator();
            }
            if (deliveryIter != null)
            {
                while (deliveryIter.hasNext())
                {
                    TibjmsxMsgId curMsgId = (TibjmsxMsgId)deliveryIter.next();
                    Long seqLong = new Long(curMsgId.sequenceID);
                    Object PossibleOldId = _redeliveredMap.get(seqLong);

                    // Sequences shared by several consumers collect in an ArrayList; for example,
                    // sequence 42 delivered to consumers 1 and 2 maps 42 to a list of both ids.
                    if (PossibleOldId == null)
                    {
                        _redeliveredMap.put(seqLong, curMsgId);
                    }
                    else if (PossibleOldId instanceof ArrayList)
                    {
                        ((ArrayList)PossibleOldId).add(curMsgId);
                    }
                    else
                    {
                        ArrayList overFlowList = new ArrayList();
                        overFlowList.add(PossibleOldId);
                        overFlowList.add(curMsgId);
                        _redeliveredMap.put(seqLong, overFlowList);
                    }
                }
            }
            return;
        }
    }


    //-----------------------------------------------------------------------
    // _isRedelivered
    //-----------------------------------------------------------------------

    boolean _isRedelivered(TibjmsMessage message, TibjmsMessageConsumer consumer)
    {
        // Tells whether this consumer already had the message's sequence number delivered in this
        // session, using the index when built and a linear scan of the list or map otherwise.
        Iterator iter;

        if ((message == null) || (consumer == null))
        {
            return false;
        }
        iter        = null;

        synchronized (_deliveredLock)
        {
            if (_redeliveredMap != null)
            {
                Object possibleId;

                possibleId = _redeliveredMap.get(new Long(message._sequenceID));
                if (possibleId == null)
                {
                    return false;
                }
                else if (possibleId instanceof TibjmsxMsgId)
                {
                    TibjmsxMsgId onlyId = (TibjmsxMsgId)possibleId;
                    if ((message._sequenceID == onlyId.sequenceID)&&(consumer._consid == onlyId.consumerID))
                    {
                        return true;
                    }
                }
                else if (possibleId instanceof ArrayList)
                {
                    // Every entry in this list already has the wanted sequence, since it is the
                    // map key, so only the consumer id is compared.
                    ArrayList idList = (ArrayList)possibleId;
                    for (int i = 0; i < idList.size(); i++)
                    {
                        TibjmsxMsgId onlyId = (TibjmsxMsgId)idList.get(i);
                        if ((consumer._consid == onlyId.consumerID))
                        {
                            return true;
                        }
                    }
                    return false;
                }
            }
            else if (_deliveredList != null)
            {
                iter = _deliveredList.listIterator();
            }
            else if (_deliveredMap != null)
            {
                iter = _deliveredMap.values().iterator();
            }
            if (iter != null)
            {
                while (iter.hasNext())
                {
                    TibjmsxMsgId msgId = (TibjmsxMsgId)iter.next();
                    if ((message._sequenceID == msgId.sequenceID)&&(consumer._consid == msgId.consumerID))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    //-----------------------------------------------------------------------
    // _onFTSwitch
    //
    // Clears the pending consumer messages on a fault-tolerant switch and
    // writes the state of the queue consumers to the stream.
    //-----------------------------------------------------------------------

    void _onFTSwitch(TibjmsxStream stream)
    {
        // Runs only once; it snapshots _deliveredMax so that messages resent after the switch can
        // be recognised by sequence number.
        synchronized (_localLock)
        {
                if (_alreadyProcessedForFT) 
                {
                    return;
                }

                _clearConsumerMessages();
                _maxSequence = _deliveredMax;
                // A switch during an active XA transaction blocks further sends via _xafailedover.
                if (_xa && _xaActive)
                {
                    _xafailedover = true;
                }

                _buildRedeliveredMap();

            // For each open, non-fake queue consumer the stream gets a var-long consumer id, the
            // activated and receiving flags, and the receive id as an int, in that order.
            if (_consumers != null && stream != null)
            {
                for (int i = 0; i < _consumers.size(); i++) 
                {
                    TibjmsMessageConsumer consumer = (TibjmsMessageConsumer)
                                                     _consumers.get(i);

                    synchronized(consumer._lock) {
                        if (consumer._isFake)
                        {
                            continue;
                        }

                        if (!consumer._isClosed() && consumer._isQueue)
                        {
                        stream.writeVarLong(consumer._consid);
                        stream.writeBoolean(consumer._activated);
                        stream.writeBoolean(consumer._receiving);
                        stream.writeInt(consumer._receiveId);
                        }
                    } // end synchronized(consumer._lock)
                }
            }
            _alreadyProcessedForFT = true;
        }
    }

    //-----------------------------------------------------------------------
    // _onXARollbackReply
    //-----------------------------------------------------------------------

    /**
     * Clears the delivered messages belonging to the passed in Xid and
     * returns their sequence numbers.
     */
    Vector _onXARollbackReply(Xid xid, HashMap connConsHash)
    {
        // Returns the sequences removed for the Xid so the caller can clear the same messages
        // elsewhere; setting _xarollback turns on the redelivery check in _postMessage.
        Vector midVector = null;

        synchronized (_dispatchLock)
        {
            synchronized (_localLock)
            {
                // clear all delivered-to-consumer messages belonging to 
                // this xa transaction
                midVector = _clearDeliveredForXid(xid);

                // clear the messages of the consumers in connConsHash
                // if there is no connection consumer session
                if (_connectionConsumerSession == null)
                {
                    // Only consumers listed in connConsHash lose their pending messages, and only
                    // when this is not a connection-consumer session.
                    _clearConsumerMessages(connConsHash);
                }
                _maxSequence = _deliveredMax;
                _xarollback = true;
            }
        }

        return midVector;
    }

    /**
     * Clears the delivered messages with the passed in sequence numbers.
     */
    void _onXARollbackReply(Vector midVector)
    {
        // Removes delivered entries by sequence number only, for any consumer, and turns on the
        // same redelivery check as the Xid variant.
        synchronized (_dispatchLock)
        {
            synchronized (_localLock)
            {
                if (midVector.size() > 0)
                {
                    _clearDelivered(midVector);
                }

                _maxSequence = _deliveredMax;
                _xarollback = true;
            }
        }
    }

    //-----------------------------------------------------------------------
    // _postMessage
    //-----------------------------------------------------------------------

    void _postMessage(TibjmsMessageConsumer consumer, TibjmsMessage message,
            boolean useSync) 
    {
        // Queues a message arriving from the server with its consumer and wakes the receiver or
        // the dispatcher when useSync is set.
        boolean exist = true;

        if (_connection._traceTarget != 0)
        {
            String message2 = "post msg conn={0,number,###0.##} " +
                "sess={1,number,###0.##} cons={2,number,###0.##} " +
            "seqid={3,number,###0.##} msgid={4}";
            TibjmsxTrace.write(_connection._traceTarget, message2,
                    new Object[]{new Long(_connection._connid),
                new Long(_sessid), new Long(consumer._consid),
                    new Long(message._sequenceID), 
                    message._JMSMessageID != null ? 
                    message._JMSMessageID : "{not set}"});
        }

        // A message at or below the snapshot sequence that was already delivered to this consumer
        // gets expiration 1. That time is in the past, so the receive paths treat it as expired
        // and skip it when its response id is not negative.
        if (message._sequenceID <= _maxSequence && (_ftmode || _xarollback))
        {
            if (_isRedelivered(message, consumer))
            {
                message._JMSExpiration = 1;
            }
        }
        else
            _redeliveredMap = null;

        synchronized (_dispatchLock)
        {
            // Messages arriving during a recover, after close or for a closed consumer are
            // discarded.
            if (_recover || _closed || consumer._isClosed())
            {
                return;
            }

            synchronized (_localLock)
            {
                exist = _processNoPrefetch(consumer, message);
                if (exist) 
                {
                    _tx_started = true;
                    // A message the consumer declines to queue is dropped here without waking
                    // anyone.
                    if (!consumer._addMessage(message)) 
                        return;

                    // Repositions the consumer in the async queue now that it has pending
                    // messages.
                    if (_asyncQueue != null && consumer.list != null)
                        _asyncQueue.positionMember(consumer, true);
                }
            }
        }

        // A message rejected by the no-prefetch rules also clears whatever the consumer still had
        // pending.
        if (!exist) 
        {
            // Since the consumer no longer wants to receive anymore messages
            // clear consumer structure
            synchronized (_localLock) 
            {
                _clearConsumerMessagesInternal(consumer);
            }
            return;
        }

        synchronized (_dispatchLock)
        {
			// Wake up the consumer waiting in receive, or the
			// dispatcher waiting for the async queue
            if (useSync &&
                    ( _dispatchOwner == consumer ||
                        _dispatchOwner == this && consumer.list != null ) )
            {
                _dispatchLock.notify();
            }
        }
    }

    //-----------------------------------------------------------------------
    // _receive
    //-----------------------------------------------------------------------

    Message _receive(TibjmsMessageConsumer consumer, long timeout, Class interfaceClass) throws JMSException
    {
        // Synchronous receive. Timeout 0 waits without limit, a positive timeout waits that many
        // milliseconds, and -1 returns at once, first querying the server through _processNoWait.
        // Only one thread may receive at a time, and none when a dispatcher or session listener is
        // active.
        TibjmsMessage message;
        boolean initial = true;

        if (consumer == null)
            return null;

        if (_listener != null)
            throw new javax.jms.IllegalStateException("Illegal to call receive " +
                "when session listener is set");

        long timeOffLoop; 

        int actID = 0;
        while (true)
        {
            // Consumers in no-prefetch mode must ask the server for each message.
            if (consumer._receiving == false) 
            {
                _startConsumerReceive(consumer);
            }

            // The receive id is captured before waiting so a stop request refers to this receive.
            actID = consumer._receiveId;
            message = null;
            timeOffLoop = 0;
            // set when acknowledging the received message failed
            boolean retry = false;

            synchronized (_dispatchLock)
            {
                // Only the first pass throws on a closed session; a later pass that finds it
                // closed returns null below.
                if (initial && _closed)
                {
                    throw new javax.jms.IllegalStateException(
                            "Session is closed");
                }

                // A second receiver, or any thread other than the dispatcher when one exists, is
                // refused.
                if (_dispatchOwner != null || (_dispatcher != null &&
                            Thread.currentThread() != _dispatcher))
                {
                    throw new javax.jms.IllegalStateException(
                            "Illegal use of receive() from multiple threads");
                }
                initial         = false;

                timeOffLoop = System.currentTimeMillis();

                // Waits inside _dispatchLock; wait() releases the lock, so _postMessage can
                // deliver meanwhile.
                message = _getSyncMessage(consumer, timeout, interfaceClass);

                if (_closed || consumer._isClosed()) 
                {
                    return null;
                }

                if (message != null)
                {
                    // Recorded as delivered before the lock is released, so an acknowledge or
                    // recover racing with this receive already sees the message.
                    _addDelivered(consumer, message);
                    // Negative response ids mark pushed messages; after delivery they are treated
                    // as 0.
                    if (message._responseID < 0)
                        message._responseID = 0;
                }
            }

            if (message != null)
            {
                synchronized (_sessionLock) 
                {
                    try 
                    {
                        _doAutoAcknowledge(message);
                    } catch (javax.jms.IllegalStateException jmsExp) 
                    {
                        // The message could not be acknowledged; drop it
                        // and receive again.
                        message = null;
                        retry = true;
                    }
                }
            }

            if (message != null) 
            {
                return message;
            }

            // A receive that ended without a message stops the server side of a no-prefetch
            // consumer so no message arrives for a receive nobody waits on.
            if (!retry && consumer._newNoPrefetch) 
            {
                // timeout or gone by
                _stopConsumerReceive(consumer, actID, false);
            }
            if (timeout == -1) 
            {
                // With no local message, a no-wait receive queries the server and loops once more
                // if the server replied.
                if (_processNoWait(consumer)) 
                {
                    continue;
                }
            } 
            else if (retry)  
            {
                // A retry after a failed acknowledge uses only the time left; for example, 500 ms
                // with 120 ms elapsed leaves 380 ms.
                if (timeout > 0)
                {
                    timeout = timeout - (System.currentTimeMillis() - timeOffLoop);
                    // 0 would wait forever
                    if (timeout <= 0)
                        return null;
                }
                continue;
            } 
            return null;
        }
    }

    //-----------------------------------------------------------------------
    // _getSyncMessage
    //-----------------------------------------------------------------------

    TibjmsMessage _getSyncMessage(TibjmsMessageConsumer consumer, long timeout, Class interfaceClass) throws JMSException
    {
        // Must be called holding _dispatchLock, since it waits on it. It drops expired messages
        // and waits until a message arrives, the time runs out, or the session or consumer closes.
        TibjmsMessage message = null;

        long waitEnd = 0;  // absolute end time of the wait
        long waitRemaining = 0;

        // waitEnd stays 0 for timeout 0 (no limit) and for negative timeouts (no wait).
        if (timeout > 0)
            waitEnd = System.currentTimeMillis() + timeout;

        while (message == null) 
        {
            while (_started)
            {
				synchronized (_localLock)
				{
            // _deliveredMax tracks the highest sequence handed out, which _onFTSwitch and the XA
            // rollback handlers snapshot.
            message = consumer._getNextMessage(interfaceClass);
					if (message != null && _deliveredMax < message._sequenceID)
						_deliveredMax = message._sequenceID;
				}

                // Expired messages are skipped unless the consumer reads "$sys.undelivered" or the
                // message was pushed with a negative response id; skipped ones still return
                // flow-control credit through _replyToRid.
                if (message != null && _isMsgExpired(message)
                    && !consumer._forUndelivered
                    && message._responseID >= 0)
                {
                    _replyToRid(message);

                    if (_connection._traceTarget != 0)
                    {
						String message2 = "Msg Expired conn={0,number,###0.##} " +
							"sess={1,number,###0.##} seqid={2,number,###0.##} " +
						"msgid={3}";
                        TibjmsxTrace.write(_connection._traceTarget, message2,
						new Object[]{new Long(_connection._connid), new Long(_sessid), 
							new Long(message._sequenceID), 
                            message._JMSMessageID != null ? 
                            message._JMSMessageID : "{not set}"});
                    }
                }
                else
                {
                    break;
                }
            }

            // A negative timeout returns whatever was found, possibly null, without waiting.
            if (timeout < 0 || message != null)
                return message;

            // For example, a 1000 ms receive woken after 700 ms has 300 ms left; less than 1 ms
            // left ends the receive with null.
            if (timeout > 0) 
            {
                waitRemaining = waitEnd - System.currentTimeMillis(); 
                if (waitRemaining < 1)
                {
                    return null;
                }
            }

            // _closed or _disconnected may have changed value
            if (_closed || consumer._isClosed()) 
            {
                if (_disconnected)
                    throw new JMSException(_connection._getTerminatedText());
                else
                    return null;
            }

            try 
            {
                // Publishing this consumer as owner lets _postMessage notify exactly this waiter;
                // it is cleared on every exit from the wait.
                _dispatchOwner = consumer;
                if (timeout == 0) 
                {
                    _dispatchLock.wait();
                } 
                else 
                {
                    _dispatchLock.wait(waitRemaining);
                }
                _dispatchOwner = null;
            } catch (InterruptedException ie) 
            {
                _dispatchOwner = null;
                throw new JMSException("Thread has been interrupted");
            }

            if (_closed || consumer._isClosed())
            {
                if (_disconnected)
                    throw new JMSException( _connection._getTerminatedText());
                else
                    return null;
            }
        }
        return null;
    }

    //-----------------------------------------------------------------------
    // _getAsyncMessage
    //
    // All async messages should go through this function to be retrieved
    //-----------------------------------------------------------------------

    TibjmsMessage _getAsyncMessage(Dispatcher dispatcher, boolean simply)
        throws javax.jms.IllegalStateException
    {
        // Must be called holding _dispatchLock. It returns the next async message, or null when
        // the session closes or the dispatcher becomes invalid; with simply set it does not wait.
        // A null dispatcher, as from run(), loops without the validity check.
        TibjmsMessage message;

        while (dispatcher == null || dispatcher.valid)
        {
            // An owner here means another thread is blocked in receive, which mixing with listener
            // delivery does not allow.
            if (_dispatchOwner != null)
            {
                throw new javax.jms.IllegalStateException( "Detected illegal " +
                    "concurrent use of session from multiple threads");
            }
            if (_closed || _disconnected)
            {
                return null;
            }

            message = _nextAsyncMessage();

            if (message != null || simply)
            {
                return message;
            }
            // wait for more delivered messages
            try
            {
                // Marks the session as the waiter so _postMessage and _processAsyncQueueChange
                // know to notify it.
                _dispatchOwner = this;
                _dispatchLock.wait();
                _dispatchOwner = null;
            }
            catch (InterruptedException e)
            {
                _dispatchOwner = null;
                // stop the dispatcher thread of this session
                Dispatcher current = _dispatcher;
                if ( current != null)
                {
                    current.valid = false;
                }
                return null;
            }
        }
        return null;
    }

    //-----------------------------------------------------------------------
    // _dispatchAsyncMessage
    //
    // takes all steps that need to be done to finish a message in an async
    // delivery.
    //-----------------------------------------------------------------------

    boolean _dispatchAsyncMessage(Dispatcher dispatcher, boolean simply)
        throws JMSException
    {
        // Delivers one message to its listener. It returns false when nothing was dispatched and
        // true otherwise, including when the consumer turned out to be closed and the message was
        // dropped.
        TibjmsMessage message = null;
        TibjmsMessageConsumer consumer = null;
        MessageListener listener = null;

        synchronized(_dispatchLock)
        {
            if (_closed || _recover)
            {
                return false;
            }
            message = _getAsyncMessage(dispatcher, simply);
            if (message == null)
                return false;

            if (message._responseID < 0)
                message._responseID = 0;

            if (message._consumer == null ||
                !(message._consumer instanceof TibjmsMessageConsumer))
            {
                return false;
            }

            consumer = (TibjmsMessageConsumer) message._consumer;

            // A session listener takes priority; otherwise the consumer's own listener is used.
            if (_listener != null)
                listener = _listener;
            else
                listener = consumer._listener;

            if (listener == null)
            {
                return false;
            }

            if (consumer._isClosed()) 
            {
                _inConsumerSubmit = null;
                return true;
            }

            // Means we are in a consumer onMessage
            _inConsumerSubmit = consumer;

            // Need to add the message to the delivered list
            _addDelivered(consumer, message);
        }

		// Release flow control before the message is processed
		try
		{
			synchronized(_sessionLock)
			{
				_replyToRid(message);
			}
		}
		catch (JMSException je) { }

        // Everything from here runs outside _dispatchLock, so new messages can be posted while the
        // listener works.
        if (_connection._traceTarget != 0)
        {
			String message2 = "before onMessage conn={0,number,###0.##} " +
				"sess={1,number,###0.##} cons={2,number,###0.##} " +
			"seqid={3,number,###0.##} msgid={4}";
            TibjmsxTrace.write(_connection._traceTarget, 
				message2,
                    new Object[]{new Long(_connection._connid), 
					new Long(_sessid), 
					new Long(consumer._consid),
                    new Long(message._sequenceID), message._JMSMessageID != null ? message._JMSMessageID : "{not set}"});
        }

        // If there is a consumer listener, we will use it instead
        _submit(listener, message);

        if (_connection._traceTarget != 0)
        {
            String message2 = "after onMessage conn={0,number,###0.##} " +
                "sess={1,number,###0.##} cons={2,number,###0.##} " +
                "seqid={3,number,###0.##} msgid={4}";
            TibjmsxTrace.write(_connection._traceTarget, message2,
                    new Object[]{new Long(_connection._connid),
                    new Long(_sessid), new Long(consumer._consid),
                    new Long(message._sequenceID), message._JMSMessageID != null ?
                        message._JMSMessageID : "{not set}"});
        }
        try
        {
            // The auto acknowledge follows the listener call; a session closed in the meantime
            // skips it, though the finally block still runs.
            synchronized (_sessionLock) 
            {
                if (_closed)
                    return true;
                _doAutoAcknowledge(message);
            }
        } catch (JMSException jmsExp) 
        {
            throw jmsExp;
        } finally { 

            // Clears the in-submit marker and wakes every thread waiting to close or stop.
            synchronized(_dispatchLock) 
            {
                _inConsumerSubmit = null;
                _dispatchLock.notifyAll();
            }
            // A no-prefetch consumer that still has a listener asks the server for its next
            // message; errors are ignored.
            if (consumer._noPrefetch) 
            {
                MessageListener ml;
                if (_listener != null)
                    ml = _listener;
                else
                    ml = consumer._listener;

                if (ml != null) 
                {
                    // If async then consumer should start again
                    try 
                    {
                        _startConsumerReceive(consumer);
                    } catch (Exception e) {}
                }
            }
        }
        return true;
    }

    //-----------------------------------------------------------------------
    // _setSessionListener
    //-----------------------------------------------------------------------

    private void _setSessionListener(MessageListener listener)
            throws JMSException
    {
        // need to make sure we are not in a listener loop
        synchronized (_dispatchLock)
        {
                // Sets or clears the session-wide listener under _dispatchLock, which
                // _setMessageListener requires.
                if (_closed)
                    throw new javax.jms.IllegalStateException(
                            "Session is closed");
                _setMessageListener(null, listener);
        }
    }

    //-----------------------------------------------------------------------
    // _setListener
    //-----------------------------------------------------------------------

    void _setListener(TibjmsMessageConsumer consumer,
            MessageListener listener)
            throws JMSException
    {
        // Sets a consumer's listener, then starts receiving outside the lock if the consumer is
        // not yet receiving.
        synchronized (_dispatchLock)
        {
            if (_closed)
                throw new javax.jms.IllegalStateException(
                    "Session is closed");

            _setMessageListener(consumer, listener);
        }

		if (consumer != null && !consumer._receiving)
			_startConsumerReceive(consumer);
    }

    /**
     * Updates the consumer or session listener and keeps the async queue and dispatcher in line
     * with it. Replacing one listener with another returns early because the queue already holds
     * the consumer.
     */
    void _setMessageListener(TibjmsMessageConsumer consumer,
            MessageListener listener) throws JMSException
    {
            // The dispatch lock should always be held when this function
            // is called

            if (consumer != null && _listener != null)
            {
                // Consumer listeners are refused while a session listener is set.
                throw new javax.jms.IllegalStateException("Can not set " +
                    "consumer listener when session has a listener");
            }

            if (consumer != null)
            {
                synchronized (consumer._lock)
                {
                    if (consumer._isClosed()) 
                    {
                        throw new javax.jms.IllegalStateException("Consumer is closed");
                    }
                    if ((consumer._listener == null) && (listener == null))
                    {
                        // there is nothing more to do
                        return;
                    } 
                    else if ((consumer._listener != null) && 
                             (listener != null)) 
                    {
                        // ok we are replacing one listener with another
                        consumer._listener = listener;
                        return;
                    }
                    consumer._listener = listener;
                }

            }
            else
            {
                synchronized (_localLock)
                {
                    if (_listener != null && listener != null)
                    {
                        _listener = listener;
                        return;                    
                    }
                    else if ((_listener == null) && (listener == null))
                    {
                        // nothing more to do
                        return;
                    }
                    _listener = listener;
                }
            }
            synchronized (_localLock) 
            {
                // Removing a consumer listener takes that consumer out of the queue; removing the
                // session listener empties the queue.
                if (listener == null)
                {
                    if (_asyncQueue != null)
                    {
                        if (consumer != null)
                            _asyncQueue.remove(consumer);
                        else
                            _asyncQueue.clear();
                    }
                }
                else // if there is a listener set
                {
                    // A session listener is refused once an async queue exists.
                    if (consumer == null && _asyncQueue != null)
                        throw new javax.jms.IllegalStateException(
                                "Can not set session listener when " +
                                "consumers have listeners");
                    
                    // The queue is created on first need; setting the session listener then enrols
                    // every existing consumer.
                    if (_asyncQueue == null)
                        _asyncQueue = new TibjmsxDPQueue(10);
                    if (consumer != null)
                        _asyncQueue.add(consumer);
                    else
                        for (int i = 0; i < _consumers.size(); i++)
                            _asyncQueue.add(
                                (TibjmsMessageConsumer)_consumers.elementAt(i));
                }
                // The queue may now be empty or newly filled, so the dispatcher is started or
                // stopped to match.
                _processAsyncQueueChange();
            }
    }

    /**
     * logs an error
     */
    void handleCloseConsumerRequestLost(TibjmsMessage mesg, TibjmsxIntKey rid)
    {
        // The consumer id is read from the request, -1 if absent, and a level-2 warning is traced.
        // With a key given, the pending response and its _closeConsumerMap entry are dropped so
        // the request is not resent.
        long consId = -1;
        try
        {
            consId = mesg.getLongProperty("consid");
        }
        catch (Exception ex) { consId = -1; }

        TibjmsxTrace.write((short) 2, "Close call for " +
                "consumer consID={0,number,###0.##} on session " +
                "sessID={1,number,###0.##} and connection " +
                "connID={2,number,###0.##} may not have reached the " +
                "server. Call consumer close again or close the session " +
                "to close the consumer", new Object[]{new Long(consId), new Long(_sessid),
                new Long(_connection._connid)});
        
        if (rid != null)
        {
            _connection._link.removeResponse(rid);
            synchronized (_closeConsumerMapLock) {
                _closeConsumerMap.remove(rid);
            }
        } 
    }

    /**
     * Resends a close that drew a failure reply. It takes the stored request, gives it a new
     * response id and key, and sends it with a new callback. Nothing happens if the entry is
     * already gone.
     */
    void resendCloseConsumerRequest(TibjmsxIntKey rid) {
        TibjmsMessage mesg = null;
        TibjmsxIntKey nid;
        
        synchronized (_closeConsumerMapLock) {
            mesg = (TibjmsMessage)_closeConsumerMap.remove(rid);
        }
        if (mesg == null) return;
        
        mesg._responseID = Tibjmsx.getResponseID();
        nid = new TibjmsxIntKey(mesg._responseID);
        synchronized (_closeConsumerMapLock) {
            _closeConsumerMap.put(nid, mesg);
        }
        
        try 
        {
            _connection._link.sendRequest(
                    mesg, mesg._responseID,
                    _connection._requestTimeout,
                    new CloseConsumerCB(nid), true,
                    false, null);
        } catch (Exception e) 
        {
            handleCloseConsumerRequestLost(mesg, nid);

        }

    }

    /**
     * Resends one stored close with a new response id and records it in the caller's map instead
     * of _closeConsumerMap. On a send error the entry is removed and the loss reported without a
     * key.
     */
    void resendCloseConsumerRequest(TibjmsMessage mesg, HashMap actConMap) {

        TibjmsxIntKey rid;
        
        mesg._responseID = Tibjmsx.getResponseID();
        rid = new TibjmsxIntKey(mesg._responseID);
        actConMap.put(rid, mesg);

        try 
        {
            _connection._link.sendRequest(
                    mesg, mesg._responseID,
                    _connection._requestTimeout,
                    new CloseConsumerCB(rid), true,
                    false, null);
        } catch (Exception e) 
        {
            handleCloseConsumerRequestLost(mesg, null);
            
            actConMap.remove(rid);
        }
    }

    /**
     * Resends every pending close with a new response id, dropping the old awaited responses. The
     * rebuilt map then replaces the old one while _closeConsumerMapLock is held.
     */
    void resendPendingCloseConsumerRequests() {
        // resend all pending close consumer requests to the server
        HashMap activeClosesMap = new HashMap();
        synchronized (_closeConsumerMapLock) {
            for (Iterator iter = _closeConsumerMap.entrySet().iterator(); iter.hasNext(); ) 
            {
                Map.Entry entry = (Map.Entry) iter.next();
                TibjmsxIntKey rid = (TibjmsxIntKey)entry.getKey();
                TibjmsMessage mesg = (TibjmsMessage)entry.getValue();

                _connection._link.removeResponse(rid);
                resendCloseConsumerRequest(mesg, activeClosesMap);

                iter.remove();
            }

            _closeConsumerMap = activeClosesMap;
        }
    }

    /**
     * Reply callback for a close sent without waiting; a failure reply triggers a resend and a
     * success reply removes the pending entry.
     */
    class CloseConsumerCB implements TibjmsxResponseCallback
    {
        // key of the pending close request
        TibjmsxIntKey responseKey = null;

        CloseConsumerCB(TibjmsxIntKey value) { responseKey = value; }

        public void onResponse(TibjmsMessage response)
        {
            // After the session closes, replies are ignored, since _close clears the pending map
            // and sets it to null.
            if (_closed          ||
                _closeConsumerMap == null) return;
            
            if (response == null || response._type != 10) 
            {
                    // resend close consume request
                    resendCloseConsumerRequest(responseKey);
                    return;
            } 
                
            synchronized (_closeConsumerMapLock) {
                _closeConsumerMap.remove(responseKey);
            }
        }
    }

    /**
     * Reply callback shared by _recover and _rollback. _recover is cleared on any reply; only a
     * type-10 reply clears local state.
     */
    class RecoverCB implements TibjmsxResponseCallback
    {
        public void onResponse(TibjmsMessage response)
        {
            _recover = false;
            if (response == null || response._type != 10)
                return;

            synchronized (_localLock)
            {
                // The durable records are cleared first because _clearDeliveredDurables reads the
                // delivered structures that _clearDelivered then empties.
                if (!_activeDurables.isEmpty())
                    _clearDeliveredDurables();
                
                _clearDelivered();

                // A connection-consumer session keeps its consumers' pending messages.
                if (_connectionConsumerSession == null)
                    _clearConsumerMessages();
            }
        }
    }

    /**
     * Reply callback for recovering one message: removes the first delivered-map entry with the
     * reply's sequence number, and its consumer id too when the reply names one. Sessions using
     * the list instead are left untouched.
     */
    class RecoverOneMsgCB implements TibjmsxResponseCallback
    {
        public void onResponse(TibjmsMessage response)
        {
            long     seqno = 0;
            long     consID = 0;
            Iterator deliveredIter = null;

            if (response == null || response._type != 10)
                return;
            try
            {
                seqno = response.getLongProperty("seqno");
                if (response.propertyExists("consid"))
                {
                    consID = response.getLongProperty("consid");
                }

            }
            catch (Exception e) { return; }

            synchronized (_localLock)
            {
                synchronized (_deliveredLock)
                {
                    if (_deliveredMap != null)
                    {
                        deliveredIter = _deliveredMap.values().iterator();
                    }
                    if (deliveredIter != null)
                    {
                        while (deliveredIter.hasNext())
                        {
                            TibjmsxMsgId curMsgId =
                             (TibjmsxMsgId)deliveredIter.next();
                            if (consID != 0)
                            {
                                if ((seqno == curMsgId.sequenceID) && 
                                    (consID == curMsgId.consumerID))
                                {
                                    _deliveredMap.remove(
                                        new Integer(curMsgId.cmid));
                                    break;
                                }
                            }
                            else if (seqno == curMsgId.sequenceID)
                            {
                                _deliveredMap.remove(new Integer(curMsgId.cmid));
                                break;
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    //-----------------------------------------------------------------------
    // _recover
    //
    // does not trigger a submit
    //-----------------------------------------------------------------------

    private void _recover() throws JMSException
    {
        // Asks the server to redeliver everything delivered but unacknowledged; local state is
        // cleared in RecoverCB. NO_ACKNOWLEDGE sessions have nothing to recover.
        TibjmsMessage response; 

        if (_ackMode == 22) // NO_ACKNOWLEDGE
            return; 

        // Response assignments needs to be synchronized
        response = null;
        synchronized (_sessionLock)
        {
            if (_closed)
            {
                throw new javax.jms.IllegalStateException("Session is closed");
            }
            if (_recover)
            {
                return;
            }

            // While set, _postMessage discards arriving messages so nothing new is queued during
            // the recover; a second recover returns at once.
            _recover = true;
            _processDupsOkAcks();
            TibjmsMessage rsMsg = new TibjmsMessage(
                    (byte)18,
                    Tibjmsx.getResponseID(), 9);
            rsMsg.setLongProperty("sessid", _sessid);
            // The request lists the unique delivered sequence numbers in "ds".
            insertDeliveredSet(rsMsg);
            response = _connection._link.sendRequestMsg( rsMsg, _connection._requestTimeout, new RecoverCB());

            if (response == null || response._type != 10)
            {
                throw Tibjmsx.buildException(response);
            }
            _recover = false;
        }

    }

    /**
     * Recovers the single message tibMsg in the explicit acknowledge modes 23 and 24, by the id
     * stored in the delivered map under its cmid.
     */
    public void _recoverOneMsg(TibjmsMessage tibMsg)
            throws JMSException, javax.jms.IllegalStateException
    {
        TibjmsMessage response;
        TibjmsxMsgId  msgID = null;

        // Servers with major version below 6 cannot recover a single topic message.
        if (_connection._server_version_major < 6 && 
            tibMsg._JMSDestination instanceof Topic)
        {
            throw new javax.jms.IllegalStateException(
                 "Server version does not support message recover on topic");
        }
        // EXPLICIT_CLIENT_ACKNOWLEDGE or EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE
        if (!(_ackMode == 23 ||
              _ackMode == 24) )
        {
            throw new javax.jms.IllegalStateException(
                    "Illegal acknowledge mode");
        }
        // Response assignments needs to be synchronized
        response = null;

        synchronized (_sessionLock)
        {
            if (_closed)
            {
                throw new javax.jms.IllegalStateException("Session is closed");
            }
            if (_recover)
            {
                return;
            }

            _processDupsOkAcks();
            // find out the seqno of the current message
            TibjmsMessage rmMsg;

            synchronized (_deliveredLock)
            {
                // The lookup needs the delivered map, which _addDelivered fills only for explicit
                // non-transacted sessions.
                msgID = (TibjmsxMsgId)_deliveredMap.get(new Integer(tibMsg._cmid));
            }
            if (msgID == null)
            {
                throw new JMSException("Message not delivered");
            }
            rmMsg = new TibjmsMessage(
                    (byte)105,
                    Tibjmsx.getResponseID(), 9);
            rmMsg.setLongProperty("sessid", _sessid);
            rmMsg.setLongProperty("consid", msgID.consumerID);
            rmMsg.setLongProperty("seqno", msgID.sequenceID);
            response = _connection._link.sendRequestMsg(rmMsg, 
                    _connection._requestTimeout, new RecoverOneMsgCB());

            if (response == null || response._type != 10)
                throw Tibjmsx.buildException(response);

            // the delivered entry is removed in the callback
        }

    }

    //-----------------------------------------------------------------------
    // _start / _stop
    //-----------------------------------------------------------------------

    void _start()
    {
        // Wakes every receiver and the dispatcher so they pick up messages held back while
        // stopped.
        synchronized (_dispatchLock)
        {
            if (_started)
                return;

            _started = true;
            _dispatchLock.notifyAll();
        }
    }

    void _stop() throws javax.jms.IllegalStateException
    {
        // Stops delivery, then waits for a listener already running. The dispatcher thread itself
        // skips the wait when callbacks may close.
        synchronized (_dispatchLock)
        {
            if (!_started)
                return;

            _started = false;

            // If the dispatcher thread is in onMessage, then we need to wait
            while (_inConsumerSubmit != null &&
                (Thread.currentThread() != _dispatcher ||
                 !Tibjmsx.allowCallbackClose))
            {
                try
                {
                    _dispatchLock.wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    // _close
    //-----------------------------------------------------------------------

    void _close(boolean dying, boolean brutal) throws JMSException
    {
        // Closes the session: waits for pending completions and any running listener, marks the
        // session closed, settles delivered messages (unless dying), and sends the close request.
        _waitForCompletionListeners(dying, true, true);

        synchronized (_dispatchLock)
        {
            // The dispatcher is invalidated even when the session is already closed, so its loop
            // ends.
            if (_dispatcher != null)
            {
                _dispatcher.valid = false;
            }
            if (_closed)
            {
                return;
            }

            _disconnected = dying;
            if (_dispatcher != null)
            {
                // Waits for a running listener unless this is the dispatcher thread and either
                // callback close is allowed or the connection is dying.
                while (_inConsumerSubmit != null &&
                        (Thread.currentThread() != _dispatcher ||
                        !(Tibjmsx.allowCallbackClose || dying )))
                {
                    try
                    {
                        _dispatchLock.wait();
                    }
                    catch (InterruptedException e) { }
                }
            }

        }

        synchronized (_sessionLock)
        {
            if (_closed)
            {
                return;
            }
            _closed = true;

            if (_deflater != null)
            {
                _deflater.end();
                _deflater = null;
            }
        }

        // Response assignments needs to be synchronized
        TibjmsMessage response = null;

        // The close request is built before the state it reports is cleared below.
        TibjmsMessage rsMsg = new TibjmsMessage((byte)17,
                Tibjmsx.getResponseID(), 9);
        rsMsg.setLongProperty("sessid", _sessid);

        synchronized (_dispatchLock) 
        {
            // This will wake up any waiting calls in receive
            _dispatchLock.notifyAll();

            // A dying close skips settling, so the request carries no delivered set or requeue
            // list.
            if (!dying)
            {
                _processDupsOkAcks();
                _connection._closeSession(this);

                synchronized (_localLock)
                {
                    // The request gets the delivered sequences in "ds" and the durable requeue
                    // entries in "rql" before the delivered structures are cleared.
                    insertDeliveredSet(rsMsg);
                    insertRequeueList(rsMsg);
                    _clearDelivered();

                    for (int i = 0; i < _consumers.size(); i++)
                    {
                        TibjmsMessageConsumer cons = (TibjmsMessageConsumer)_consumers.elementAt(i);
                        cons._clearMessages();

                        // Every consumer releases its temporary-destination reference and its hold
                        // on the multicast daemon.
                        if (cons._destination != null &&
                            cons._destination instanceof TibjmsTemporaryDestination)
                        {
                            ((TibjmsTemporaryDestination) cons._destination)._subtractRefCount();
                        }

                        if (cons._isMulticast)
                            _connection._releaseMulticastDaemonConnection();
                    }

                    _consumers.removeAllElements();
                }
            }

            _dispatcher = null;
            _dispatchOwner = null;
        }

        // Pending close-consumer replies are no longer awaited; the map becomes null, so late
        // CloseConsumerCB replies are ignored.
        if(_closeConsumerMap != null) {
            synchronized(_closeConsumerMapLock) {
                for (Iterator iter = _closeConsumerMap.entrySet().iterator(); iter.hasNext(); ) 
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    TibjmsxIntKey key = (TibjmsxIntKey)entry.getKey();
                    _connection._link.removeResponse(key);
                }
                _closeConsumerMap.clear();
            }
        }
        _closeConsumerMapLock = null;
        _closeConsumerMap = null;

        response = _connection._link.sendRequestMsg(rsMsg, _connection._requestTimeout, null);

        // A failure reply raises an error only while the link is not in state 3.
        if (_connection._link._state != 3 && (response == null || response._type != 10))
            throw Tibjmsx.buildException(response);

        // Each active durable's sent lists are updated and its record emptied on the connection.
        if(!_activeDurables.isEmpty()) {
            for(Iterator iter = _activeDurables.iterator(); iter.hasNext() ;) {
                String currentDurable = (String)iter.next();
                _connection._updateAllSentLists(currentDurable);

                //Remove the current durable name from the list of all active durables.
                _connection._emptyDurable(currentDurable);
            }
        }
    }

    //-----------------------------------------------------------------------
    // _commit
    //-----------------------------------------------------------------------

    void _commit() throws JMSException
    {
        // Waits for pending completion listeners, then commits through _confirm(null), which for a
        // transacted session runs _confirmTransacted.
        _waitForCompletionListeners(false, false, true);
        _confirm(null);  //also specifies a commit
    }

    //-----------------------------------------------------------------------
    // _rollback
    //-----------------------------------------------------------------------

    void _rollback() throws JMSException
    {
        // Rolls back the transaction by sending the delivered set; RecoverCB clears local state
        // when the reply arrives.
        int deliveredMessages = 0;
        TibjmsMessage response = null;
        TibjmsMessage rbMsg = null;

        _waitForCompletionListeners(false, false, true);
        synchronized (_sessionLock)
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

            // The rollback does no confirmation; it sends the delivered set
            // to the server.
            rbMsg = new TibjmsMessage((byte)20,
                    Tibjmsx.getResponseID(), 9);

            synchronized (_deliveredLock)
            {
                if (_deliveredList != null)
                {
                    deliveredMessages = _deliveredList.size();
                }
                rbMsg.setLongProperty("sessid", _sessid);

                insertDeliveredSet(rbMsg);

                // Add the delivered sequences of the connection consumer
                if (_connectionConsumerSession != null && 
                        deliveredMessages > 0 &&
                       _connectionConsumerSession._consumers.size() > 0)
                {
                    if (_connectionConsumerSession._consumers.size() > 1)
                    {
                        throw new JMSException("Internal error: " +
                                "_connectionConsumerSession should have " +
                                "only one consumer");
                    }

                    TibjmsMessageConsumer cons =
                        (TibjmsMessageConsumer)_connectionConsumerSession._consumers.firstElement();

                    TibjmsxStream ccBuffer = new TibjmsxStream(
                            (deliveredMessages + 2) * 18);

                    ccBuffer.writeVarLong(_connectionConsumerSession._sessid);

                    ListIterator it = _deliveredList.listIterator();
                    while (it.hasNext())
                    {
                        TibjmsxMsgId msgId = (TibjmsxMsgId)it.next();

                        ccBuffer.writeVarLong(cons._consid);
                        ccBuffer.writeVarLong(msgId.sequenceID);
                    }

                    rbMsg._setBytesProperty("ccseqs",
                            ccBuffer.getBuffer(), 0, ccBuffer.getPosition());
                }
            }

            response = _connection._link.sendRequestMsg(rbMsg, _connection._requestTimeout, new RecoverCB());
            if (response == null || response._type != 10)
                throw Tibjmsx.buildException(response);
        }
    }

    //-----------------------------------------------------------------------
    // _unsubscribe
    //-----------------------------------------------------------------------

    void _unsubscribe(String durName) throws JMSException
    {
        // Removes a durable subscription on the server, then forgets its local records on success.
        synchronized (_sessionLock)
        {
            if (_closed)
            {
                throw new javax.jms.IllegalStateException("Session is closed");
            }

            TibjmsMessage response = null;
            TibjmsMessage unsubMsg = new TibjmsMessage(
                    (byte)25, Tibjmsx.getResponseID(),
                    9);
            unsubMsg.setStringProperty("dname", durName);
            unsubMsg.setLongProperty("sessid", _sessid);

            response = _connection._link.sendRequestMsg(unsubMsg, _connection._requestTimeout, null);
            if (response == null || response._type != 10)
                throw Tibjmsx.buildException(response);

            _connection._removeDurable(durName);
            _activeDurables.remove(durName);
        }
    }
    //-----------------------------------------------------------------------
    // CommitCB
    //
    // this call back is used to clear the local delivery lists of a
    // transacted session after the commit is confirmed as successful.
    //-----------------------------------------------------------------------

    class CommitCB implements TibjmsxResponseCallback
    {
        /**
         * Commit reply handler. An error reply with err 107 clears delivered and pending state; a
         * success updates each active durable's sent lists and then clears the delivered list.
         */
        public void onResponse(TibjmsMessage response)
        {
            if(response != null && response._type != 10) 
            {
                int err = -1;
    
                try
                {
                    err = response.getIntProperty("err");
    
                    if(err == 107) 
                    { 
                        synchronized (_localLock)
                        {
                            if (!_activeDurables.isEmpty())
                                _clearDeliveredDurables();

                            _clearDelivered(); 
                            _clearConsumerMessages(); 
                        }
                    }
                } catch (JMSException e) {}
                
            } 
            else if(response != null && response._type == 10) { 
                // Update the sent lists of all the durables in this session.
                for (Iterator iter = _activeDurables.iterator(); iter.hasNext();) {
                    _connection._updateAllSentLists((String)iter.next());
                }
                
                _clearDelivered(); 
            }        
        }
    }


    //-----------------------------------------------------------------------
    // _handleFailureOfDupsOkAcks
    //
    // handles a failure during send of the dups ok ack message by putting
    // the failed acks back in front of the pending ones.
    //-----------------------------------------------------------------------

    void _handleFailureOfDupsOkAcks(TibjmsxStream failedAcks, int failedCount)
    {
        // Rewinds the pending batch to its first pair and copies up to the previously pending
        // count of pairs after the failed stream. The combined stream becomes the new batch and
        // _ackCount grows by failedCount. A short read ends the copy early.
        synchronized (_ackwireLock) {
            try {
                int     ii = 0;
                long    consid;
                long    seqno;
        
                int  ackCount = _ackCount;
        
                // _ackwire could be null because the session close may be called while acks are in progress.
                if (_ackwire != null) {
                    _ackwire.curpos = _ackwireSeqLenStart;
                    _ackCount += failedCount;
        
                    if (ackCount > 0) 
                    {
                        while (ackCount > 0 && _ackwire.available() > 0) 
                        {
                            consid = _ackwire.readVarLong(); // consid value
                            seqno = _ackwire.readVarLong(); // sequence value
            
                            failedAcks.writeVarLong(consid);
                            failedAcks.writeVarLong(seqno);
            
                            if (++ii == ackCount)
                                break;
                        }
                    }
                }

            } catch (EOFException eofEx) { }

            _ackwire = failedAcks;
        }
    }



    //-----------------------------------------------------------------------
    // _processDupsOkAcks
    //
    // sends the pending dups ok acknowledgements
    //-----------------------------------------------------------------------

    private boolean _processDupsOkAcks()
    {
        // DUPS_OK_ACKNOWLEDGE or EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE
        if (!_transacted &&
            ( _ackMode == Session.DUPS_OK_ACKNOWLEDGE ||
              _ackMode == 24))
        {
            // Only non-transacted DUPS_OK and mode 24 sessions batch acks; others return false.
            TibjmsxStream ackwire = null;
            boolean       confirm = false;

            int ackCount    = 0;

            synchronized (_ackwireLock) {
                ackCount = _ackCount;
                if (_ackCount > 0) {

                    if (_ackwire == null) {
                        // create new stream if there were no previous failures
                        _ackwire = new TibjmsxStream(256); 
                    }
                      
                    confirm = true;
      
                    // The 4-byte length slot is filled with length | 0xc0000000; for example,
                    // pairs from offset 30 to 60 give 30, written as 0xC000001E.
                    int pos = _ackwire.curpos;
                    _ackwire.curpos = _ackwireSeqLenPos;
      
                    int length = pos - _ackwireSeqLenStart;
      
                    _ackwire.writeInt(length | 0xc0000000);  
                    _ackwire.curpos = pos;
                    TibjmsMessage.endControlWire(_ackwire, _ackwireStart);
      
                    // A copy is sent so the batch can be reset and refilled while the send is in
                    // progress outside the lock.
                    ackwire = (TibjmsxStream)_ackwire.clone(); // save stream
                    _ackwire.reset();  // reset for new use
      
                    _ackCount = 0; 
                    // reduce allocation if too large
                    if (_ackwire.buffer.length > 1024) {
                        _ackwire = new TibjmsxStream(256); //setup for next use
                    }
                } 
            } // end synchronized

            // The send happens outside _ackwireLock; on failure the pairs are put back for the
            // next flush, and true is returned either way because a send was attempted.
            if (confirm) {
                try {
                    _connection._link.send(ackwire, 2);
                } catch (Exception e) {
                    // keep the acks for the next send
                    _handleFailureOfDupsOkAcks(ackwire, ackCount);
                }
                return true;
            } // end if confirm 
        }
        return false;
    } // end _processDupsOkAcks

    /**
     * Sends the pending dups ok acknowledgements of this session.
     * Returns false without processing if the session is closed, transacted
     * or in an acknowledge mode without dups ok acks.
     *
     * @return true if acknowledgements were sent
     */
    boolean _processSessionDupsOkAcks()
    {
        // Flushes the batch under _sessionLock so it is not interleaved with other requests.
        synchronized(_sessionLock) { 
            if (_closed)
            {
                return false;
            }
            return _processDupsOkAcks();
        }
    }


    //-----------------------------------------------------------------------
    // _confirmTransacted
    //
    // This uses the delivered list to do the commit
    //-----------------------------------------------------------------------

    void _confirmTransacted() throws JMSException
    {
        // Builds the commit wire listing every delivered (consumer id, sequence) pair, sends it
        // and waits; _commitCB clears the list when the reply reports success.
        int deliveredMessages = 0;
        TibjmsxMsgId msgID = null;
        TibjmsMessage response = null;
        LinkedList deletedDeliveryList = null;
        int responseID = 0; 

        synchronized (_deliveredLock)
        {
            if (_deliveredList != null)
            {
                deliveredMessages = _deliveredList.size();
            }
      
            responseID = Tibjmsx.getResponseID();
                
            if (_ackwire == null) 
            {
              _ackwire = new TibjmsxStream(256);
            }
              
            _ackwire.reset();
              
            _ackwireStart = TibjmsMessage.startControlWire(_ackwire, 19, responseID);
            _ackwire.writeString("sessid", false);
            _ackwire.writeObject(new Long(_sessid), 6, 
              true);
      
            // With nothing delivered the commit carries only the session id.
            if (deliveredMessages > 0)
            {
                if (_connectionConsumerSession != null)
                {
                    deletedDeliveryList = new LinkedList();
                }

                // Build message with delivered messages
                _ackwire.writeString("seqs", false);
                _ackwire.writeByte(10);

                // _ackwireSeqLenPos is the position of the length that is
                // written once the sequences are written;
                // the skipWrite pads the area according to size needed
                _ackwireSeqLenPos = _ackwire.curpos;
                // The length slot width comes from an upper bound of 18 bytes per pair. Under 0x7F
                // it takes 1 byte, under 0x3FFF 2 bytes flagged 0x8000, otherwise 4 bytes flagged
                // 0xC0000000. For example, 5 messages (90) take 1 byte and 500 messages (9000)
                // take 2.
                int maxSize = deliveredMessages * 18;
                if (maxSize < 0x7F)
                    _ackwire.skipWrite(1);
                else if (maxSize < 0x3FFF)
                    _ackwire.skipWrite(2);
                else
                    _ackwire.skipWrite(4);
      
                _ackwireSeqLenStart = _ackwire.curpos;
                // writes out consumerID and sequenceID into ackwire
                ListIterator it = _deliveredList.listIterator();
                while( it.hasNext())
                {
                    msgID = (TibjmsxMsgId)it.next();
                    
                    if (_connectionConsumerSession != null)
                    {
                        deletedDeliveryList.add(msgID);
                    }
                    
                    _ackwire.writeVarLong(msgID.consumerID);
                    _ackwire.writeVarLong(msgID.sequenceID);
                }
        
                // update seq_len storage
                int offset = _ackwire.curpos;
                _ackwire.curpos = _ackwireSeqLenPos;
                int seqLen = offset - _ackwireSeqLenStart;
                if (maxSize < 0x7F)   // single byte encoding
                    _ackwire.writeByte(seqLen);
                else if (maxSize < 0x3FFF)
                    _ackwire.writeShort(seqLen | 0x8000);
                else
                    _ackwire.writeInt(seqLen | 0xC0000000);
                _ackwire.curpos = offset;  // return to end of stream
            }
            // final length setting endControlWire requires msg_begin value
            TibjmsMessage.endControlWire(_ackwire, _ackwireStart);
          } // end synchronized _deliveredLock

        response = _connection._link.sendRequest(_ackwire, responseID,
          _connection._requestTimeout, _commitCB, true);
        if (response == null || response._type != 10)
            throw Tibjmsx.buildException(response);

        // The hidden connection-consumer session drops the same ids only after the commit reply
        // succeeds.
        if (_connectionConsumerSession != null && deletedDeliveryList != null)
        {
            _connectionConsumerSession._removeConfirmed(deletedDeliveryList);
        }
    
        // Shrink the _ackwire to relinquish memory if may temporarily required.
        if (_ackwire.buffer.length > 1024)
        {
            _ackwire = new TibjmsxStream(256);
        }
    }
    
    //-----------------------------------------------------------------------
    // _confirmNonTransacted
    //
    // Dups ok acknowledgements are only collected here and sent by
    // _processDupsOkAcks()
    //-----------------------------------------------------------------------

    void _confirmNonTransacted(TibjmsMessage tibMsg, TibjmsMessageConsumer consumer) throws JMSException
    {
        // Acknowledges delivered messages of a non-transacted session. Dups-ok modes append to the
        // batch and return; other modes build and send a confirm wire and then remove the
        // confirmed ids. Callers hold _sessionLock.
        int              deliveredCount = 0;
        TibjmsMessage    msg = null;
        boolean          dutyConfirm = false;

        JMSException     confirmEx = null;
        int              responseID = 0;
        int              savedRequest = 0;
        int              savedConsumed = 0;

        TibjmsxMsgId msgId = null;
        LinkedList  deletedDeliveryList = null;
        TibjmsMessageConsumer.FlowCounter fc = null;

        if (_ackMode == 22) // NO_ACKNOWLEDGE
            return; 

        // With nothing delivered the explicit modes report an error, while other modes have
        // nothing to acknowledge.
        if (((_deliveredList == null) && (_deliveredMap == null)) || 
            ((_deliveredList != null) && (_deliveredList.isEmpty())) ||
            ((_deliveredMap != null) && (_deliveredMap.isEmpty())))
        {
            // EXPLICIT_CLIENT_ACKNOWLEDGE or EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE
            if (_ackMode == 23
                || _ackMode == 24)
            {
                throw new javax.jms.IllegalStateException(
                        "Message not delivered");
            }
            return;
        }
    
        // The flow counter is the one for the message's link type, or the main-link counter when
        // only a consumer is given.
        if (tibMsg != null)
        {
            consumer = null;
            if (tibMsg._consumer != null && 
                tibMsg._consumer instanceof TibjmsMessageConsumer)
            {
                consumer = (TibjmsMessageConsumer)tibMsg._consumer;
            }
            if (tibMsg._linkType != -1)
                fc = consumer._fc[tibMsg._linkType];
        }
        else if (consumer != null)
        {
            fc = consumer._fc[0];
        }

        msgId = null;
        
        synchronized (_deliveredLock) {

            // List mode confirms every delivered message; map mode confirms only the message
            // passed in, looked up by cmid, so map mode needs a non-null tibMsg.
            if (_deliveredList != null)
            {
                deliveredCount = 0;
                ListIterator it = _deliveredList.listIterator();
                while( it.hasNext())
                {
                    msgId = (TibjmsxMsgId)it.next();
                    deliveredCount++;
                    dutyConfirm |= msgId.needAck;
                }
            }
            else
            {
                msgId = (TibjmsxMsgId) _deliveredMap.get(new Integer(tibMsg._cmid));
                if (msgId != null)
                {
                    deliveredCount = 1;
                    dutyConfirm |= msgId.needAck;
                }
            }

            if (msgId == null)
            {
                throw new javax.jms.IllegalStateException( "Message not delivered");
            }
            
            if (_connectionConsumerSession != null)
            {
                deletedDeliveryList = new LinkedList();
            }
            
            // a reply is required for AUTO, CLIENT and EXPLICIT_CLIENT acks
            if ( (_ackMode == Session.AUTO_ACKNOWLEDGE || 
                  _ackMode == Session.CLIENT_ACKNOWLEDGE ||
                  _ackMode == 23 ) &&
                 (_ftmode || dutyConfirm) )
            {
                responseID = Tibjmsx.getResponseID();
            }
            
            // DUPS_OK_ACKNOWLEDGE or EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE
            if (_ackMode == Session.DUPS_OK_ACKNOWLEDGE
                || _ackMode == 24)
            {
                int count = 0;
                boolean notify = false;

                synchronized (_ackwireLock) {

                    if (_ackwire == null)
                        _ackwire = new TibjmsxStream(256);

                    // An empty batch starts a new wire with a 4-byte length slot that
                    // _processDupsOkAcks fills in.
                    if (_ackwire.curpos == 0) 
                    {
                        // initial call since last clear so write begin sequence
                        _ackwireStart = TibjmsMessage.startControlWire(
                            _ackwire, 9, 0);
                        _ackwire.writeString("sessid", false);
                        _ackwire.writeObject(new Long(_sessid),
                            6, true);
                        _ackwire.writeString("seqs", false);
                        _ackwire.writeByte(10);
                        // place holder
                        _ackwireSeqLenPos = _ackwire.curpos;
                        _ackwire.skipWrite(4);
                        _ackwireSeqLenStart = _ackwire.curpos;
                    } // end if writing messages 

                    if (_deliveredList != null)
                    {
                        ListIterator it = _deliveredList.listIterator();
                        
                        while( it.hasNext() )
                        {
                            msgId = (TibjmsxMsgId)it.next();
                            
                            _ackwire.writeVarLong(msgId.consumerID);
                            _ackwire.writeVarLong(msgId.sequenceID);

                            // the acked messages are removed immediately
                            it.remove();
                            
                            if (_connectionConsumerSession != null)
                            {
                                deletedDeliveryList.add(msgId);
                            }

                            count++;
                            
                        }
                    }
                    else
                    {
                        _ackwire.writeVarLong(msgId.consumerID);
                        _ackwire.writeVarLong(msgId.sequenceID);
                        _deliveredMap.remove(new Integer(msgId.cmid));

                        if (_connectionConsumerSession != null)
                        {
                            deletedDeliveryList.add(msgId);
                        }
                        count++;
                    }

                    _ackCount += count;

                    // Reaching Tibjmsx.dupsLimit flushes now; otherwise the shared notifier is
                    // signalled so the batch is flushed later.
                    if (Tibjmsx.dupsLimit > 0 && _ackCount >= Tibjmsx.dupsLimit)
                    {
                        _processDupsOkAcks();
                        _ackCount = 0;
                    }
                    else
                        notify = true;

                } // exit core critical section

                if (notify) 
                {
                    synchronized (TibjmsConnection._dupsNotifier) {
                        TibjmsConnection._haveDups = true;
                        TibjmsConnection._dupsNotifier.notify();
                    }
                }
                if (_connectionConsumerSession != null)
                {
                    _connectionConsumerSession._removeConfirmed(deletedDeliveryList);
                    deletedDeliveryList = null;
                }
                return;
            } // end dups ok
            else
            {
                if (_ackwire == null)
                    _ackwire = new TibjmsxStream(256);

                _ackwire.reset();
                _ackwireStart = TibjmsMessage.startControlWire(_ackwire, 9, responseID);
                _ackwire.writeString("sessid", false);
                _ackwire.writeObject(new Long(_sessid), 6, true);
                // When the consumer has used its whole requested credit, the confirm also returns
                // that credit as "consid" and "fcc". The counters are reset now and saved for
                // restoring if the confirm gets no reply.
                if (consumer != null) 
                {
                    synchronized(consumer._lock)
                    {
                        if (!_explicit && _connectionConsumerSession == null && 
                            !consumer._isClosed() && fc != null && fc.request > 0)
                        {
                            if (fc.consumed >= fc.request)
                            {
                                // send the flow control counts with the confirm
                                _ackwire.writeString("consid", false);
                                _ackwire.writeObject(new Long(consumer._consid), 
                                    6, true);
                                _ackwire.writeString("fcc", false);
                                _ackwire.writeObject(new Integer(fc.consumed),
                                    5, true);

                                // saved to restore the counts if the confirm fails
                                savedRequest  = fc.request;
                                savedConsumed = fc.consumed;
                                fc.consumed  = 0;
                                fc.request   = 0;
                            }
                        }
                    }
                }

                _ackwire.writeString("seqs", false);
                _ackwire.writeByte(10);
                // place holder
                _ackwireSeqLenPos = _ackwire.curpos;
                // just reserve bytes to speed up the stream write
                int maxSize = deliveredCount * 18;
                if (maxSize < 0x7F)
                    _ackwire.skipWrite(1);
                else if (maxSize < 0x3FFF)
                    _ackwire.skipWrite(2);
                else
                    _ackwire.skipWrite(4);
                _ackwireSeqLenStart = _ackwire.curpos;
                // writes out consumerID and sequenceID into confirm

                if (_deliveredList != null)
                {
                    ListIterator it = _deliveredList.listIterator();
                    
                    while( it.hasNext())
                    {
                        TibjmsxMsgId curId = (TibjmsxMsgId)it.next();
                        _ackwire.writeVarLong(curId.consumerID);
                        _ackwire.writeVarLong(curId.sequenceID);
                    }
                }
                else
                {
                    _ackwire.writeVarLong(msgId.consumerID);
                    _ackwire.writeVarLong(msgId.sequenceID);
                }
                // update seq_len storage
                int offset = _ackwire.curpos;
                _ackwire.curpos = _ackwireSeqLenPos;
                int seqLen = offset - _ackwireSeqLenStart;
                if (maxSize < 0x7F)   // single byte encoding
                    _ackwire.writeByte(seqLen);
                else if (maxSize < 0x3FFF)
                    _ackwire.writeShort(seqLen | 0x8000);
                else
                    _ackwire.writeInt(seqLen | 0xC0000000);
                _ackwire.curpos = offset;  // return to end of stream
                
                // final length setting requires msg_begin value
                TibjmsMessage.endControlWire(_ackwire, _ackwireStart);
            } // end single message logic

        } // end synchronized _deliveredLock

        // With responseID 0 the confirm is sent without waiting.
        try
        {
            if (responseID == 0)
            {
                _connection._link.send(_ackwire, 2);
            }
            else
            {
                msg = _connection._link.sendRequest(_ackwire, responseID,
                 _connection._requestTimeout, null, true);

                if (msg == null || msg._type != 10)
                {
                    confirmEx = Tibjmsx.buildException(msg);
                }
            }
        }
        catch (JMSException je)
        {
            confirmEx = je;
        }

        // Credit is restored only when the confirm got no reply at all. An IllegalStateException
        // carried by a reply is held back so the ids below are still removed.
        if (confirmEx != null)
        {
            // restore the flow control counts if there was no reply
            if (consumer != null && savedRequest > 0 && msg == null 
              && fc != null)
            {
                fc.request  = savedRequest;
                fc.consumed = savedConsumed;
            }
            if (msg == null || ! (confirmEx instanceof javax.jms.IllegalStateException)) 
            {
                throw confirmEx;
            }
        }

        // remove the confirmed messages from the delivered structures
        synchronized (_deliveredLock)
        {
            // Only the first deliveredCount ids are removed, so messages delivered after counting
            // stay; for example 3 counted and a 4th added meanwhile leaves the 4th.
            if (_deliveredList != null)
            {
                for (int i = 0; i < deliveredCount; i++) 
                {
                    if (_deliveredList.size() > 0) 
                    {
                        Object removedId
                            = _deliveredList.removeFirst();
                        if (_connectionConsumerSession != null)
                        {
                            deletedDeliveryList.add(removedId);
                        }
                    }
                }
            
                    _connection._clearDurable(consumer._durableName, _deliveredList);
            }
            else
            {
                _deliveredMap.remove(new Integer(msgId.cmid));
                if (_connectionConsumerSession != null)
                {
                    deletedDeliveryList.add(msgId);
                }
                _connection._clearDurable(consumer._durableName, _deliveredMap);
            }
        }

        if (_connectionConsumerSession != null && deletedDeliveryList != null)
        {
            _connectionConsumerSession._removeConfirmed(deletedDeliveryList);
        }

        // Shrink the _ackwire to relinquish memory if may temporarily required.
        if (_ackwire.buffer.length > 1024)
            _ackwire = new TibjmsxStream(256);

        if (confirmEx != null)
            throw confirmEx;
    }

    /**
     * Routes to the transacted or non-transacted confirm under _sessionLock after the closed
     * check.
     */
    public void _confirm(TibjmsMessage msg) throws JMSException
    {
        // a single message is not confirmed in a transacted session
        if (_transacted && msg != null)
            return;

        synchronized (_sessionLock)
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

            if (_transacted)
                _confirmTransacted();
            else
                _confirmNonTransacted(msg, null);
        }
    }

    /**
     * Called on the hidden connection-consumer session with ids the owning session confirmed. The
     * map branch removes by cmid and empties deletedList; the list branch removes entries
     * contained in deletedList.
     */
    void _removeConfirmed(LinkedList deletedList)
    {
        synchronized (_deliveredLock)
        {
            if ((_deliveredMap != null))
            {
                while (!deletedList.isEmpty())
                {
                TibjmsxMsgId msgID = (TibjmsxMsgId)deletedList.removeFirst();
                    _deliveredMap.remove(new Integer(msgID.cmid));
                }
            }

            if ((_deliveredList != null))
            {
            Iterator it = _deliveredList.iterator();
                while (it.hasNext())
                {
                if (deletedList.contains(it.next()))
                it.remove();
                }

            }
        }
    }


  /**
   * Confirms for a JMS 2.0 context given only a consumer, using the consumer's main-link flow
   * counter.
   */
  protected void _confirmJMSContext(TibjmsMessageConsumer consumer) 
    throws JMSException
    {

            synchronized (_sessionLock) {
        if (_closed)
          throw new javax.jms.IllegalStateException("Session is closed");

        _confirmNonTransacted(null, consumer);
            }
    }

    // delivers the pending messages to the session listener
    void _run()
    {
        // Delivers pending messages to the session listener without waiting, until nothing is
        // left; a concurrency IllegalStateException counts as delivered, so the loop goes on.
        boolean msgDelivered = true;
        try {
            if (_listener == null) 
            {
            Tibjmsx.print("***Error*** Session's run method is called when no session listener is set");
            return;
            }

            while (msgDelivered)
            {
            try
            {
                msgDelivered = _dispatchAsyncMessage(null, true);
            }
            catch (javax.jms.IllegalStateException ie)
            {
                msgDelivered = true;
            }
            }
        } catch (Exception e) { e.printStackTrace(); }

    }


    //-----------------------------------------------------------------------
    // Dispatcher class
    //-----------------------------------------------------------------------

    class Dispatcher extends Thread
    {
        /**
         * Cleared by _processAsyncQueueChange, _close or an interrupt to end the loop after the
         * current dispatch.
         */
        boolean valid = true;
        TibjmsxSessionImp session = null;

    Dispatcher(TibjmsxSessionImp sessionImp)
    {
            session = sessionImp;
            // The thread starts from its own constructor, so it runs as soon as
            // _processAsyncQueueChange creates it.
            setName("TIBCO EMS Session Dispatcher (" + _sessid + ")");
            try {
                if ( Tibjmsx.daemonDispatcher) setDaemon( true );
            } catch ( Exception e ) {}

            start();
    }
          
    /**
     * Marks this thread as a consumer-callback thread (type 2), which _checkLegalAPIUse reads,
     * then dispatches until invalidated; JMSExceptions are ignored.
     */
    public void run()
    {
        // 2: consumer callback
        Tibjmsx.ListenerCallbackArgs.set(null,session,session._connection,2);
        while (valid)
        {
        try
        {
            _dispatchAsyncMessage(this, false);
            }
            catch (JMSException e) 
            {
            }
            catch (Exception e)
            {
                Tibjmsx.print("Exception has been thrown while dispatching messages:");
                e.printStackTrace();
            }
        }
    }
    } // end class Dispatcher;


    /**
     * An empty queue with no session listener is dropped. A non-empty queue starts a dispatcher
     * unless this is a connection-consumer session. No queue stops the dispatcher and wakes it if
     * it is waiting.
     */
    void _processAsyncQueueChange()
    {
        synchronized(_localLock)
        {
        if (_asyncQueue != null && _asyncQueue.size() == 0 && _listener == null)
            _asyncQueue = null;

        if (_asyncQueue != null)
        {
        // there are asynch consumers and there is no consumer connection
        if ( _asyncQueue.size() > 0 && _connectionConsumerSession == null)
        {
            if (_dispatcher == null)
            {
            _dispatcher = new Dispatcher(this);
            }
        }
        }
        else if (_dispatcher != null)
        {
        // there are no asynch consumers left
        _dispatcher.valid = false;
        if (_dispatchOwner == this)
        _dispatchLock.notify();
        _dispatcher = null;
        }
        }
    }

    //-----------------------------------------------------------------------
    // _processSelector
    //-----------------------------------------------------------------------

    private void _processSelector(TibjmsMessage tibMsg, String msgSelector)
            throws JMSException
    {
        // A null or empty selector adds nothing; otherwise the text and its compiled wire are set,
        // and nothing is added when compiling yields no wire.
        TibjmsxStream wire = null;

        if (msgSelector != null && msgSelector.length() > 0)
        {
            TibjmsxSelector selector = new TibjmsxSelector(msgSelector);
            selector.buildTree();
            wire = selector.getWire();
            if (wire != null)
            {
                tibMsg.setStringProperty("selector", msgSelector);
                tibMsg._setBytesProperty("selbytes", wire.buffer, 0,
                        wire.curpos);
            }
        }
    }

    //-----------------------------------------------------------------------
    // _processNoWait
    //-----------------------------------------------------------------------

    /**
    * Queries the server for messages of the consumer; returns true if
    * the server replied.
    */
    private boolean _processNoWait(TibjmsMessageConsumer consumer) throws JMSException
    {
    TibjmsMessage msg;

    // The query is skipped when stopped, routed, not needing a query, serving a connection
    // consumer, or on protocol 2 or below; the request carries no properties and uses a fixed
    // -60000L timeout argument.
    if (!_started || consumer._routed || !consumer._needQuery || 
        _connectionConsumerSession != null ||
        _connection._link.getProtocolVersion() <= 2)
    {
        return false;
    }

    msg = new TibjmsMessage((byte)29,
        Tibjmsx.getResponseID(), 9);
    if (_connection._link.sendRequestMsg(msg,
        -60000L, null) == null)
    {
        return false;
    }
    return true;
    }

    //-----------------------------------------------------------------------
    // Removes the delivered entries of the consumer
    //-----------------------------------------------------------------------

    void _removeConsumerMessages(TibjmsMessageConsumer consumer)
    {
        // Drops every delivered id of the consumer from whichever structure is in use, without
        // telling the server.
        synchronized (_deliveredLock)
        {
        if (_deliveredList != null)
        {
                Iterator entries = null;

            entries = _deliveredList.listIterator();
            if (entries != null)
            {
                while (entries.hasNext())
                {
                TibjmsxMsgId msgId = (TibjmsxMsgId) entries.next();
                if (consumer._consid == msgId.consumerID)
                {
                    entries.remove();
                }
                }
            }
        }
        else if (_deliveredMap != null)
        {
                Iterator entries = null;

            entries = _deliveredMap.values().iterator();
            if (entries != null)
            {
                while (entries.hasNext())
                {
                TibjmsxMsgId msgId = (TibjmsxMsgId)entries.next();
                if (consumer._consid == msgId.consumerID)
                {
                    entries.remove();
                }
                }
            }
        }
        }
    }

	/**
	 * Returns the delivered entries of the consumer, or null if there are none.
	**/

	Vector _getDeliveredMessages(TibjmsMessageConsumer consumer) {

		// Results follow list order; in map mode the HashMap gives no particular order.
		Vector v = null;

		synchronized (_deliveredLock)
		{
			if (_deliveredList != null)
			{
				Iterator entries = null;

				entries = _deliveredList.listIterator();
				if (entries != null)
				{
					while (entries.hasNext())
					{
						TibjmsxMsgId msgId = (TibjmsxMsgId) entries.next();
						if (consumer._consid == msgId.consumerID)
						{
							if (v == null) v = new Vector();
							v.add(msgId);
						}
					}
				}
			}
			else if (_deliveredMap != null)
			{
				Iterator entries = null;

				entries = _deliveredMap.values().iterator();
				if (entries != null)
				{
					while (entries.hasNext())
					{
						TibjmsxMsgId msgId = (TibjmsxMsgId)entries.next();
						if (consumer._consid == msgId.consumerID)
						{
							if (v == null) v = new Vector();
							v.add(msgId);
						}
					}
				}
			}
		}
		return v;
	}

    /**
     * Returns a map whose keys are the ids of the consumers that received
     * messages as part of the xa transaction with the given xid.
     * The map is used by _clearConsumerMessages(HashMap) to clear only
     * the consumers whose messages are rolled back.
     */
    HashMap _getConsumersForXid(Xid xid)
    {
        // Only list mode is scanned; in map mode the result is empty.
        HashMap connConsMap = new HashMap();
        
        synchronized (_deliveredLock)
        {
            Iterator entries = null;

            if (_deliveredList != null)
            {
                entries = _deliveredList.listIterator();
            }
            if (entries != null)
            {
                while (entries.hasNext())
                {
                    TibjmsxMsgId msgId = (TibjmsxMsgId)entries.next();
                    if (TibjmsXid.isSame(xid, (Xid)msgId.xid))
                    {
                        Long myConsumerId = new Long(msgId.consumerID);
                        if(!connConsMap.containsKey(myConsumerId)) {
                            // only add the id once
                            connConsMap.put(myConsumerId, null);
                        }
                    }
                }
            }
        }
        return connConsMap;
    }
    
    //-----------------------------------------------------------------------
    // _writeXARollbackMessages
    //
    // write delivered messages, representing rolled back messages
    // for a certain Xid, to the out buffer. It returns the number
    // of messages written.
    //-----------------------------------------------------------------------    
    
    int _writeXARollbackMessages(Xid xid, HashMap connConsMap, TibjmsxStream out, TibjmsxStream seqData)
    {
        // Each match is written twice: as a var-long pair into out and as an 8-byte sequence into
        // seqData, so seqData must be non-null whenever out is. Each consumer id causes a full
        // scan of the list.
        int count = 0; 
        
        if (connConsMap != null && out != null)
        {
            synchronized (_deliveredLock)
            {
                for(Iterator keyIter=connConsMap.keySet().iterator();keyIter.hasNext();) {
                    long consumerId = ((Long)keyIter.next()).longValue();

                    Iterator entries = null;
                        
                    if (_deliveredList != null)
                    {
                        entries = _deliveredList.listIterator();
                    }
                    if (entries != null)
                    {
                        while (entries.hasNext())
                        {
                            TibjmsxMsgId msgId = (TibjmsxMsgId)entries.next();
                            if (msgId.consumerID == consumerId)
                            {
                                if (TibjmsXid.isSame(xid, (Xid)msgId.xid))
                                {
                                    out.writeVarLong(msgId.consumerID);
                                    out.writeVarLong(msgId.sequenceID);
                                    
                                    seqData.writeLong(msgId.sequenceID);
                                    count++;
                                }
                            }
                        }
                    }
                }// for
            }
            return count;
        }
        return 0;
    }
    
    //-----------------------------------------------------------------------
    // _setXidAndWriteDelivered
    //
    // Sets the Xid on the delivered messages that have none.
    //
    // If needFilter is true, the delivered messages without an Xid or
    // with the given Xid are also written to the stream.
    //-----------------------------------------------------------------------    

	void _setXidAndWriteDelivered(TibjmsxStream out, Xid xidVal, boolean needFilter)
	{ 
        // With needFilter, an untagged entry is written first and then tagged with xidVal, so it
        // belongs to that transaction from now on.
        synchronized (_deliveredLock)
        {
            if (_deliveredList != null)
            {
                if (_deliveredList.size() > 0)
                {
                    Iterator entries = _deliveredList.listIterator();
                
                    while( entries.hasNext()) 
                    {
                        TibjmsxMsgId msgId = (TibjmsxMsgId)entries.next();
                        if (needFilter)
                        {
                            if (msgId.xid == null || TibjmsXid.isSame(xidVal, (Xid)msgId.xid))
                            {
                                out.writeVarLong(msgId.consumerID);
                                out.writeVarLong(msgId.sequenceID);
                            }
                        }
                        
                        if (msgId.xid == null)
                        {
                            msgId.xid = xidVal;
                        }
                    }
                }
            }
        }
    }
    
    void transferDeliveredListIntoXARequest(TibjmsMessage xmsg) throws JMSException
    {
        // Drains the whole delivered list into the "seqs" pairs of the XA request and removes each
        // id from the redelivery index; in map mode "seqs" is empty.
        TibjmsxStream out = new TibjmsxStream(256);
        LinkedList deletedList = null;
        
        synchronized (_deliveredLock)
        {
            if (_deliveredList != null)
            {
                if (_deliveredList.size() > 0)
                {
                    if (_connectionConsumerSession != null)
                    {
                        deletedList = new LinkedList();
                    }
                    
                    while (!_deliveredList.isEmpty())
                    {
                        TibjmsxMsgId msgId = (TibjmsxMsgId)_deliveredList.getFirst();
                        out.writeVarLong(msgId.consumerID);
                        out.writeVarLong(msgId.sequenceID);
                        
                        if (_redeliveredMap != null)
                        {
                            removeFromRedeliveredMap(new Long(msgId.sequenceID), msgId.consumerID);
                        }

                        if (deletedList != null)
                        {
                            deletedList.add(msgId);
                        }
                        
                        _deliveredList.removeFirst();
                    }
                }
            }
        } // synchronized (_deliveredLock)
        
        // The hidden session is updated after _deliveredLock is released.
        if (deletedList != null && deletedList.size() > 0)
        {
            _connectionConsumerSession._removeConfirmed(deletedList);
            deletedList.clear();
        }
        xmsg._setBytesProperty("seqs", out.buffer, 0, out.curpos);
    }
    
    void _clearDeliveredDurables() {

        // For each active durable the connection clears its record against the current delivered
        // contents, so this must run before those contents are cleared.
        Iterator durablesIter = _activeDurables.iterator();

        synchronized (_deliveredLock) {

            while (durablesIter.hasNext()) {

                String currentDurable = (String)durablesIter.next();

                if (_deliveredList != null)
                {
                    _connection._clearDurable(currentDurable, _deliveredList);
                }
                else if (_deliveredMap != null)
                {
                    _connection._clearDurable(currentDurable, _deliveredMap);
                }
            }
        }
    }

	void _clearDelivered()
	{
		// Clears whichever structure is in use and drops the redelivery index along with it.
		synchronized (_deliveredLock)
		{
			if (_deliveredList != null)
			{
				_deliveredList.clear();
			}
			else if (_deliveredMap != null)
			{
				_deliveredMap.clear();
			}

            _redeliveredMap = null;
		}
	}

    /**
     * Caller holds _deliveredLock; removes only the first id for the consumer under the sequence,
     * and removes the key once its list is empty.
     */
    private void removeFromRedeliveredMap(Long seqLong, long consumerId)
    {
        Object possibleId;
        
        if (_redeliveredMap == null)
       {
            return;
        }
        possibleId = _redeliveredMap.get(seqLong);
        if (possibleId == null)
        {
            return;
        }
        else if (possibleId instanceof TibjmsxMsgId)
        {
            TibjmsxMsgId  msgId = (TibjmsxMsgId)possibleId;
            if (msgId.consumerID == consumerId)
            {
                _redeliveredMap.remove(seqLong);
            }
            return;
        }
        else if (possibleId instanceof ArrayList)
        {
            ArrayList  msgList = (ArrayList)possibleId;
            for (int i = 0; i < msgList.size(); i++)
            {
                TibjmsxMsgId msgId = (TibjmsxMsgId)msgList.get(i);
                if (msgId.consumerID == consumerId)
                {
                    msgList.remove(i);
                    if (msgList.size() == 0)
                    {
                        _redeliveredMap.remove(seqLong);
                    }
                    return;
                }
            }
        }
    }
    
    
    Vector _clearDeliveredForXid(Xid xid)
    {
        // Returns the sequences removed; each removed id also loses its Xid tag and its
        // redelivery-index entry.
        Vector  seqsToClear = new Vector();
        synchronized (_deliveredLock)
        {
            Iterator entries = null;

            if (_deliveredList != null)
            {
                entries = _deliveredList.listIterator();
            }

            if (entries != null)
            {
                while (entries.hasNext())
                {
                    TibjmsxMsgId msgId = (TibjmsxMsgId)entries.next();
                    if (TibjmsXid.isSame(xid, (Xid)msgId.xid))
                    {
                        Long longVal = new Long(msgId.sequenceID);
                        
                        seqsToClear.addElement(longVal);
                        if (_redeliveredMap != null)
                        {
                            removeFromRedeliveredMap(longVal, msgId.consumerID);
                        }
                        msgId.xid = null;
                        entries.remove();
                    }
                }
            }
        }
        
        return seqsToClear;
    }

    void _clearDelivered(Vector seqsToClear)
    {
        // Matches by sequence number alone, so the same sequence is removed for every consumer.
        synchronized (_deliveredLock)
        {
            Iterator entries = null;

            if (_deliveredList != null)
            {
                entries = _deliveredList.listIterator();
            }

            if (entries != null)
            {
                while (entries.hasNext())
                {
                    TibjmsxMsgId msgId = (TibjmsxMsgId)entries.next();
                    if (seqsToClear.contains(new Long(msgId.sequenceID)))
                    {
                        entries.remove();
                    }
                }
            }
        }
    }
    
	// clears the pending messages of all consumers of this session
	void _clearConsumerMessages()
	{
		// Discards every consumer's queued, not yet delivered messages.
		synchronized (_localLock) 
		{
            for (int i = 0; i < _consumers.size(); i++)
            {
                _clearConsumerMessagesInternal(
                                (TibjmsMessageConsumer)_consumers.elementAt(i));
            }
		}
	}
    
    void _clearConsumerMessages(HashMap connConsMap)
    {
        // clears the pending messages of the consumers whose ids are the
        // keys of the map built by _getConsumersForXid
        synchronized (_localLock)
        {
            for(Iterator itr=connConsMap.keySet().iterator();itr.hasNext();) {
                Long key = (Long) itr.next();
                // Ids the connection no longer maps to a consumer yield null, which the internal
                // helper ignores.
                TibjmsMessageConsumer consumer = _connection._getConsumer(key);
                _clearConsumerMessagesInternal(consumer);
            }
        }
    }

    private void _clearConsumerMessagesInternal(TibjmsMessageConsumer consumer)
    {
        // Repositioning afterwards lets the async queue see that the consumer has no pending
        // messages.
        if (consumer == null)
        {
            return;
        }

        consumer._clearMessages();
        if (_asyncQueue != null)
        {
            _asyncQueue.positionMember(consumer, false);
        }
    }

    //-----------------------------------------------------------------------
    // _submit
    //-----------------------------------------------------------------------

    /**
    * Passes the message to the listener; in the auto ack modes a failed
    * onMessage is retried once with the message marked as redelivered.
    */
    void _submit(MessageListener listener, TibjmsMessage message)
    {
        // For example, in AUTO mode a listener that throws twice gets the message twice, the
        // second time marked redelivered. The loop then ends and the caller acknowledges as usual.
        int loops = 0;

        while (true)
        {
            try
            {
                ++loops;

                listener.onMessage(message);
                // On success we are done

                return;
            }
            catch (Exception ie) 
            {
                Tibjmsx.print("**Exception in MessageListener**:");
                ie.printStackTrace(System.err);

                if (ie instanceof JMSException)
                {
                    Exception rex =
                        ((JMSException)ie).getLinkedException();
                    if (rex != null)
                    {
                        Tibjmsx.print("Linked Exception:");
                        rex.printStackTrace(System.err);
                    }
                }
            }
            if (_transacted)
            {
                // we will not attempt redelivery in transacted sessions
                break;
            }

            // EXPLICIT_CLIENT_ACKNOWLEDGE or EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE
            if (_ackMode == 23 
            || _ackMode == 24)
            {
                break;
            }

            // all non auto ack modes return
            if (_ackMode != Session.AUTO_ACKNOWLEDGE &&
                    _ackMode != Session.DUPS_OK_ACKNOWLEDGE)
            {
                break;
            }

            // we cannot redeliver to a server instance session
            if (_connectionConsumerSession != null)
            {
                break;
            }

            // even for auto ack modes, we will only attempt redelivery
            // on the first failure.
            if (loops >= 2)
                break;

            // Bytes and stream messages are reset so the second listener call reads the body from
            // the start.
            message._JMSRedelivered = true;
            if (message instanceof BytesMessage)
            {
                ((TibjmsBytesMessage)message)
                    .resetMessageAfterOnMessageException();
            }
            else if (message instanceof StreamMessage)
            {
                ((TibjmsStreamMessage)message)
                    .resetMessageAfterOnMessageException();
            }
        }
    }

    // @throws JMSException
    void _doAutoAcknowledge(TibjmsMessage msg) throws JMSException
    {
        // Transacted sessions only return flow credit here. AUTO and DUPS_OK sessions confirm
        // first, and a confirm error is thrown only after credit is returned, so it is not lost.
        JMSException confirmEx = null;

        if (_transacted)
        {
            // only call _replyToRid once

        }

        else if (_ackMode == Session.AUTO_ACKNOWLEDGE ||
            _ackMode == Session.DUPS_OK_ACKNOWLEDGE)
        {
            try
            {
                _confirm(msg);
            }
            catch (JMSException je)
            {
                confirmEx = je;
            }

			if (_connection._traceTarget != 0) 
			{
				String message = "{0} acknowledge conn={1,number,###0.##} "
					+ "sess={2,number,###0.##} seqid={3,number,###0.##} "
					+ "msgid={4} exception={5}";
				TibjmsxTrace.write(_connection._traceTarget, message, new Object[]{"auto",
					new Long(_connection._connid),
					new Long(_sessid), new Long(msg._sequenceID), 
					msg._JMSMessageID != null ? msg._JMSMessageID : "{not set}", 
					confirmEx != null ? confirmEx.getMessage() : "none"});
            }
        }
		
        _replyToRid(msg);
        if (confirmEx != null)
        {
            throw confirmEx;
		}
    }

    /**
    * Returns the flow control credit of the consumer to the server once
    * the requested count is consumed.
    */
    void _replyToRid(TibjmsMessage msg) throws JMSException
    {
        // only do this if a consumer was assigned
        if (msg._consumer == null || msg._linkType == -1 ||
                !(msg._consumer instanceof TibjmsMessageConsumer))
        {
            return;
        }
        // Returns credit to the server, either the main link or the multicast daemon by link type,
        // once consumption reaches a positive request. Connection-consumer sessions do not return
        // it here.
        TibjmsMessageConsumer cons = (TibjmsMessageConsumer)msg._consumer;

        TibjmsMessageConsumer.FlowCounter fc = cons._fc[msg._linkType];

        TibjmsMessage replyMessage = null;
        synchronized(cons._lock)
        {
            if (_connectionConsumerSession == null)
            {
                if (fc.request > 0 && fc.consumed >= fc.request)
                {
                    replyMessage = new TibjmsMessage((byte)10);
                    replyMessage.setLongProperty("consid", cons._consid);
                    replyMessage.setLongProperty("sessid", _sessid);
                    replyMessage.setIntProperty("fcc", fc.consumed);
                    fc.consumed   = 0;
                    fc.request  = 0;
                }
            }
        }
        if (replyMessage != null)
        {
            if (msg._linkType == 0)
                _connection._link.send(replyMessage, 1);
            else
            {
                synchronized(_connection._md_lock)
                {
                    if (_connection._isConnectedToMulticastDaemon())
                        _connection._md_link.send(replyMessage, 1);
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    // _addDelivered
    //-----------------------------------------------------------------------

    void _addDelivered(TibjmsMessageConsumer consumer, TibjmsMessage message)
    {
        // Builds the delivered id from the message; queue and durable consumers mark it as needing
        // an ack.
        if (!_transacted && _ackMode == 22) // NO_ACKNOWLEDGE
        {
            // do no adding regardless
            return;
        }

		boolean needAck;

	    needAck = ( consumer._destination instanceof Queue ); /* queues always require ack */
        needAck |= ( consumer._durableName != null ); /* durables always require ack */

        _addDelivered(consumer, new TibjmsxMsgId(consumer._consid,
			message._sequenceID, message._cmid, needAck));
    }

    void _addDelivered(TibjmsMessageConsumer consumer, TibjmsxMsgId msgId)
    {
        if (!_transacted && _ackMode == 22) // NO_ACKNOWLEDGE
        {
        // do no adding regardless
        return;
        }

        synchronized (_deliveredLock)
        {
            // Transacted or non-explicit sessions keep an ordered list; explicit ones key by cmid,
            // where a second id with the same cmid replaces the first.
            if (_transacted || !_explicit)
            {
                if (_deliveredList == null)
                    _deliveredList = new LinkedList();
    
                _deliveredList.add(msgId);
            }
            else
            {
                if (_deliveredMap == null)
                {
                    _deliveredMap = new HashMap();
                }
                _deliveredMap.put(new Integer(msgId.cmid), msgId);
            }
        }
    }
    //-----------------------------------------------------------------------
    // _nextAsyncMessage
    //
    // returns the next unexpired message of the async queue
    //-----------------------------------------------------------------------

    TibjmsMessage _nextAsyncMessage()
    {
        // Takes messages round the async queue's consumers until it finds one that has not
        // expired. Expired ones return credit and are skipped, unless they come from
        // "$sys.undelivered" or were pushed.
        Object currentObject = null;
        TibjmsMessage message = null;
        TibjmsMessageConsumer messageConsumer = null;

        if (_asyncQueue == null || !_started)
        {
            return null;
        }

        boolean tryAgain = true;

        while (tryAgain)
        {
            tryAgain = false;
            synchronized (_localLock)
            {
                currentObject = _asyncQueue.get();
                // no consumer means there are no queued messages
                if (currentObject == null) 
                {
                    return null;
                }
                messageConsumer = (TibjmsMessageConsumer)currentObject;
                message = messageConsumer._getNextMessage(null);
                if (message == null)
                {
                    // The queue offered a consumer with nothing pending, which breaks the queue's
                    // rule that only consumers with messages are returned.
                    throw new InternalError("DPQueue error: no messages");
                }
                if (_deliveredMax < message._sequenceID)
                    _deliveredMax = message._sequenceID;
                _asyncQueue.positionMember(messageConsumer, false);
            }
            if (_isMsgExpired(message) && !messageConsumer._forUndelivered && 
                                                     message._responseID >= 0)
            {
                try
                {
                    _replyToRid(message);
                    if (_connection._traceTarget != 0)
                    {
                        String message2 = "Msg Expired conn={0,number,###0.##} " +
							"sess={1,number,###0.##} seqid={2,number,###0.##} " +
							"msgid={3}";
                        TibjmsxTrace.write(_connection._traceTarget, 
							message2,
						new Object[]{new Long(_connection._connid),
						new Long(_sessid), new Long(message._sequenceID), 
                                                     message._JMSMessageID != null ? 
                                                     message._JMSMessageID : "{not set}"});
                    }
                }
                catch (JMSException je2) {}

                tryAgain = true;
            }
        }
        return message;


    }

    //-----------------------------------------------------------------------
    // _checkAndThrowIllegalStateException
    //
    // Determine if a QueueSession is trying to make a consumer on a Topic
    //-----------------------------------------------------------------------

    void _checkAndThrowIllegalStateException(Destination dest) throws javax.jms.IllegalStateException
    {
        // A null destination passes both checks.
        if (dest instanceof TibjmsTopic && this instanceof QueueSession)
            throw new javax.jms.IllegalStateException("Instance of QueueSession");
        if (dest instanceof TibjmsQueue && this instanceof TopicSession)
            throw new javax.jms.IllegalStateException("Instance of TopicSession");
    }

    //-----------------------------------------------------------------------
    // _getTypeStr
    //-----------------------------------------------------------------------

    protected String  _getTypeStr()
    {   
		// Prefix for trace lines, for example "XAQueue" for an XA queue session or "" for a plain
		// generic session.
		String str = "";
		if ( this instanceof QueueSession ) {
			if ( _xa ) {
				str = "XAQueue";
			} else {
				str = "Queue";
			}
		} else if ( this instanceof TopicSession ) {
			if ( _xa ) {
				str = "XATopic";
			} else {
				str = "Topic";
			}
		} else if ( this instanceof Session ) {
			if ( _xa ) {
				str = "XA";
			} else {
				str = "";
			}
		}
        return str;
    }


    //-----------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------

    TibjmsxSessionImp(TibjmsConnection connection, long sessionID, 
        int ackMode, boolean explicit, boolean transacted, boolean xa)
    {
        // Only the transacted commit path needs a commit callback; all other state starts at its
        // field defaults, including _started true.
        _connection = connection;
        _sessid = sessionID;
        _ackMode = ackMode;

        _explicit = explicit;
        _transacted = transacted;
        _xa = xa;

        if (_transacted)
            _commitCB = new CommitCB();
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        // Null or foreign queues are refused before anything is sent.
        if (queue == null || !(queue instanceof TibjmsQueue))
		throw new InvalidDestinationException("Invalid queue");
            return (_createBrowser((TibjmsQueue)queue, null));
        }

        public QueueBrowser createBrowser(Queue queue, String messageSelector)
            throws JMSException
        {
            if (queue == null || !(queue instanceof TibjmsQueue))
                throw new InvalidDestinationException("Invalid queue");
        return (_createBrowser((TibjmsQueue)queue, messageSelector));
    }

    public MessageConsumer createConsumer(Destination destination)
        throws JMSException 
    {
        // Plain consumers: the session kind must match the destination, and no durable name is
        // given.
        _checkAndThrowIllegalStateException( destination );
        return _createConsumer(destination, null, null, false, "Consumer");
    }

    public MessageConsumer createConsumer(Destination destination,
        String messageSelector) throws JMSException 
    {
        _checkAndThrowIllegalStateException( destination );
        return _createConsumer(destination, null, messageSelector, false, "Consumer");
    }

    public MessageConsumer createConsumer(Destination destination,
        String messageSelector, boolean noLocal)
            throws JMSException
    {
        _checkAndThrowIllegalStateException( destination );
        return _createConsumer(destination, null, messageSelector, noLocal, "Consumer");
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        // Queue sessions cannot make temporary topics; the cast is safe because type 2 yields a
        // TibjmsTemporaryTopic.
        if (this instanceof QueueSession)
            throw new javax.jms.IllegalStateException("queue session");
        return (TemporaryTopic)_createTempDest(2);
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        if (this instanceof TopicSession)
            throw new javax.jms.IllegalStateException("topic session");
	return (TemporaryQueue)_createTempDest(1);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic,
        String name) throws JMSException
    {
        return createDurableSubscriber(topic, name, null, false);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic,
        String name, String messageSelector, boolean noLocal)
            throws JMSException
    {
        // A missing durable name fails here with IllegalArgumentException, unlike
        // createDurableConsumer, which throws JMSException.
        if (this instanceof QueueSession)
                throw new javax.jms.IllegalStateException("queue session");
        if (name == null || name.length() == 0)
                throw new IllegalArgumentException(
                        "Durable name must be specified");

        if (topic == null || !(topic instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");
        return (TopicSubscriber) _createConsumer((TibjmsTopic) topic, name, messageSelector, noLocal, "Durable");
    }

	public MessageConsumer createDurableConsumer(Topic topic, String name,
		String messageSelector, boolean noLocal) throws JMSException
	{
		if (this instanceof QueueSession)
			throw new javax.jms.IllegalStateException("queue session");
		if (name == null || name.length() == 0)
			throw new JMSException("Durable name must be specified");

		if (topic == null || !(topic instanceof TibjmsTopic))
			throw new InvalidDestinationException("Invalid topic");
		return _createConsumer((TibjmsTopic)topic, name, messageSelector,
			noLocal, "Durable");
	}

	public MessageConsumer createDurableConsumer(Topic topic, String name)
		throws JMSException 
	{
		return createDurableConsumer(topic, name, null, false);
	}


    /*
     * new methods in JMS 2.0
     */
    public MessageConsumer createSharedConsumer(Topic topic, String name, 
        String messageSelector) throws JMSException
    {
        // Shared consumers are non-durable; the session-kind check refuses QueueSessions.
        _checkAndThrowIllegalStateException( topic );

        return _createSharedConsumer(topic, name, false, 
                                     messageSelector, "Consumer");
    }

    public MessageConsumer createSharedConsumer(Topic topic, String name)
        throws JMSException
    {
        _checkAndThrowIllegalStateException( topic );

        return _createSharedConsumer(topic, name, false, 
                                     null, "Consumer");
    }

    /**
     * Shared durable consumers send the name as "dname" with "shsubisdur".
     */
    public MessageConsumer createSharedDurableConsumer(Topic topic, String name, 
        String messageSelector) throws JMSException
    {
        _checkAndThrowIllegalStateException( topic );

        return _createSharedConsumer(topic, name, true, 
                                     messageSelector, "Durable");
    }

    public MessageConsumer createSharedDurableConsumer(Topic topic, String name)
        throws JMSException
    {
        _checkAndThrowIllegalStateException( topic );

        return _createSharedConsumer(topic, name, true, 
                                     null, "Durable");
    }

    public Topic createTopic(String topicName) throws JMSException
    {
        if (this instanceof QueueSession)
                throw new javax.jms.IllegalStateException("queue session");
        if (topicName == null)
                throw new IllegalArgumentException("null parameter");
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");

        // The topic object is created locally; nothing is sent to the server.
        TibjmsTopic topic = new TibjmsTopic(topicName);
        if (_connection._traceTarget != 0)
        {
                String message = "{0}Session Create {1} conn={2,number,###0.##} " +
                        "sess={3,number,###0.##} dest={4}";
                TibjmsxTrace.write(_connection._traceTarget, message, new Object[]{_getTypeStr(), "Topic",
                        new Long(_connection._connid),
                    new Long(_sessid), topicName});
        }
        return topic;
    }

    public Queue createQueue(String queueName) throws JMSException 
    {
        if (this instanceof TopicSession)
                throw new javax.jms.IllegalStateException("topic session");
        if (queueName == null)
                throw new IllegalArgumentException("null parameter");
        if (_closed)
            throw new javax.jms.IllegalStateException( "Session is closed");

        TibjmsQueue queue = new TibjmsQueue(queueName);
        if (_connection._traceTarget != 0) 
        {
            String message = "{0}Session Create {1} conn={2,number,###0.##} " +
				"sess={3,number,###0.##} dest={4}";
			TibjmsxTrace.write(_connection._traceTarget, message, new Object[]{_getTypeStr(), "Queue",
				new Long(_connection._connid),
					new Long(_sessid), queueName});
        }
        return queue;
    }

    public MessageProducer createProducer(Destination dest)
        throws JMSException 
    {
        // A null destination is allowed and gives a producer without a fixed destination.
        if (dest != null && !(dest instanceof TibjmsTopic) &&
             !(dest instanceof TibjmsQueue))
        {
            throw new InvalidDestinationException("Invalid or foreign" +
                    "destination");
        }
        _checkAndThrowIllegalStateException( dest );
        return _createProducer((TibjmsDestination) dest);
    }

    public int getAcknowledgeMode() throws JMSException
    {
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
        // Transacted sessions report SESSION_TRANSACTED whatever _ackMode holds.
        return _transacted ? Session.SESSION_TRANSACTED : _ackMode;
    }

    public void unsubscribe(String durName) throws JMSException
    {
        if (this instanceof QueueSession)
                throw new javax.jms.IllegalStateException("queue session");
        if (durName == null)
                throw new InvalidDestinationException("null name");

        if (_connection._traceTarget != 0) 
        {
                String message = "{0}Session Unsubscribe conn={1,number,###0.##} " +
                        "sess={2,number,###0.##} durname={3}";
                TibjmsxTrace.write(_connection._traceTarget, message, new Object[]{_getTypeStr(),
                    new Long(_connection._connid),
                    new Long(_sessid), durName});
        }
        _unsubscribe(durName);
    }

    public BytesMessage createBytesMessage() throws JMSException 
    {
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
        // Each factory method checks only that the session is open and binds the new message to
        // this session.
        return new TibjmsBytesMessage(this);
    }

    public MapMessage createMapMessage() throws JMSException 
    {
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
        return new TibjmsMapMessage(this);
    }

    public Message createMessage() throws JMSException 
    {
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
        return new TibjmsMessage(this);
    }

    public ObjectMessage createObjectMessage() throws JMSException 
    {
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
        return new TibjmsObjectMessage(this);
    }

    public ObjectMessage createObjectMessage(Serializable object)
            throws JMSException 
            {
                if (_closed)
                        throw new javax.jms.IllegalStateException("Session is closed");
                return new TibjmsObjectMessage(this, object);
    }

    public StreamMessage createStreamMessage() throws JMSException 
    {
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
        return new TibjmsStreamMessage(this);
    }

    public TextMessage createTextMessage() throws JMSException 
    {
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
        return new TibjmsTextMessage(this);
    }

    public TextMessage createTextMessage(String text) throws JMSException 
    {
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
        return new TibjmsTextMessage(this, text);
    }


    public boolean getTransacted() throws JMSException
    {
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
        return _transacted;
    }

    boolean getXa() throws JMSException 
    {
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
        return _xa;
    }

    public void commit() throws JMSException
    {
        if (!_transacted)
                throw new javax.jms.IllegalStateException("Session not transacted");
        // Refuses commit from a completion listener on this session before any work is done.
        _checkLegalAPIUse(3); // commit
        if (_connection._traceTarget != 0) 
        {
                String message = "{0}Session Commit conn={1,number,###0.##} " +
                        "sess={2,number,###0.##}";
                TibjmsxTrace.write(_connection._traceTarget, message,
								new Object[]{_getTypeStr(),
								new Long(_connection._connid),
                        new Long(_sessid)});
        }
        _commit();
    }

    public void rollback() throws JMSException 
    {
        if (!_transacted)
                throw new javax.jms.IllegalStateException("Session not transacted");
        _checkLegalAPIUse(4); // rollback
        if (_connection._traceTarget != 0) 
        {
                String message = "{0}Session Rollback conn={1,number,###0.##} " +
                        "sess={2,number,###0.##}";
                TibjmsxTrace.write(_connection._traceTarget, message,
								new Object[]{_getTypeStr(),
								new Long(_connection._connid),
                        new Long(_sessid)});
        }
        _rollback();
    }

    public void close() throws JMSException
    {
        // Checks the calling thread first, so an illegal close from a callback fails before
        // tracing.
        _checkLegalAPIUse(2); // close
        if (_connection._traceTarget != 0) 
        {
                String message = "{0}Session Close conn={1,number,###0.##} " +
                        "sess={2,number,###0.##}";
                TibjmsxTrace.write(_connection._traceTarget, message,
								new Object[]{_getTypeStr(),
								new Long(_connection._connid),
                        new Long(_sessid)});
        }

        _close(false, false);
    }

    public void recover() throws JMSException 
    {
        // Transacted sessions undo work with rollback instead.
        if (_transacted)
                throw new javax.jms.IllegalStateException("Illegal to call recover on transacted session");

        if (_connection._traceTarget != 0) 
        {
                String message = "{0}Session Recover conn={1,number,###0.##} " +
                        "sess={2,number,###0.##}";
                TibjmsxTrace.write(_connection._traceTarget, message,
								new Object[]{_getTypeStr(),
								new Long(_connection._connid),
                        new Long(_sessid)});

        }

        _recover();
    }

    /*
     * We also allow listeners to be session specific.
     */
    public MessageListener getMessageListener() throws JMSException
    {
        if (_closed)
                throw new javax.jms.IllegalStateException("Session is closed");
        return _listener;
    }

    public void setMessageListener(MessageListener listener)
            throws JMSException 
            {
                if (_connection._traceTarget != 0) 
                {
                        String message = "{0}Session SetMessageListener conn={1,number,###0.##} " +
                                "sess={2,number,###0.##} lsnr={3}";
                        TibjmsxTrace.write(_connection._traceTarget, message,
														new Object[]{_getTypeStr(),
														new Long(_connection._connid),
                                new Long(_sessid),
                                listener != null ? "{set}" : "{not set}"});
                }

                _setSessionListener(listener);
    }

    /*
     * Delivers the pending messages to the session listener.
     */
    public void run() 
    {
        _run();
    }

    public Session getSession() throws JMSException
    {
        if (_closed)
            throw new javax.jms.IllegalStateException("Session is closed");
        return this;
    }

    public Deflater _getDeflater() 
    {
        // Created on first use and reused. _close ends it and sets it to null, so a later call
        // creates a new one.
        if (_deflater == null) 
            _deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        return _deflater;
    } 

    public boolean _allowsCompression() {
        // Compression needs link protocol version 2 or later.
        return _connection != null && _connection._link._protocolVersion >= 2;
    }

    public long _getSessid() 
    {
        return _sessid;
    }

    public long _getUTCoffset() 
    {
		// Without a connection the offset is 0; _isMsgExpired adds it to the current time.
		if (_connection == null) return 0;
        return _connection._getUTCoffset();
    }

    public void _confirmNonAuto(TibjmsMessage msg) throws JMSException 
    {
        // In AUTO and DUPS_OK modes the session acknowledges by itself, so an explicit acknowledge
        // is ignored.
        if (_ackMode == Session.AUTO_ACKNOWLEDGE
         || _ackMode == Session.DUPS_OK_ACKNOWLEDGE)
            return;

        _confirm(msg);
    }

	public boolean shouldTrace() 
	{
		return _connection._traceTarget != 0;
	}

	private TibjmsxTrace _tracer;

	public TibjmsxTracer getTracer() {
		if (_tracer == null) {
			_tracer = new TibjmsxTrace();
		}

		return _tracer;
	}

	
	public boolean _useJMS20CompliantDeliveryCount() {
        return _jms20CompliantDeliveryCount;
    }
 

//-----------------------------------------------------------------------
// _initializeMulticastConsumer
//
// The message contains the initialization parameters
//-----------------------------------------------------------------------

void _initializeMulticastConsumer(TibjmsMessageConsumer consumer, 
    TibjmsDestination dest, TibjmsMessage response) throws JMSException 
{
    TibjmsMessage md_response;
    String md_port = null;
    byte[] mcBytes;
    TibjmsMessage mcInfo = null;
    md_response = null;
    // Connects to the multicast daemon when not yet connected. The address comes from
    // Tibjmsx.multicastDaemon, else the connection's configured daemon, else "mdurl" in the
    // embedded "mc" message. Every consumer then takes one hold on the connection.
    try 
    {
        // Connect to the multicast daemon unless already connected
        if (!_connection._isConnectedToMulticastDaemon()) 
        {
            mcBytes = response._getBytesProperty("mc");
            mcInfo = (TibjmsMessage) Tibjms.createFromBytes(mcBytes);
        
            if ( Tibjmsx.multicastDaemon != null )
                _connection._multicastDaemon = Tibjmsx.multicastDaemon;
            
            if (_connection._multicastDaemon == null)
                md_port = mcInfo.getStringProperty("mdurl");
            else
                md_port = _connection._multicastDaemon;

            _connection._connectToMulticastDaemon(md_port);
        
            if (_connection._traceTarget != 0)
            {
                String message = "Connected to Multicast Daemon. " +
                    " connid={0,number,###0.##}" +
                    " sessid={1,number,###0.##}" +
                    " consid={2,number,###0.##}" +
                    " port={3}";
                TibjmsxTrace.write(_connection._traceTarget, message,
                new Object[]{new Long(_connection._connid),
                new Long(_sessid), new Long(consumer._consid),
                md_port});
            }
        }

        _connection._retainMulticastDaemonConnection();

    } catch (JMSException je) 
    {
        // A connect failure is reported to the server with status 11, and the server's chosen
        // action decides whether to fail or fall back to TCP.
        String failureMsgDesc = "Could not connect to multicast daemon at " + md_port;
        _processMulticastFailureAction(consumer, _sendServerMulticastStatus(consumer, 11, failureMsgDesc), failureMsgDesc);
        return;
    }

    // Send the consumer initialization message to the daemon
    try 
    {
        // The server's create reply is reused as the daemon init request, given a new type and
        // response id plus the consumer's settings.
        response._setWriteable();

        response._type = (byte)116;
        response._responseID = Tibjmsx.getResponseID();
        response._JMSPriority = 9;

        response.setLongProperty("consid", consumer._consid);
        response.setLongProperty("conid", _connection._connid);
        response.setLongProperty("mdconid", _connection._md_connid);
        response.setStringProperty("dest", dest.getAddress());
        response.setLongProperty("sessid", _sessid);

        response.setBooleanProperty("cstarted", _connection._started);
        response.setBooleanProperty("nolocal", consumer._noLocal);

        this._processSelector(response, consumer._selector);

        // If the daemon link dropped meanwhile, md_response stays null and is handled as a
        // terminated daemon connection.
        synchronized(_connection._md_lock)
        {
            if (_connection._isConnectedToMulticastDaemon()) 
            {
                md_response = _connection._md_link.sendRequestMsg(
                        response, _connection._requestTimeout, null);
            }
        }

    } catch(JMSException je) 
    {
        String failureMsgDesc = "Could not send initialization message to the multicast daemon at" + md_port;
        
        _connection._releaseMulticastDaemonConnection();
        _processMulticastFailureAction(consumer, 
            _sendServerMulticastStatus(consumer, 11, failureMsgDesc), failureMsgDesc);
        return;
    }

    _processMDaemonConsumerInitReply(consumer, md_response);
}

TibjmsMessage _buildMulticastStatusMsg(TibjmsMessageConsumer consumer, int status, String statusMsg) 
{
    // Builds the status message; any failure while setting properties yields null.
    TibjmsMessage message  = null;
    try 
    {
        message  = new TibjmsMessage(
            (byte)124,
            Tibjmsx.getResponseID(),
            9);
        message.setLongProperty("consid", consumer._consid);
        message.setLongProperty("sessid", _sessid);
        message.setIntProperty("err", status);
        message.setStringProperty("desc", statusMsg);
        message.setIntProperty("nmc", 0);
    }
    catch (Exception ex) 
    {
        message  = null;
    }
    return message;
}

class multicastStatusResponseCB implements TibjmsxResponseCallback
{
    /**
     * Action used when the reply is missing or carries no "action" property; 2 is the failure
     * action that _processMulticastFailureAction turns into an exception.
     */
    int action = 2;

    public void onResponse(TibjmsMessage response)
    {
        if (response == null || response._type != 10) return;
        try
        {
            action = response.getIntProperty("action");
        }
        catch (JMSException je) { System.err.println("Error - no action in multicast status response");}
    }
}

int _sendServerMulticastStatusMsg(TibjmsMessage statusMessage) throws JMSException 
{
    multicastStatusResponseCB responseHandler = new multicastStatusResponseCB();
    // Sends the status and returns the action the callback read from the server's reply.
    TibjmsMessage response
        = _connection._link.sendRequestMsg(statusMessage, _connection._requestTimeout,
        responseHandler);

    if (response == null || response._type != 10) 
    {
        throw Tibjmsx.buildException(response);
    }
    return responseHandler.action;
}

int _sendServerMulticastStatus(TibjmsMessageConsumer consumer, int err, String desc) 
    throws JMSException
    {
    // The status message is traced on the connection before it is sent.
    TibjmsMessage statusMessage = _buildMulticastStatusMsg(consumer, err, desc);
    _connection._traceMulticastStatus(statusMessage);
    return _sendServerMulticastStatusMsg(statusMessage);
}

// action: 1 success, 2 failure, 3 continue without multicast
void _processMulticastFailureAction(TibjmsMessageConsumer consumer, int action, String desc) throws JMSException {
    // Case 2 throws with desc as the exception's error code, case 3 continues over TCP by clearing
    // the multicast flag, and case 1 confirms multicast; any other action is invalid.
    switch(action) 
    {
        case 2:
        {
            if (_connection._traceTarget != 0)
            {
				String message = "Consumer multicast initializiation failure. " +
					" connid={0,number,###0.##}" +
					" sessid={1,number,###0.##}" +
					" consid={2,number,###0.##}";
				TibjmsxTrace.write(_connection._traceTarget, message,
                    new Object[]{new Long(_connection._connid),
					new Long(_sessid), new Long(consumer._consid)});
            }
            throw new JMSException("Multicast failure", desc);
        }

        case 3:
        {
            if (_connection._traceTarget != 0)
            {
				String message = "Consumer multicast initilization failed but continuing " +
					"with TCP. " +
					" connid={0,number,###0.##}" +
					" sessid={1,number,###0.##}" +
					" consid={2,number,###0.##}";
				TibjmsxTrace.write(_connection._traceTarget, message,
                    new Object[]{new Long(_connection._connid),
					new Long(_sessid), new Long(consumer._consid)});
            }
            consumer._isMulticast = false;
            break;
        }

        case 1:
        {
            if (_connection._traceTarget != 0)
            {
				String message = "Consumer multicast initialization success. " +
					" connid={0,number,###0.##}" +
					" sessid={1,number,###0.##}" +
					" consid={2,number,###0.##}";
				TibjmsxTrace.write(_connection._traceTarget, message,
                    new Object[]{new Long(_connection._connid),
					new Long(_sessid), new Long(consumer._consid)});
            }
            consumer._isMulticast = true;
            break;
        }

        default: throw new JMSException("Invalid server response");
   }
}

// passes the reply of the multicast daemon on to the server
void _processMDaemonConsumerInitReply(TibjmsMessageConsumer consumer, TibjmsMessage mdMessage) throws JMSException
{
    // A missing daemon reply is reported with status 11; otherwise the daemon's reply is retyped
    // and forwarded to the server, carrying the daemon's description.
    if (mdMessage == null) 
    {
        String desc = "Connection has been terminated by the Multicast Daemon.";
        _processMulticastFailureAction(consumer, _sendServerMulticastStatus(consumer, 11, desc), desc);
    } else 
    {
        mdMessage._type = (byte)124;
        mdMessage._JMSPriority = 9;
        mdMessage._responseID = Tibjmsx.getResponseID();
        mdMessage._liftProperties();
        mdMessage._liftBody();
        _connection._traceMulticastStatus(mdMessage);
        _processMulticastFailureAction(consumer, _sendServerMulticastStatusMsg(mdMessage),mdMessage.getStringProperty("desc"));
    }
}


//-----------------------------------------------------------------------
// _syncMulticastConfiguration
//
// Asks the server for the multicast configuration of the consumer and
// initializes the consumer with it.
//
// Throws an Exception if there was a multicast related failure as indicated
// by the response message.
//-----------------------------------------------------------------------

private void _syncMulticastConfiguration(TibjmsMessageConsumer consumer) throws JMSException 
{
    // Asks the server to recreate the consumer's multicast setup after a failover, then runs the
    // full initialization on the reply.
    if (_connection._traceTarget != 0)
    {
        String message = "Re-initializing consumer with Server. " +
			" connid={0,number,###0.##}" +
			" sessid={1,number,###0.##}" +
			" consid={2,number,###0.##}";
        TibjmsxTrace.write(_connection._traceTarget, message,
                    new Object[]{new Long(_connection._connid),
            new Long(_sessid), new Long(consumer._consid)});
    }

    TibjmsMessage reCreateMessage = new TibjmsMessage(
                    (byte)122, Tibjmsx.getResponseID(), 
                                                 9);
    reCreateMessage.setLongProperty("consid", consumer._consid);
    reCreateMessage.setLongProperty("sessid", _sessid);

    TibjmsMessage response = _connection._link.sendRequestMsg(
            reCreateMessage, _connection._requestTimeout, null);
    if (response != null && response._type == 10) 
    {
        _initializeMulticastConsumer(consumer, consumer._destination, response);
    }
    else if (response != null && response.getIntProperty("err") == 3) 
    {
        _processMulticastFailureAction(consumer, 
            3, "Consumer initialized to an " +
            "invalid multicast topic.");
    }
    else throw Tibjmsx.buildException(response);
}



//-----------------------------------------------------------------------
// _reinitializeMulticastConsumers
//-----------------------------------------------------------------------

void _reinitializeMulticastConsumers() 
{
    // Iterates a copy because a failing consumer is closed, which removes it from _consumers
    // during the loop.
    Vector consumersCopy = (Vector)_consumers.clone();

    for (int i = 0; i < consumersCopy.size(); i++) 
    {
        TibjmsMessageConsumer consumer = (TibjmsMessageConsumer)
            consumersCopy.elementAt(i);
        
        if (consumer._isMulticast) 
        {
            try 
            {
                _syncMulticastConfiguration(consumer);
                // Consumers that were receiving before the failover ask the daemon to start
                // delivery again.
                if (consumer._activated)
                    _startConsumerReceiveMd(consumer, null);
            } catch (JMSException je) 
            {
                if (_connection._traceTarget != 0)
                {
                    String message = "Consumer multicast failure occurred during failover." +
                        " connid={0,number,###0.##}" +
                        " sessid={1,number,###0.##}" +
                        " consid={2,number,###0.##}" +
                        " reason={3}";
                    TibjmsxTrace.write(_connection._traceTarget, message,
                        new Object[]{new Long(_connection._connid),
                        new Long(_sessid), new Long(consumer._consid),
                        je.getMessage()});
                }

                // A failure is traced, reported to the connection's multicast exception listener,
                // and ends with the consumer closed.
                _connection._invokeMulticastExceptionListener(consumer._consid,
                    "Error re-initializing multicast consumer during failover");
                try 
                {
                    consumer.close();
                } catch (Exception ex) {}
            }
        }
    }
}

void _startConsumerReceiveMd(TibjmsMessageConsumer consumer, TibjmsMessage asReq) throws JMSException 
{
    // Reuses the server start request retyped when given one; otherwise builds an equivalent
    // request with the current receive id. Send errors are ignored.
    if (consumer._isMulticast) 
    {
        // If there is no multicast link up then don't send the request
        synchronized(_connection._md_lock) 
        {
                if (_connection._isConnectedToMulticastDaemon()) 
                {
                     if (asReq != null) 
                     {
                        asReq._type = (byte)114;
                     } 
                     else 
                     {
                        asReq = new TibjmsMessage((byte)114);
                        asReq.setLongProperty("sessid", _sessid);
                        asReq.setLongProperty("consid", consumer._consid);
                        asReq.setIntProperty("cactid", consumer._receiveId);
                     }
                     try 
                     {
                        _connection._md_link.send(asReq, 2);
                     } catch (Exception e) { }
                }
        }
    }
}

boolean _isMsgExpired(TibjmsMessage msg)
{
    // Expiration 0 means the message does not expire; any other value is compared with the current
    // time plus the UTC offset, so the value 1 set by _postMessage counts as expired.
    if (msg._JMSExpiration != 0 &&
        msg._JMSExpiration <= System.currentTimeMillis()
        + _getUTCoffset())
    {
        return true;
    }

    return false;
}

void insertDeliveredSet(TibjmsMessage msg) throws JMSException
{
    TibjmsxStream sequenceStream = null;
    Set sequenceSet = null;
    
    // A HashSet keeps each sequence once; for example (c1,42), (c2,42), (c1,43) give two 8-byte
    // longs, 16 bytes, in no set order.
    synchronized (_deliveredLock) 
    {
        Iterator iter = null;

            if (_deliveredList != null) 
            {
                iter = _deliveredList.listIterator();
            } 
            else if (_deliveredMap != null) 
            {
                iter = _deliveredMap.values().iterator();
            }

        if (iter != null) 
        {
            while (iter.hasNext()) 
            {
                TibjmsxMsgId msgId = (TibjmsxMsgId) iter.next();

                if (sequenceSet == null) 
                {
                    sequenceSet = new HashSet();
                }
                sequenceSet.add(new Long(msgId.sequenceID));
            }
        }
    } // synchronized (_deliveredLock)

    if (sequenceSet != null) 
    {
        sequenceStream = new TibjmsxStream(8 * sequenceSet.size());

        for (Iterator iter = sequenceSet.iterator(); iter.hasNext();) 
        {
            Long seqLong =(Long)iter.next();
            
            sequenceStream.writeLong(seqLong.longValue());
        }
    } 
    else 
    {
        // With nothing delivered "ds" is sent with zero length.
        sequenceStream = new TibjmsxStream(0);
    }
    msg._setBytesProperty("ds", sequenceStream.getBuffer(), 0,
            sequenceStream.getPosition());
}

private void insertRequeueList(TibjmsMessage msg) throws JMSException
{ 
    TibjmsxStream requeueStream = null;
    List requeueList = new LinkedList();
    
    // Collects the message ids the connection holds for each active durable and writes each as two
    // 8-byte longs, consumer id then sequence, into "rql".
    for(Iterator aIter = _activeDurables.iterator(); aIter.hasNext();) 
    {
        String currentDurable = (String)aIter.next();
        List currentMidList = _connection._getDurableMids(currentDurable);
        
        if(currentMidList != null) {
            
            for (Iterator midIter = currentMidList.iterator(); 
                midIter.hasNext();) 
            {
                TibjmsxMsgId midEntry = (TibjmsxMsgId)midIter.next();
                
                TibjmsxMsgId.addDurableMidToList(requeueList, midEntry);
            }
        }
    }

    if(requeueList.size() > 0) 
    {        
        requeueStream = new TibjmsxStream(16 * requeueList.size());
        
        for (Iterator entries = requeueList.iterator(); 
            entries.hasNext();) 
        {
            TibjmsxMsgId msgId = (TibjmsxMsgId)entries.next();
            
            requeueStream.writeLong(msgId.consumerID);
            requeueStream.writeLong(msgId.sequenceID);
        }
    } else 
    {
        requeueStream = new TibjmsxStream(0);
    }

    msg._setBytesProperty("rql", requeueStream.getBuffer(), 0,
                                      requeueStream.getPosition());
}


void removeMidFromDelivered(TibjmsxMsgId removeId)
{
    // Removes every delivered entry matching both the consumer id and the sequence number.
    Iterator iter = null;

    synchronized (_deliveredLock) {
        if (_deliveredList != null)
        {
            iter = _deliveredList.listIterator();
        }
        else if (_deliveredMap != null)
        {
            iter = _deliveredMap.values().iterator();
        }

        if (iter == null) return;

        while (iter.hasNext())
        {
            TibjmsxMsgId msgId = (TibjmsxMsgId)iter.next();

            if (msgId.consumerID == removeId.consumerID &&
                msgId.sequenceID == removeId.sequenceID)
            {
                iter.remove();
            }
        }
    }
}

    public String toString()
    {
        String executeMode = null;

        // Modes outside this list leave executeMode null, which the string shows as "null".
        switch (_ackMode) 
        {
            case Session.AUTO_ACKNOWLEDGE:
                executeMode = "AUTO_ACKNOWLEDGE"; break;
            case Session.CLIENT_ACKNOWLEDGE:
                executeMode = "CLIENT_ACKNOWLEDGE"; break;
            case Session.DUPS_OK_ACKNOWLEDGE:
                executeMode = "DUPS_OK_ACKNOWLEDGE"; break;
            case Session.SESSION_TRANSACTED:
                executeMode = "SESSION_TRANSACTED"; break;
            case 23:
                executeMode = "EXPLICIT_CLIENT_ACKNOWLEDGE"; break;
            case 24:
                executeMode = "EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE"; break;
            case 22:
                executeMode = "NO_ACKNOWLEDGE"; break;
            default:
                break;
        }
        return _getTypeStr() + "Session[transacted=" + _transacted + 
            ", tx_started=" + _tx_started +
            ", ackMode=" + executeMode + 
            ", listener=" + _listener + "]";
    }

    void _addAsyncProducer(TibjmsMessageProducer producer)
    {
        // Adds and removals share _sessionLock with the copy made in _waitForCompletionListeners.
        synchronized ( _sessionLock ) {
            _asyncProducers.add(producer);
        }
    }

    void _removeAsyncProducer(TibjmsMessageProducer producer)
    {
        synchronized ( _sessionLock ) {
            _asyncProducers.remove(producer);
        }
    }

    void _waitForCompletionListeners( boolean dying,
        boolean checkSends,  boolean checkCompletions)
            throws JMSException
    {
        LinkedList clone = null;
        Iterator it = null;

        // The producer list is copied under _sessionLock and the waiting happens outside it, so
        // sends and completions needing the lock can go on meanwhile.
        synchronized ( _sessionLock ) {
            if (_asyncProducers.size() == 0) return; // done

            clone = (LinkedList)_asyncProducers.clone();
            it = clone.iterator();
        }

        while ( it.hasNext()) {
            TibjmsMessageProducer producer = (TibjmsMessageProducer)it.next();
            // The producer method takes the two flags in the order (checkCompletions, checkSends).
            producer._waitForCompletionListeners( checkCompletions, checkSends );
        }
    }

    // action: 2 close, 3 commit, 4 rollback
    void _checkLegalAPIUse( int action )
            throws javax.jms.IllegalStateException {

        // Thread-local callback info is present only on callback threads; calls from other
        // threads, or for another session, pass.
        TibjmsxCallbackThreadInfo callbackArgs = Tibjmsx.ListenerCallbackArgs.get();

        if ( callbackArgs == null ) return; // ordinary okay

        if ( callbackArgs.getSession() == this ) { // on same object
            // A completion listener may not close, commit or roll back its own session. A consumer
            // callback may commit or roll back, and may close only when Tibjmsx.allowCallbackClose
            // is set.
            switch ( callbackArgs.getCallbackType() ) {
                case 1: // completion listener
                    throw new javax.jms.IllegalStateException(
                        "Illegal to " + TibjmsxCallbackThreadInfo.actions[action]+
                        " in a completion listener.");
                case 2: // consumer callback
                    if ( ! Tibjmsx.allowCallbackClose
                        && action != 3
                        && action != 4 ) {
                        throw new javax.jms.IllegalStateException(
                            "Illegal to " + TibjmsxCallbackThreadInfo.actions[action]+
                            " from a consumer's callback");
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
