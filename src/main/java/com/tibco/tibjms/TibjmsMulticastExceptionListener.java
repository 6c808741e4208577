/*
 * Callback interface that receives a multicast JMSException together with the connection, session
 * and consumer it concerns.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.MessageConsumer;
import javax.jms.Connection;

public interface TibjmsMulticastExceptionListener
{
    void onMulticastException(Connection connection, Session session,
                              MessageConsumer consumer, JMSException exception);
}
