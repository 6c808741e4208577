/*
 * Copies a text message into a new text message of the output session, keeping its IDs, properties
 * and text unchanged. Any other message type gives a warning and a null result.
 */
package nl.ns.obis.amqp.copymsgs;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

public class ConvertMsgText2Text extends ConvertMsg {

    @Override
    Message convertMessage(Message inMessage, Session outSession) throws JMSException {
        if (!(inMessage instanceof TextMessage)) {
            warning(inMessage, getClass().getSimpleName() + ": message is not a " + TextMessage.class.getSimpleName() + ", but a " + inMessage.getClass().getSimpleName());
            return null;
        }
        TextMessage outMessage = ConvertMsg.copyMessageAsTextNoPayload(inMessage, outSession);
        outMessage.setText(((TextMessage) inMessage).getText());
        return outMessage;
    }

}
