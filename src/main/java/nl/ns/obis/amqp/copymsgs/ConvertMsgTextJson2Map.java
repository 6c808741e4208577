package nl.ns.obis.amqp.copymsgs;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.json.simple.JSONValue;

/**
 * Parses the JSON text and stores each top-level key as a map entry.
 */
public class ConvertMsgTextJson2Map extends ConvertMsg {

    @SuppressWarnings("unchecked")
    @Override
    Message convertMessage(Message inMessage, Session outSession) throws JMSException {
        if (!(inMessage instanceof TextMessage)) {
            warning(inMessage, getClass().getSimpleName() + ": message is not a " + TextMessage.class.getSimpleName() + ", but a " + inMessage.getClass().getSimpleName());
            return null;
        }
        MapMessage outMessage = ConvertMsg.copyMessageAsMapNoPayload(inMessage, outSession);
        String inMessagetext = ((TextMessage) inMessage).getText();
        Object outObject = inMessagetext == null ? null : JSONValue.parse(inMessagetext);
        // An empty body, arrays, scalars and unparsable text, for which parse gives null, are all
        // rejected here.
        if (!(outObject instanceof Map)) {
            warning(inMessage, getClass().getSimpleName() + ": json object is not a map: " + inMessagetext);
            return null;
        }
        for (Object key : ((Map<Object, Object>) outObject).keySet()) {
            Object value = ((Map<Object, Object>) outObject).get(key);
            // Nested objects or arrays are passed to setObject as they are; a map message that does
            // not take them rejects the message. The key cast needs string keys, which JSON objects
            // always have.
            try {
                outMessage.setObject((String) key, value);
            } catch (MessageFormatException e) {
                warning(inMessage, getClass().getSimpleName() + ": json value of '" + key + "' is not accepted: " + e.getMessage());
                return null;
            }
        }
        return outMessage;
    }

}
