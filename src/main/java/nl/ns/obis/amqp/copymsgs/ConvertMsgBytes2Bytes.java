/*
 * Copies a bytes message, with its IDs and properties, into a new bytes message of the output
 * session. Other message types give a warning and null.
 */
package nl.ns.obis.amqp.copymsgs;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public class ConvertMsgBytes2Bytes extends ConvertMsg {

    @Override
    Message convertMessage(Message inMessage, Session outSession) throws JMSException {
        if (!(inMessage instanceof BytesMessage)) {
            warning(inMessage, getClass().getSimpleName() + ": message is not a " + BytesMessage.class.getSimpleName() + ", but a " + inMessage.getClass().getSimpleName());
            return null;
        }
        BytesMessage outMessage = ConvertMsg.copyMessageAsBytesNoPayload(inMessage, outSession);
        // The body is read into an array sized by getBodyLength. For example, a 512-byte body
        // gives a 512-byte array, which is written out unchanged.
        long len = ((BytesMessage) inMessage).getBodyLength();
        byte[] bytes = new byte[(int) len];
        ((BytesMessage) inMessage).readBytes(bytes);
        outMessage.writeBytes(bytes);
        return outMessage;
    }

}
