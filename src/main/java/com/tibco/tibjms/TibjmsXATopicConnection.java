/*
 * Adds XA session creation to a topic connection. Both methods pass transacted false, acknowledge
 * mode 0 and a final true to the base _createSession, and differ only in its first argument.
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class TibjmsXATopicConnection extends TibjmsTopicConnection implements XATopicConnection
{
    TibjmsXATopicConnection(TibjmsxCFImpl factory, String urls, String clientID,
                            String userName, String password, Map props)
        throws JMSException
    {
        super(factory, urls, clientID, userName, password, props);
    }

    public XATopicSession createXATopicSession() throws JMSException
    {
        // Passing 2 must yield an XATopicSession for the cast to hold; createXASession passes 0
        // for the generic kind.
        return (XATopicSession)_createSession(2, false, 0, true);
    }

    public XASession createXASession() throws JMSException
    {
        return (XASession)_createSession(0, false, 0, true);
    }
}
