/*
 * Turns a map message into a text message whose body is one JSON object holding the map entries.
 * The input's IDs and properties are copied, and other input types give a warning and null.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.json.simple.JSONObject;

public class ConvertMsgMap2TextJson extends ConvertMsg {

    @SuppressWarnings("unchecked")
    @Override
    Message convertMessage(Message inMessage, Session outSession) throws JMSException {
        if (!(inMessage instanceof MapMessage)) {
            warning(inMessage, getClass().getSimpleName() + ": message is not a " + MapMessage.class.getSimpleName() + ", but a " + inMessage.getClass().getSimpleName());
            return null;
        }
        TextMessage outMessage = ConvertMsg.copyMessageAsTextNoPayload(inMessage, outSession);
        JSONObject outObject = new JSONObject();
        Enumeration<String> mapNames = ((MapMessage) inMessage).getMapNames();
        while (mapNames.hasMoreElements()) {
            String mapName = mapNames.nextElement();
            Object mapValue = ((MapMessage) inMessage).getObject(mapName);
            outObject.put(mapName, mapValue);
        }
        // Each entry becomes one flat member. For example, entries count=3 and name="a" give text
        // such as {"count":3,"name":"a"}, and an empty map gives {}.
        outMessage.setText(outObject.toJSONString());
        return outMessage;
    }

}
