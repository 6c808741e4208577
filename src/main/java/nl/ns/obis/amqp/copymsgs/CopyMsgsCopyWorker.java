/*
 * Runs one copy thread that moves messages from a source destination to destinations on a target
 * connection, configured by the properties under gen.N, src.N and dst.N, where N is copyNr.
 * initialize reads those properties in a fixed order, opens sessions on the shared numbered
 * connections, builds the consumer and an empty per-destination producer cache, and compiles the
 * prefix pattern. Each action call receives one message, rewrites its original address, applies
 * the configured converters, and sends the result with the chosen delivery mode, priority and
 * time-to-live. It then commits or acknowledges the message. When both sides use the same
 * connection they share one session object, and that choice drives the transaction and
 * loop-protection logic.
 */
package nl.ns.obis.amqp.copymsgs;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

public class CopyMsgsCopyWorker extends ObisWorker
{
	/**
	 * Set by CopyMsgsInit before start; copyNr selects the property group, and both numbers appear
	 * in the thread name.
	 */
	int copyNr, threadNr;

	@Override				// ObisWorker
	public String getThreadName()
	{
		// For copyNr 2 and threadNr 1 this gives CopyMsgsCopyWorker-2-thread1.
		return this.getClass().getSimpleName() + "-" + copyNr + "-thread" + threadNr;
	}

	//----- initialisation -----------------------------------------------------------------------

	private String genPropPrefix, srcPropPrefix, dstPropPrefix;

	/**
	 * Must run first because every later init method builds its keys from these prefixes; copyNr 3
	 * gives gen.3, src.3 and dst.3.
	 */
	private void initPropPrefixes()
	{
		genPropPrefix=				"gen." + copyNr;
		srcPropPrefix=				"src." + copyNr;
		dstPropPrefix=				"dst." + copyNr;
	}

	private String name;

	/**
	 * The name is the module tag on all of this worker's log lines and is also part of the durable
	 * subscriber id.
	 */
	private void initGenName()
	{
		name=
			CopyMsgs.props.getS(genPropPrefix + ".name");
		Logger.info(name, "name=" + name);
	}

	private int connectionNrSRC;

	private void initSrcConnection()
	{
		// Connection numbers are 1-based; initSrcSession and action index obisConnections with
		// connectionNrSRC-1.
		this.connectionNrSRC=
			CopyMsgs.props.getI(srcPropPrefix + ".connection");
		Logger.info(name, "connectionNrSRC=" + connectionNrSRC);
	}

	private int connectionNrDST;

	private void initDstConnection()
	{
		this.connectionNrDST=
			CopyMsgs.props.getI(dstPropPrefix + ".connection");
		Logger.info(name, "connectionNrDST=" + connectionNrDST);
	}

	private int transactional;

	/**
	 * Stores a JMS session acknowledge mode rather than a boolean. DEFAULT picks a transacted
	 * session only when source and destination share a connection, because then a single session
	 * commits both the receive and the send. On distinct connections each message is acknowledged
	 * instead. Both connection numbers must already be read.
	 */
	private void initGenTransactional()
	{
		String transactionalStr=
			CopyMsgs.props.getS(genPropPrefix + ".transactional", "DEFAULT").toUpperCase();

		// The value is upper-cased, so true also matches; text that names no ObisEnumTransactional
		// constant makes valueOf throw IllegalArgumentException before the switch is reached.
		ObisEnumTransactional transactionalEnum= ObisEnumTransactional.valueOf(transactionalStr);
		switch (transactionalEnum)
		{
			case TRUE:
				this.transactional=
					Session.SESSION_TRANSACTED;
				break;
			case FALSE:
				this.transactional=
					Session.CLIENT_ACKNOWLEDGE;
				break;
			case DEFAULT:
				this.transactional=
					(connectionNrSRC == connectionNrDST) ? Session.SESSION_TRANSACTED : Session.CLIENT_ACKNOWLEDGE;
				break;
			default:
				throw new RuntimeException("transactional=" + transactionalStr +
					", but only TRUE, FALSE and DEFAULT allowed");
		}
		Logger.info(name, "transactional=" + transactional);
	}

	private Session sessSRC;

