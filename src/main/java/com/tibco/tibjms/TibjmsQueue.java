package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Queue;

public class TibjmsQueue extends TibjmsDestination implements Queue
{
    private static final long serialVersionUID = 1L;

    public TibjmsQueue(String queueName)
    {
        // The name is kept as the destination address and getQueueName returns it unchanged.
        _address = queueName;
    }

    public String getQueueName() throws JMSException
    {
        return _address;
    }

    // CopyMsgs cuts the six leading and one trailing characters to get the name back
    public String toString()
    {
        return "Queue[" + _address + "]";
    }
}
