/*
 * Copies a map message into a new map message of the output session entry by entry, after copying
 * its IDs and properties. Other message types give a warning and null.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

public class ConvertMsgMap2Map extends ConvertMsg {

    @SuppressWarnings("unchecked")
    @Override
    Message convertMessage(Message inMessage, Session outSession) throws JMSException {
        if (!(inMessage instanceof MapMessage)) {
            warning(inMessage, getClass().getSimpleName() + ": message is not a " + MapMessage.class.getSimpleName() + ", but a " + inMessage.getClass().getSimpleName());
            return null;
        }
        MapMessage outMessage = ConvertMsg.copyMessageAsMapNoPayload(inMessage, outSession);
        Enumeration<String> mapNames = ((MapMessage) inMessage).getMapNames();
        while (mapNames.hasMoreElements()) {
            String mapName = mapNames.nextElement();
            // getObject and setObject keep each entry's stored type, so an int entry stays an int
            // rather than becoming a string.
            outMessage.setObject(mapName, ((MapMessage) inMessage).getObject(mapName));
        }
        return outMessage;
    }

}
