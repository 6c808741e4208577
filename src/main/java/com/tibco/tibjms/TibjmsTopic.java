package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * A topic is a destination whose name is kept in _address; the name is stored as given, so a null
 * name makes getTopicName() return null.
 */
public class TibjmsTopic extends TibjmsDestination implements Topic
{
    private static final long serialVersionUID = 1L;

    public TibjmsTopic(String topicName)
    {
        _address = topicName;
    }

    public String getTopicName() throws JMSException
    {
        return _address;
    }

    // CopyMsgs cuts the six leading and one trailing characters to get the name back
    public String toString()
    {
        return "Topic[" + _address + "]";
    }
}
