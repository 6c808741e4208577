/*
 * Wraps the body of a text message, without parsing it, in a new map message of the output
 * session. Non-text input gives a warning and null.
 */
package nl.ns.obis.amqp.copymsgs;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

public class ConvertMsgTextJson2MapPayloadOnly extends ConvertMsg {

    @Override
    Message convertMessage(Message inMessage, Session outSession) throws JMSException {
        if (!(inMessage instanceof TextMessage)) {
            warning(inMessage, getClass().getSimpleName() + ": message is not a " + TextMessage.class.getSimpleName() + ", but a " + inMessage.getClass().getSimpleName());
            return null;
        }
        MapMessage outMessage = ConvertMsg.copyMessageAsMapNoPayload(inMessage, outSession);
        // the text is stored unparsed under a single map entry
        String inMessagetext = ((TextMessage) inMessage).getText();
        // For example, the text {"id":7} gives one string entry named payload that holds those
        // same eight characters.
        outMessage.setString("payload", inMessagetext);
        return outMessage;
    }

}