	private void initSrcSession() throws JMSException
	{
		Connection connection= ObisConnection.obisConnections[connectionNrSRC-1].connection;
		// The transacted flag is true exactly when the mode is SESSION_TRANSACTED, so the two
		// arguments always agree.
		this.sessSRC=
			connection.createSession(
				(transactional == Session.SESSION_TRANSACTED), transactional);
		Logger.info(name, "sessSRC=" + sessSRC);
	}

	private Session sessDST;

	private void initDstSession() throws JMSException
	{
		// Reusing the source session when the connections match lets one commit cover both the
		// consume and the publish; getMessageClone, msgEndlessLoopProtection and msgCommit all
		// depend on this identity.
		if (connectionNrDST == connectionNrSRC)
		{
			this.sessDST= sessSRC;
		}
		else
		{
			Connection connection= ObisConnection.obisConnections[connectionNrDST-1].connection;
			this.sessDST=
				connection.createSession(
					(transactional == Session.SESSION_TRANSACTED), transactional);
		}
		Logger.info(name, "sessDST=" + sessDST);
	}

	private String srcDestination;

	private void initSrcDestination()
	{
		this.srcDestination=
			CopyMsgs.props.getS(srcPropPrefix + ".destination");
		Logger.info(name, srcPropPrefix + ".destination=" + srcDestination);
	}

	private String srcPrefix;

	private void initSrcPrefix()
	{
		// Defaults to empty; at the end of initialize it is turned into the anchored regex that
		// msgNewDest uses to strip the source prefix.
		this.srcPrefix=
			CopyMsgs.props.getS(srcPropPrefix + ".prefix", "");
		Logger.info(name, srcPropPrefix + ".prefix=" + srcPrefix);
	}

	private String dstPrefix;

	private void initDstPrefix()
	{
		this.dstPrefix=
			CopyMsgs.props.getS(dstPropPrefix + ".prefix", "");
		Logger.info(name, dstPropPrefix + ".prefix=" + dstPrefix);
	}

	private ObisEnumTypeSrc typeSRC;

	private void initSrcType()
	{
		String typeSrcStr=
			CopyMsgs.props.getS(srcPropPrefix + ".type");
		// This match is case-sensitive, unlike the upper-cased options, so the type must be
		// written exactly as QUEUE, DURABLE-TOPIC or NON-DURABLE-TOPIC.
		switch (typeSrcStr)
		{
			case "QUEUE":
				this.typeSRC=
					ObisEnumTypeSrc.QUEUE;
				break;
			case "DURABLE-TOPIC":
				this.typeSRC=
					ObisEnumTypeSrc.DURABLE_TOPIC;
				break;
			case "NON-DURABLE-TOPIC":
				this.typeSRC=
					ObisEnumTypeSrc.NON_DURABLE_TOPIC;
				break;
			default:
				throw new RuntimeException("typeSRC=" + typeSrcStr +
					", but only QUEUE, DURABLE-TOPIC and DNON-DURABLE-TOPIC allowed");
		}
		Logger.info(name, "typeSRC=" + typeSRC);
	}

	private ObisEnumTypeDst typeDST;

	private void initDstType()
	{
		String typeDstStr=
			CopyMsgs.props.getS(dstPropPrefix + ".type");
		switch (typeDstStr)
		{
			case "QUEUE":
				this.typeDST=
					ObisEnumTypeDst.QUEUE;
				break;
			case "TOPIC":
				this.typeDST=
					ObisEnumTypeDst.TOPIC;
				break;
			default:
				throw new RuntimeException("typeDST=" + typeDstStr +
					", but only QUEUE and TOPIC allowed");
		}
		Logger.info(name, "typeDST=" + typeDST);
	}

	private int timeToLive;
	/**
	 * Sentinel compared in msgGetNewTimeToLive and meaning keep the original expiry, so a
	 * configured time-to-live equal to this number is also treated as ORIGINAL.
	 */
	private static final int TIMETOLIVE_USE_ORIGINAL= 487648756;

