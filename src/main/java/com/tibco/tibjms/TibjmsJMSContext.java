package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.MessageFormatException;
import javax.jms.MessageFormatRuntimeException;

class TibjmsJMSContext
{
    TibjmsJMSContext(TibjmsConnection connection, int sessionMode)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    static JMSRuntimeException _buildJMSRuntimeException(JMSException e)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    static MessageFormatRuntimeException _buildMessageFormatRuntimeException(MessageFormatException e)
    {
        throw new UnsupportedOperationException("skeleton");
    }
}
