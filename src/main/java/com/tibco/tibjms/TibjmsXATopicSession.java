package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.TopicSession;
import javax.jms.Session;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;

// A TopicSession too, as TibjmsxSessionImp._getTypeStr ("XATopic") and _createProducer expect.
public class TibjmsXATopicSession extends TibjmsTopicSession implements XATopicSession
{
    TibjmsXATopicSession(TibjmsConnection connection, long sessionID)
    {
        // Settings are fixed: AUTO_ACKNOWLEDGE, not explicit, not transacted; only the final true
        // marks it as XA.
        super(connection, sessionID, Session.AUTO_ACKNOWLEDGE, false, false, true);
    }

    public TopicSession getTopicSession() throws JMSException
    {
        // Once closed it throws rather than hand back a closed session.
        if (_closed)
            throw new javax.jms.IllegalStateException("Session is closed");
        return this;
    }

    public XAResource getXAResource()
    {
        // no XA connection factory exists yet, so no XA session is ever created
        throw new JMSRuntimeException("XA transactions are not available");
    }
}
