/*
 * Formats trace lines and prints each one to the stream chosen by the connection's trace target.
 * The acknowledge and recover tracer methods both pass an action word and the message to one
 * helper. That helper reads the connection id and trace target through the message's session and
 * hands everything to write.
 */
package com.tibco.tibjms;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Client trace lines: a timestamp and a java.text.MessageFormat text, written to stderr for
 * target 2, to stdout for any other non-zero target, and nowhere for 0.
 */
class TibjmsxTrace implements TibjmsxTracer
{
    /**
     * Volatile, so a change made by setDoMillis on one thread is seen by the next write on any
     * thread; write reads it once to pick the date pattern.
     */
    private static volatile boolean _doMillis = false;

    TibjmsxTrace()
    {
    }

    static void write(short target, String format, Object[] args)
    {
        if (target == 0)
            return;
        // SimpleDateFormat keeps mutable state, so write builds a new one on each call instead of
        // sharing one between threads.
        String stamp = new SimpleDateFormat(_doMillis ? "yyyy-MM-dd HH:mm:ss.SSS"
                                                      : "yyyy-MM-dd HH:mm:ss").format(new Date());
        String line = stamp + " " + MessageFormat.format(format, args);
        if (target == 2)
            System.err.println(line);
        else
            System.out.println(line);
    }

    /** Whether timestamps show milliseconds. */
    static void setDoMillis(boolean doMillis)
    {
        _doMillis = doMillis;
    }

    public void trace_CLI_TRC_MESSAGE_ACKNOWLEDGE(TibjmsMessage msg)
    {
        _traceMessage("acknowledge", msg);
    }

    public void trace_CLI_TRC_MESSAGE_RECOVER(TibjmsMessage msg)
    {
        _traceMessage("recover", msg);
    }

    private static void _traceMessage(String action, TibjmsMessage msg)
    {
        TibjmsxSessionImp sess = (TibjmsxSessionImp) msg._session;
        // A message with no session, or a session with no connection, has no trace target, so
        // nothing is written.
        if (sess == null || sess._connection == null)
            return;
        // The ###0.## pattern prints ids without grouping, so connection id 12345 appears as 12345
        // rather than 12,345.
        write(sess._connection._traceTarget, "Message {0} conn={1,number,###0.##} " +
              "sess={2,number,###0.##} seqid={3,number,###0.##} msgid={4}",
              new Object[]{action, Long.valueOf(sess._connection._connid), Long.valueOf(sess._sessid),
                  Long.valueOf(msg._sequenceID),
                  msg._JMSMessageID != null ? msg._JMSMessageID : "{not set}"});
    }
}