	private void initDstTimeToLive()
	{
		// Any value other than ORIGINAL must parse as an int, in milliseconds as passed to send;
		// otherwise a NumberFormatException stops initialisation.
		String timeToLiveStr= CopyMsgs.props.getS(dstPropPrefix + ".timetolive", "ORIGINAL").toUpperCase();
		switch (timeToLiveStr)
		{
			case "ORIGINAL":
				this.timeToLive= TIMETOLIVE_USE_ORIGINAL;
				break;
			default:
				this.timeToLive=
					Integer.parseInt(timeToLiveStr);
				break;
		}
		Logger.info(name, "timeToLive=" + timeToLiveStr);
	}

	private ObisEnumDeliveryMode deliveryMode;

	private void initDstDeliveryMode()
	{
		String deliveryModeStr= CopyMsgs.props.getS(dstPropPrefix + ".deliverymode", "ORIGINAL").toUpperCase();
		switch (deliveryModeStr)
		{
			case "ORIGINAL":
				this.deliveryMode= ObisEnumDeliveryMode.ORIGINAL;
				break;
			case "PERSISTENT":
				this.deliveryMode= ObisEnumDeliveryMode.PERSISTENT;
				break;
			case "NON-PERSISTENT":
				this.deliveryMode= ObisEnumDeliveryMode.NON_PERSISTENT;
				break;
			default:
				throw new RuntimeException(dstPropPrefix + ".deliveryMode=" + deliveryModeStr +
					", but only DEFAULT, PERSISTENT and NON-PERSISTENT allowed");
		}
		Logger.info(name, "deliveryMode=" + deliveryMode);
	}

	private int priority;
	/**
	 * Sentinel compared in msgGetNewPriority and meaning keep the received priority.
	 */
	private static final int PRIORITY_USE_ORIGINAL= 65467;

	private void initDstPriority()
	{
		// DEFAULT becomes Message.DEFAULT_PRIORITY (4); any other text must parse as an int.
		String priorityStr= CopyMsgs.props.getS(dstPropPrefix + ".priority", "ORIGINAL").toUpperCase();
		switch (priorityStr)
		{
			case "ORIGINAL":
				this.priority=
					PRIORITY_USE_ORIGINAL;
				break;
			case "DEFAULT":
				this.priority=
					Message.DEFAULT_PRIORITY;
				break;
			default:
				this.priority=
					Integer.parseInt(priorityStr);
				break;
		}
		Logger.info(name, "priority=" + priorityStr);
	}

	private List<ConvertMsg> msgConverters= new Vector<ConvertMsg>();

	private void initDstConverters()
	{
		String msgConvertersStr= CopyMsgs.props.getS(dstPropPrefix + ".converters", "");
		// Names are comma-separated and appended to the ConvertMsg class name, so the name X loads
		// ConvertMsgX from the same package through its no-arg constructor. Empty pieces, from the
		// default empty string or from a trailing comma, are skipped. Converters run in the listed
		// order in action.
		String[] msgConverterNamesArr= msgConvertersStr.split(",");
		for (String msgConverterName : msgConverterNamesArr)
		{
			if (msgConverterName == null || msgConverterName.length()==0)
				continue;
			String className=
				ConvertMsg.class.getName() + msgConverterName;
			try
			{
				Constructor<? extends ConvertMsg> msgConverterConstructor;
				@SuppressWarnings("unchecked")
				Class<? extends ConvertMsg> msgConverterClass=
					(Class<? extends ConvertMsg>) Class.forName(className);
				msgConverterConstructor=
					msgConverterClass.getConstructor();
				ConvertMsg msgConverter= msgConverterConstructor.newInstance();
				msgConverters.add(msgConverter);
				Logger.info(name, "added msg-converter: " + msgConverter.getClass().getSimpleName());
			}
			catch (Exception e)
			{
				Logger.error(name, "Exception in initDstConverters for " + msgConverterName +
					". Restart copymsgs.", e);
				// Failing to load or construct any converter ends the JVM with exit code 1.
				System.exit(1);
			}
		}
	}

	private MessageConsumer consumer;

