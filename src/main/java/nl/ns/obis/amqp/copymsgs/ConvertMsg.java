/*
 * Base class for converters that turn a received JMS message into a message for an output session.
 * Each subclass implements convertMessage. It usually checks the input type, builds an empty
 * message of the target kind through one of the copy helpers, and then fills in the body. A null
 * result follows a warning logged through warning. All three helpers share copyMessageDetails, so
 * converted messages carry the same IDs and properties as their input.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

public abstract class ConvertMsg {

    /**
     * The destination is looked up only to label the log line. It falls back to 'unknown' when the
     * destination is absent or when reading it throws.
     */
    protected final void warning(Message msg, String text) {
        String destination = "unknown";
        try {
            if (msg.getJMSDestination() != null) {
                destination = msg.getJMSDestination().toString();
            }
        } catch (JMSException e) {
            // ignore
        }
        Logger.warning(getClass().getSimpleName(), "(warning for msg to " + destination + "): " + text);
    }

    /**
     * Only the correlation ID, the message ID and the user properties are copied. The body and the
     * other header fields are left to the caller.
     */
    private static void copyMessageDetails(Message inMessage, Message outMessage) throws JMSException {
        outMessage.setJMSCorrelationID(inMessage.getJMSCorrelationID());
        outMessage.setJMSMessageID(inMessage.getJMSMessageID());
        Enumeration enumeration = inMessage.getPropertyNames();
        while (enumeration.hasMoreElements()) {
            String propertyName = (String) enumeration.nextElement();
            Object obj = inMessage.getObjectProperty(propertyName);
            outMessage.setObjectProperty(propertyName, obj);
        }
    }


    abstract Message convertMessage(Message inMessage, Session outSession) throws JMSException;

    static TextMessage copyMessageAsTextNoPayload(Message inMessage, Session outSession) throws JMSException {
        TextMessage outMessage = outSession.createTextMessage();
        copyMessageDetails(inMessage, outMessage);
        return outMessage;
    }

    static BytesMessage copyMessageAsBytesNoPayload(Message inMessage, Session outSession) throws JMSException {
        BytesMessage outMessage = outSession.createBytesMessage();
        copyMessageDetails(inMessage, outMessage);
        return outMessage;
    }

    static MapMessage copyMessageAsMapNoPayload(Message inMessage, Session outSession) throws JMSException {
        MapMessage outMessage = outSession.createMapMessage();
        copyMessageDetails(inMessage, outMessage);
        return outMessage;
    }

}
