package com.tibco.tibjms;

import javax.jms.JMSRuntimeException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

public class TibjmsXASession extends TibjmsxSessionImp implements XASession
{
    TibjmsXASession(TibjmsConnection connection, long sessionID)
    {
        // The same fixed settings as the XA queue and topic sessions: AUTO_ACKNOWLEDGE, not
        // transacted, XA.
        super(connection, sessionID, Session.AUTO_ACKNOWLEDGE, false, false, true);
    }

    public XAResource getXAResource()
    {
        // no XA connection factory exists yet, so no XA session is ever created
        throw new JMSRuntimeException("XA transactions are not available");
    }
}