	private void initConsumer() throws JMSException
	{
		Logger.info(name, "addressName=" + srcDestination);
		// The subscription name depends only on CopyMsgs.CONFIG and name, so it stays the same
		// across restarts as long as those stay the same.
		String subscriberID= "copymsgs-" + CopyMsgs.CONFIG + "-" + name;
		Logger.info(name, "subscriberID=" + subscriberID);
		Destination consumerDest= ObisConnection.getDestination(sessSRC, typeSRC, srcDestination);
		Logger.info(name, "consumerDest=" + consumerDest);
		// With a null selector the consumer receives every message.
		String selector= CopyMsgs.props.getS(srcPropPrefix + ".selector", null);
		Logger.info(name, "selector=" + selector);
		switch (typeSRC)
		{
			case QUEUE:
			case NON_DURABLE_TOPIC:
				this.consumer=
					sessSRC.createConsumer(consumerDest, selector);
				break;
			case DURABLE_TOPIC:
				this.consumer=
					sessSRC.createDurableSubscriber((Topic) consumerDest, subscriberID, selector, false/*noLocal*/);
				break;
			default:
				throw new RuntimeException("typeSRC=" + typeSRC);
		}
		Logger.info(name, "consumer=" + consumer);
	}

	private Map<String, MessageProducer> producers;

	private void initProducers()
	{
		// Producers are created lazily, one per destination string, in msgGetProducer.
		this.producers= new Hashtable<String, MessageProducer>();
	}

	//----- action -------------------------------------------------------------------------------

	private Pattern srcPrefixPattern;

	private Message msgReceive() throws JMSException
	{
		// "receive" without a timeout blocks until a message arrives or the consumer is closed
		Message message= consumer.receive();
		if (message == null)
			// since when we would continue here, we would get nullpointer exception further on
			throw new RuntimeException("No message was read, broker probably disconnected us");
		return message;
	}

	private String msgNewDest(Message msg, String origDest)
	{
		// replace beginning
		String newDest= srcPrefixPattern.matcher(origDest).replaceFirst(dstPrefix);

		// replace properties [[xyz]] found after initial prefix
		int p1= 0;
		// Each [[name]] placeholder is replaced by the message's string property of that name, or
		// removed if the property is absent. Example: with srcPrefix a.*, dstPrefix b.[[region]],
		// origDest a.x.y and property region=north, the first step gives b.[[region]].y and the
		// loop gives b.north.y.
		for (;;)
		{
			// The search resumes at the start of the inserted value, so text inserted by a
			// replacement is scanned for placeholders again.
			p1= newDest.indexOf("[[", p1);
			if (p1 < 0)
				break;
			int p2= newDest.indexOf("]]", p1);
			// An unclosed [[ leaves the rest of the address unchanged.
			if (p2 < 0)
				break;
			String hdrName= newDest.substring(p1+2, p2);
			String replacementStr;
			try
			{
				replacementStr= msg.getStringProperty(hdrName);
				if (replacementStr == null)
					replacementStr= "";
			}
			catch (JMSException e)
			{
				Logger.error(name, "Exception in msgNewDest for getStringProperty(" + hdrName + ")", e);
				// If a property cannot be read, the address is returned with only its earlier
				// placeholders substituted.
				return newDest;
			}
			newDest=
				newDest.substring(0, p1) + replacementStr + newDest.substring(p2+2);
		}
		return newDest;
	}


	/**
	 * Creates the producer on sessDST the first time a destination string is seen and reuses it
	 * after that.
	 */
	private MessageProducer msgGetProducer(String newDest) throws JMSException
	{
		MessageProducer producer= this.producers.get(newDest);
		if (producer == null)
		{
			Logger.info(name, "no producer yet for '" + newDest + "', creating it");
			Destination dest= ObisConnection.getDestination(sessDST, typeDST, newDest);
			producer= sessDST.createProducer(dest);
			this.producers.put(newDest, producer);
		}
		return producer;
	}

	/**
	 * Returns true, meaning the message must not be published, only when the address is unchanged
	 * and source and destination use the same session. A transacted session rolls back, so the
	 * message is redelivered. In CLIENT_ACKNOWLEDGE mode the message is simply left
	 * unacknowledged, and action returns without committing it.
	 */
	private boolean msgEndlessLoopProtection(String origDest, String newDest) throws JMSException
	{
		if (newDest.compareTo(origDest) != 0)
			// destination has changed, ok to publish on same connection
			return false;
		if (sessSRC != sessDST)
			// src and dst are on distinct sessions, so we can safely publish
			// wether dst is on src's connection or on another connection
			return false;
		// we know the address has not been translated, refuse to publish
		if (transactional == Session.SESSION_TRANSACTED)
		{
			// rollback, otherwise, we would loop forever
			Logger.warning(name, "address [" + origDest + "] was not translated, refusing to publish, rollback");
			sessSRC.rollback();
		}
		else
		{
			// transactions disabled, nothing to roll back
			Logger.warning(name, "address [" + origDest + "] was not translated, " +
				"refusing to publish, transactions disabled, so no rollback");
		}
		return true;
	}

