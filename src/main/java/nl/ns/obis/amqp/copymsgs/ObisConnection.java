/*
 * Creates and holds the numbered broker connections that the copy workers share, and declares what
 * each broker type must supply. initConnections builds conn.1 to conn.connectionCount into the
 * static obisConnections array, so connection number N sits at index N-1. It starts the
 * connections only after all of them have been created. Each connection's class is chosen by name
 * from its type property, and subclasses supply the connection factory and read a message's
 * original destination. The getDestination overloads map source and destination kinds onto a
 * session's queues or topics.
 */
package nl.ns.obis.amqp.copymsgs;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public abstract class ObisConnection
{
	ConnectionFactory connectionFactory;
	Connection connection;
	int nr;
	static ObisConnection[] obisConnections;

	private static ObisConnection makeConnection(int connNr, String pPrefix)
		throws JMSException, ClassNotFoundException, InstantiationException, IllegalAccessException,
		NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException
	{
		String connectionTypeStr= CopyMsgs.props.getS(pPrefix + ".type");
		// The class is looked up by name: type ActiveMqOpenWire loads
		// ObisConnectionActiveMqOpenWire from this package, which must have a no-arg constructor.
		String className= "ObisConnection" + connectionTypeStr;
		@SuppressWarnings("unchecked")
		Class<? extends ObisConnection> connectionClass=
			(Class<? extends ObisConnection>) Class.forName("nl.ns.obis.amqp.copymsgs." + className);
		Constructor<? extends ObisConnection> constructor;
		constructor= connectionClass.getDeclaredConstructor();

		ObisConnection obisConnection;
		obisConnection= constructor.newInstance();
		obisConnection.nr= connNr;

		String brokerurl= CopyMsgs.props.getS(pPrefix + ".brokerurl");
		Logger.info("ObisConnection", "conn-"+connNr+": brokerurl=" + brokerurl);
		obisConnection.connectionFactory= obisConnection.getConnectionFactory(brokerurl);
		Logger.info("ObisConnection", "conn-"+connNr+": connectionFactory=" + obisConnection.connectionFactory);

		String username= CopyMsgs.props.getS(pPrefix + ".username");
		Logger.info("ObisConnection", "conn-"+connNr+": username=" + username);
		String password= CopyMsgs.props.getS(pPrefix + ".password");
		// Only a masked placeholder is logged, never the password itself.
		Logger.info("ObisConnection", "conn-"+connNr+": password=" + "********");
		obisConnection.connection= obisConnection.connectionFactory.createConnection(username, password);
		Logger.info("ObisConnection", "conn-"+connNr+": connection=" + obisConnection.connection);

		String clientId= CopyMsgs.props.getS(pPrefix + ".clientid");
		// CONFIGNAME and RANDOMID in the client id are replaced by CopyMsgs.CONFIG and
		// CopyMsgs.uniqueStr, and the id is set before the connection is started or used.
		if (clientId != null)
		{
			clientId=
				clientId.replace("CONFIGNAME", CopyMsgs.CONFIG);
			clientId=
				clientId.replace("RANDOMID", CopyMsgs.uniqueStr);
			Logger.info("ObisConnection", "conn-"+connNr+": clientID=" + clientId);
			obisConnection.connection.setClientID(clientId);
		}

		return obisConnection;
	}

	static void initConnections()
			throws JMSException, ClassNotFoundException, InstantiationException, IllegalAccessException,
			NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException
	{
		int connectionCount= CopyMsgs.props.getI("connectionCount");
		obisConnections= new ObisConnection[connectionCount];
		for (int connNr=1; connNr<=connectionCount; connNr++)
		{
			ObisConnection obisConnection= makeConnection(connNr, "conn."+connNr);
			Logger.info("ObisConnection", "conn-"+connNr+": conn=" + obisConnection);
			obisConnections[connNr-1]= obisConnection;
		}
		// This second loop runs only after every connection has been created and stored, so no
		// connection starts while others are still missing.
		for (ObisConnection obisConnection : obisConnections)
		{
			obisConnection.connection.start();
			Logger.info("ObisConnection", "conn-"+obisConnection.nr+": started connection");
		}
	}

	/**
	 * Durable and non-durable sources both map to topics; the worker makes durability a matter of
	 * which consumer it creates.
	 */
	protected static Destination getDestination(Session session, ObisEnumTypeSrc typeSrc, String address)
			throws JMSException
	{
		switch (typeSrc)
		{
			case QUEUE:
				return session.createQueue(address);
			case DURABLE_TOPIC:
			case NON_DURABLE_TOPIC:
				return session.createTopic(address);
		}
		// no default case
		return null;
	}

	protected static Destination getDestination(Session session, ObisEnumTypeDst typeDst, String address)
		throws JMSException
	{
		switch (typeDst)
		{
			case QUEUE:
				return session.createQueue(address);
			case TOPIC:
				return session.createTopic(address);
		}
		// no default case
		return null;
	}

	protected abstract String getOrigDest(Message message)
			throws JMSException;

	protected abstract void setDestination(Message msg, String newDest)
			throws JMSException;

	protected abstract ConnectionFactory getConnectionFactory(String brokerurl);
}
