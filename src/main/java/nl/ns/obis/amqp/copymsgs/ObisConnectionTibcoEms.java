package nl.ns.obis.amqp.copymsgs;

import com.tibco.tibjms.TibjmsConnectionFactory;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;

public class ObisConnectionTibcoEms extends ObisConnection {

    @Override
    protected String getOrigDest(Message msg) throws JMSException {
        // The destination's string form must be at least 7 characters long, otherwise substring
        // throws.
        String origDest = msg.getJMSDestination().toString();
        // strip the 6-character type prefix and the closing character from the destination's string form
        return origDest.substring(6, origDest.length() - 1);
    }

    @Override
    protected ConnectionFactory getConnectionFactory(final String brokerUrl) {
        // Creates a new factory for each call, built from the given broker URL.
        return new TibjmsConnectionFactory(brokerUrl);
    }

    @Override
    protected void setDestination(Message message, String destination) {
        // empty: not used in this implementation
    }


}