	private int msgGetNewDeliveryMode(Message message) throws JMSException
	{
		int originalDeliveryMode= message.getJMSDeliveryMode();
		int newDeliveryMode;
		switch (deliveryMode)
		{
			case NON_PERSISTENT:
				newDeliveryMode= DeliveryMode.NON_PERSISTENT;
				break;
			case PERSISTENT:
				newDeliveryMode= DeliveryMode.PERSISTENT;
				break;
			default:
				// ORIGINAL reaches this branch and keeps the received JMSDeliveryMode.
				newDeliveryMode= originalDeliveryMode;
				break;
		}
		return newDeliveryMode;
	}

	private int msgGetNewPriority(Message message) throws JMSException
	{
		int originalPriority= message.getJMSPriority();
		int newPriority;
		// Only the sentinel keeps the received JMSPriority, because DEFAULT was already turned
		// into a number during initialisation.
		switch (priority)
		{
			case PRIORITY_USE_ORIGINAL:
				newPriority= originalPriority;
				break;
			default:
				newPriority= priority;
				break;
		}
		return newPriority;
	}

	private long msgGetNewTimeToLive(Message message) throws JMSException
	{
		long newTimeToLive;
		// JMSExpiration is an absolute time, whereas send expects a remaining duration. Example:
		// an expiry 30000 ms from now gives 30000. A message that is already past its expiry gives
		// zero or a negative value.
		long originalExpiration= message.getJMSExpiration();
		switch (timeToLive)
		{
			case TIMETOLIVE_USE_ORIGINAL:
				if (originalExpiration == 0)
					// JMSExpiration=0 => a zero(0) value supports an infinite time therefore maps to 0 in copymsgs
					newTimeToLive= 0;
				else
					// JMSExpiration is in millisec from 1970, newTimeToLive== remaining time
					newTimeToLive= originalExpiration - System.currentTimeMillis();
				break;
			default:
				newTimeToLive= timeToLive;
				break;
		}
		return newTimeToLive;
	}

	private void msgProduce(Message message, MessageProducer producer, int newDeliveryMode,
		int newPriority, long newTimeToLive) throws JMSException
	{
		// A message bound for a destination whose name contains vt.raw.heartbeat.01 is sent only
		// if it is a TextMessage. Any other message is logged and dropped, yet action still
		// commits it afterwards.
		if (producer.getDestination() != null
			&& producer.getDestination().toString().contains("vt.raw.heartbeat.01")
			&& ! (message instanceof TextMessage)
		)
		{
			Logger.warning(name, "Ignored heartbeat message because type is not as expected but "
				+ message.getClass().getTypeName());
		}
		else
		{
			// The delivery mode, priority and time-to-live given per send take precedence over the
			// producer's defaults.
			producer.send(message, newDeliveryMode, newPriority, newTimeToLive);
			Logger.debug(name, "sent=" + message.getJMSDestination());
		}
	} // msgProduce

	/**
	 * In CLIENT_ACKNOWLEDGE mode, acknowledging the received message confirms everything this
	 * session has consumed so far. In transacted mode the destination session commits first, so
	 * the send is final before the source consume is committed. When both sides are one session, a
	 * single commit covers both.
	 */
	private void msgCommit(Message message) throws JMSException
	{
		if (transactional == Session.CLIENT_ACKNOWLEDGE)
		{
			message.acknowledge();
			return;
		}
		sessDST.commit();
		if (sessSRC != sessDST)
			sessSRC.commit();
		Logger.debug(name, "committed");
	}

	//--------------------------------------------------------------------------------------------------------------------------------

