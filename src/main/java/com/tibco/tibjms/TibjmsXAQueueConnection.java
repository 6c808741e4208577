/*
 * Adds XA session creation to a queue connection. Both methods pass transacted false, acknowledge
 * mode 0 and a final true to the base _createSession, and differ only in its first argument.
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

public class TibjmsXAQueueConnection extends TibjmsQueueConnection implements XAQueueConnection
{
    TibjmsXAQueueConnection(TibjmsxCFImpl factory, String urls, String clientID,
                            String userName, String password, Map props)
        throws JMSException
    {
        super(factory, urls, clientID, userName, password, props);
    }

    public XAQueueSession createXAQueueSession() throws JMSException
    {
        // Passing 1 must yield an XAQueueSession for the cast to hold; createXASession passes 0
        // for the generic kind.
        return (XAQueueSession)_createSession(1, false, 0, true);
    }

    public XASession createXASession() throws JMSException
    {
        return (XASession)_createSession(0, false, 0, true);
    }
}
