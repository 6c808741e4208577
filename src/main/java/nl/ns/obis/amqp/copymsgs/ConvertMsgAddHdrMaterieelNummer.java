/*
 * Adds a MaterieelNummer string property, taken from the RSNR environment variable, to a received
 * message and passes that same message on. A message that already has the property is refused with
 * a warning and a null result, and so is any message when RSNR is not set.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public class ConvertMsgAddHdrMaterieelNummer extends ConvertMsg {

    /**
     * Read once when the class loads, so a later change to the environment is not seen.
     */
    private static final String RSNR = System.getenv("RSNR");

    @Override
    Message convertMessage(Message inMessage, Session outSession) throws JMSException {
        String MaterieelNummer = inMessage.getStringProperty("MaterieelNummer");
        if (MaterieelNummer != null) {
            warning(inMessage, getClass().getSimpleName() + ": header MaterieelNummer is already set to '" + MaterieelNummer + "'");
            return null;
        }
        if (RSNR == null) {
            warning(inMessage, getClass().getSimpleName() + ": environment variable RSNR is not set");
            return null;
        }
        // A received message's properties are read-only; clearing them makes them writable, so
        // they are set again before the new one.
        Map<String, Object> properties = new HashMap<>();
        // The snapshot must be taken before clearProperties, which discards every property.
        for (Enumeration<?> names = inMessage.getPropertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            properties.put(name, inMessage.getObjectProperty(name));
        }
        inMessage.clearProperties();
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            inMessage.setObjectProperty(property.getKey(), property.getValue());
        }
        inMessage.setStringProperty("MaterieelNummer", RSNR);
        // The input message is returned modified, and outSession is not used.
        return inMessage;
    }

}
