/*
 * Connection type for ActiveMQ over OpenWire: it builds an ActiveMQConnectionFactory from the
 * broker URL and reports a message's destination without its scheme.
 */
package nl.ns.obis.amqp.copymsgs;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ObisConnectionActiveMqOpenWire extends ObisConnection
{
	@Override			// ObisConnection
	protected String getOrigDest(Message msg)
			throws JMSException
	{
		String origDest= msg.getJMSDestination().toString();
		return origDest.substring(8,origDest.length()); // cut off queue:// or topic:// from address
	}

	@Override
	protected ConnectionFactory getConnectionFactory(String brokerUrl)
	{
		return new ActiveMQConnectionFactory(brokerUrl);
	}

	@Override
	protected void setDestination(Message msg, String newDest)
	{
		// not supported yet
	}
}
