package com.tibco.tibjms;

import java.nio.charset.StandardCharsets;

import javax.jms.DeliveryMode;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.ResourceAllocationException;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;

/**
 * The client's global settings, id counters and helpers.
 */
class Tibjmsx
{
    // global settings; the defaults leave each feature as the connection's own fields describe
    static boolean  _debug = false;
    static String   encoding = null;
    static boolean  allowCallbackClose = false;
    static boolean  daemonDispatcher = false;
    static boolean  TXSendDestCheck = false;
    static int      dupsInterval = 1000;
    static int      dupsLimit = 0;
    static String   connectAttempts = null;
    static int      connectAttemptTimeout = 0;
    static String   reconnectAttempts = null;
    static int      reconnectAttemptTimeout = 0;
    static boolean  restore830ConnectBehavior = false;
    static long     ftDelay = 0;
    static boolean  ftEventsException = false;
    static boolean  ftSwitchException = false;
    static boolean  multicastEnabled = true;
    static String   multicastDaemon = null;
    static TibjmsMulticastExceptionListener mcExListener = null;

    /**
     * The reply a bare type 10 frame stands for.
     */
    static final TibjmsMessage response_ok = new TibjmsMessage(10);

    /**
     * What the consumer or completion listener callback running on this thread is, if any.
     */
    static final CallbackArgs ListenerCallbackArgs = new CallbackArgs();

    /**
     * Being a ThreadLocal, each dispatch thread sees only the callback it is running itself; set()
     * wraps the four values in a new info object.
     */
    static class CallbackArgs extends ThreadLocal<TibjmsxCallbackThreadInfo>
    {
        void set(TibjmsMessageProducer producer, TibjmsxSessionImp session,
                 TibjmsConnection connection, int callbackType)
        {
            set(new TibjmsxCallbackThreadInfo(producer, session, connection, callbackType));
        }
    }

    /**
     * One lock guards all three counters. The two long counters start at 1 and are never wrapped.
     */
    private static final Object _seqLock = new Object();
    private static int  _responseID = 0;
    private static long _clientIDSeq = 0;
    private static long _tempIDSeq = 0;

    /** The next request id: always above 0. */
    static int getResponseID()
    {
        synchronized (_seqLock) {
            // Wraps to 1 on overflow, so 0 and negative ids never go out: after Integer.MAX_VALUE
            // comes 1.
            if (++_responseID <= 0)
                _responseID = 1;
            return _responseID;
        }
    }

    static long getClientIDSeq()
    {
        synchronized (_seqLock) {
            return ++_clientIDSeq;
        }
    }

    static long getTempIDSeq()
    {
        synchronized (_seqLock) {
            return ++_tempIDSeq;
        }
    }

    static void print(String s)
    {
        System.err.println(s);
    }

    static int versionAsNumber(short major, short minor, short update)
    {
        // Two decimal digits each for minor and update, e.g. 8.3.0 gives 80300; a minor or update
        // above 99 would run into the digit to its left.
        return major * 10000 + minor * 100 + update;
    }

    /**
     * The password as the init request carries it: its UTF-8 bytes, each xor-ed with 0x5a and
     * its position, so that it does not go out as plain text.
     */
    static byte[] manglePassword(String password)
    {
        // A null password throws NullPointerException here.
        byte[] b = password.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (b[i] ^ 0x5a ^ i);
        return b;
    }

    /** AUTO, CLIENT and DUPS_OK, and the extensions NO (22), EXPLICIT_CLIENT (23) and EXPLICIT_CLIENT_DUPS_OK (24). */
    static boolean checkAcknowledgeMode(int mode, TibjmsConnection connection)
    {
        // The connection is not consulted. With JMS's AUTO 1 to DUPS_OK 3, a mode of 0
        // (SESSION_TRANSACTED) fails, and so does 4 up to 21.
        return (mode >= Session.AUTO_ACKNOWLEDGE && mode <= Session.DUPS_OK_ACKNOWLEDGE) || (mode >= 22 && mode <= 24);
    }

    /** NON_PERSISTENT, PERSISTENT and RELIABLE (22). */
    static boolean checkDeliveryMode(int mode)
    {
        return mode == DeliveryMode.NON_PERSISTENT || mode == DeliveryMode.PERSISTENT || mode == 22;
    }

    /**
     * The message, producer and session overloads all defer to the plain check.
     */
    static boolean checkDeliveryMode(int mode, Message msg)
    {
        return checkDeliveryMode(mode);
    }

    static boolean checkDeliveryMode(int mode, TibjmsMessageProducer producer)
    {
        return checkDeliveryMode(mode);
    }

    static boolean checkDeliveryMode(int mode, TibjmsSession session)
    {
        return checkDeliveryMode(mode);
    }

    static JMSException buildException(String text, String errorCode, Exception linked)
    {
        JMSException e = new JMSException(text, errorCode);
        // Set both ways, so getLinkedException() and getCause() agree. A fresh exception has no
        // cause yet, so initCause cannot fail here.
        if (linked != null) {
            e.setLinkedException(linked);
            e.initCause(linked);
        }
        return e;
    }

    /**
     * The exception for a failed request: a null response is one that never came; an error
     * reply (type 11) carries its code in "err" and its text in "errstr".
     */
    static JMSException buildException(TibjmsMessage response)
    {
        if (response == null)
            return new JMSException("No reply from the server");

        int err = 0;
        String text = null;
        // A property that cannot be read is ignored: err stays 0 and the fallback text is used.
        try {
            if (response.propertyExists("err"))
                err = response.getIntProperty("err");
            text = response.getStringProperty("errstr");
        } catch (JMSException e) {}
        if (text == null)
            text = "Request failed (error " + err + ")";

        // These codes map to the JMS subclasses callers can catch. Any other code, 0 included,
        // gives a plain JMSException whose error code is the number as text.
        switch (err) {
            case 20:  return new JMSSecurityException(text, String.valueOf(err));
            case 21:  return new InvalidClientIDException(text, String.valueOf(err));
            case 22:  return new InvalidDestinationException(text, String.valueOf(err));
            case 23:  return new InvalidSelectorException(text, String.valueOf(err));
            case 24:  return new javax.jms.IllegalStateException(text, String.valueOf(err));
            case 25:  return new ResourceAllocationException(text, String.valueOf(err));
            case 107: return new TransactionRolledBackException(text, String.valueOf(err));
            default:  return new JMSException(text, String.valueOf(err));
        }
    }
}
