/*
 * Session contract with extra package-level hooks that messages call for compression,
 * acknowledgement, recovery, delivery counting and tracing.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Session;

public interface TibjmsSession extends Session
{
    boolean _allowsCompression();

    void _confirmNonAuto(TibjmsMessage msg) throws JMSException;

    long _getSessid();

    void _recoverOneMsg(TibjmsMessage msg) throws JMSException;

    boolean _useJMS20CompliantDeliveryCount();

    TibjmsxTracer getTracer();

    boolean shouldTrace();
}