	@Override			// ObisWorker
	protected void initialize() throws JMSException
	{
		// order of calls is also order of initialization!
		initPropPrefixes();
		initGenName();
		initSrcConnection();
		initDstConnection();
		// Both connection numbers must be known before the transaction mode, the mode before the
		// sessions, and the sessions and types before initConsumer.
		initGenTransactional();
		initSrcSession();
		initDstSession();
		initSrcDestination();
		initSrcPrefix();
		initDstPrefix();
		initSrcType();
		initDstType();
		initDstConverters();
		initDstTimeToLive();
		initDstDeliveryMode();
		initDstPriority();
		initConsumer();
		initProducers();		// create empty hashmap. producers become the values for entries in that hashmap
		// Built last because it needs srcPrefix. The ^ anchors the pattern at the start, a dot
		// becomes a literal dot, and * matches any run of characters without a dot; other regex
		// characters keep their meaning. Example: a.*.in becomes ^a[.][^.]*[.]in.
		this.srcPrefixPattern=
			Pattern.compile(
				"^" + srcPrefix.replace(".", "[.]").replace("*", "[^.]*"));
	}

	@Override
	protected int getStartupDelayInSeconds()
	{
		return 0;
	}

	@Override
	protected int getIntervalInSeconds()
		{ return 0; }

	/**
	 * Shared by all workers and used only when the two sessions are of different classes, to
	 * rebuild the message on the destination session.
	 */
	static ConvertMsgText2Text convertMsgText2Text= new ConvertMsgText2Text();
	static ConvertMsgBytes2Bytes convertMsgBytes2Bytes= new ConvertMsgBytes2Bytes();
	static ConvertMsgMap2Map convertMsgMap2Map= new ConvertMsgMap2Map();

	Message getMessageClone(Message inMessage) throws JMSException
	{
		// When both sessions are of the same class the received message is forwarded as is.
		// Otherwise text, bytes and map messages are rebuilt on sessDST, and any other type
		// returns null, which action logs and commits without forwarding.
		if (sessSRC.getClass() == sessDST.getClass())
			return inMessage;

		if (inMessage instanceof TextMessage)
			return convertMsgText2Text.convertMessage(inMessage, sessDST);

		if (inMessage instanceof BytesMessage)
			return convertMsgBytes2Bytes.convertMessage(inMessage, sessDST);

		if (inMessage instanceof MapMessage)
			return convertMsgMap2Map.convertMessage(inMessage, sessDST);

		return null;
	}

	@Override			// ObisWorker
	protected void action() throws JMSException
	{
		Message inMessage= msgReceive();
		ObisConnection obisConnection= ObisConnection.obisConnections[connectionNrSRC-1];
		// The source connection's subclass decides how the original address is read from the
		// message.
		String origDest= obisConnection.getOrigDest(inMessage);
		String newDest= msgNewDest(inMessage, origDest);

		if (msgEndlessLoopProtection(origDest, newDest))
			return;

		// clone to outMessage if necessary
		Message outMessage= getMessageClone(inMessage);
		if (outMessage == null)
		{
			Logger.warning(name, "inMessage is of type " + inMessage.getClass().getSimpleName() + ", not forwarding");
			msgCommit(inMessage); 			// consume the message anyway
			return;
		}

		// apply message-converters to outMessage
		for (ConvertMsg msgConverter : msgConverters)
		{
			// Each converter receives the previous converter's output. A null result stops
			// forwarding, but the input is still committed so that it is not delivered again.
			outMessage= msgConverter.convertMessage(outMessage, sessDST);
			if (outMessage == null)
			{
				Logger.warning(name, "message did not survive converter " +
					msgConverter.getClass().getSimpleName() + ", not forwarding");
				msgCommit(inMessage);		// consume the message anyway
				return;
			}
		}

		MessageProducer producer= msgGetProducer(newDest);

		// Delivery mode, priority and expiry come from the received message, not from outMessage,
		// which the converters may have replaced.
		int newDeliveryMode= msgGetNewDeliveryMode(inMessage);
		int newPriority= msgGetNewPriority(inMessage);
		long newTimeToLive= msgGetNewTimeToLive(inMessage);
		msgProduce(outMessage, producer, newDeliveryMode, newPriority, newTimeToLive);

		msgCommit(inMessage);
	}

}
