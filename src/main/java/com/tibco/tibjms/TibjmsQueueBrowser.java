/*
 * Browses a queue by paging. Each enumeration asks the session for up to BATCH messages after the
 * sequence ID of the last message it received, decodes the reply and hands the messages out one at
 * a time. _fetch is the only method here that queries the session. The enumeration calls it once
 * when it is created and again whenever its buffer empties before the end has been seen. Without a
 * server-side consumer ID, a selector wire form is compiled once at construction and passed with
 * every query. close marks the browser closed and notifies the session, and later fetches then
 * report the end.
 */
package com.tibco.tibjms;

import java.io.EOFException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

public class TibjmsQueueBrowser implements QueueBrowser
{
    // messages asked for per query
    static final int BATCH = 64;

    TibjmsQueue _queue = null;

    boolean _forUndelivered = false;

    private TibjmsxSessionImp _session;
    private String _selector;
    private TibjmsxStream _selectorWire = null;
    private long _consID;
    private boolean _closed = false;

    TibjmsQueueBrowser(TibjmsxSessionImp session, TibjmsQueue queue, String messageSelector,
                       long consumerID)
    {
        _session = session;
        _queue = queue;
        _selector = messageSelector;
        _consID = consumerID;

        // without a browser on the server, each query carries the selector
        if (consumerID == 0 && messageSelector != null && messageSelector.length() > 0)
        {
            try
            {
                // The selector is parsed into a tree and its wire encoding is kept for every later
                // query; a parse failure leaves _selectorWire null.
                TibjmsxSelector sel = new TibjmsxSelector(messageSelector);
                sel.buildTree();
                _selectorWire = sel.getWire();
            }
            catch (JMSException e)
            {
                // the session checked the selector when it created the browser
            }
        }
    }

    public Queue getQueue() throws JMSException
    {
        return _queue;
    }

    public String getMessageSelector() throws JMSException
    {
        return _selector;
    }

    /**
     * Walks the queue in batches; each query asks for the messages after the last one seen.
     */
    public Enumeration getEnumeration() throws JMSException
    {
        if (_closed)
            throw new javax.jms.IllegalStateException("Browser is closed");

        final LinkedList batch = new LinkedList();
        // One-element arrays let the anonymous enumeration update the last-seen sequence ID and
        // the end flag, because captured locals must be effectively final.
        final long[] last = {0};
        // The first batch is fetched eagerly, so a failed query surfaces from getEnumeration
        // itself.
        final boolean[] done = {_fetch(batch, last)};

        return new Enumeration()
        {
            public boolean hasMoreElements()
            {
                if (batch.isEmpty() && !done[0])
                {
                    try
                    {
                        done[0] = _fetch(batch, last);
                    }
                    catch (JMSException e)
                    {
                        // Enumeration methods can't throw checked exceptions, so a failed fetch is
                        // rethrown unchecked.
                        throw TibjmsJMSContext._buildJMSRuntimeException(e);
                    }
                }
                return !batch.isEmpty();
            }

            public Object nextElement()
            {
                if (!hasMoreElements())
                    throw new NoSuchElementException();
                return batch.removeFirst();
            }
        };
    }

    // adds the next batch to the list; returns true when the queue has no more
    private boolean _fetch(LinkedList batch, long[] last) throws JMSException
    {
        if (_closed)
            return true;

        // last[0] is 0 on the first query and afterwards holds the sequence ID of the last message
        // received.
        TibjmsMessage reply = _session._queryBrowser(_queue, BATCH, last[0], _selector,
                                                     _selectorWire, _consID);
        byte[] msgs = reply._getBytesProperty("msgs");
        int n = 0;

        if (msgs != null)
        {
            TibjmsxStream s = new TibjmsxStream(msgs);
            try
            {
                while (s.available() > 0)
                {
                    // Each message in the reply is an int length followed by that many bytes,
                    // decoded as a whole message; a truncated frame raises EOFException.
                    byte[] frame = new byte[s.readInt()];
                    s.readFully(frame, 0, frame.length);
                    TibjmsMessage m = TibjmsMessage._createFromBytes(frame, 1);
                    // The last decoded message's sequence ID becomes the starting point of the
                    // next query.
                    last[0] = m._sequenceID;
                    batch.add(m);
                    n++;
                }
            }
            catch (EOFException e)
            {
                throw new JMSException("Corrupted browser reply");
            }
        }
        // A short batch marks the end. For example, if 40 of 64 come back the result is true;
        // exactly 64 means one more query is made, and it may come back empty.
        return n < BATCH;
    }

    public void close() throws JMSException
    {
        // Repeated calls do nothing; the flag is set before the session is notified.
        if (_closed)
            return;
        _closed = true;
        _session._closeBrowser(this, _consID);
    }
}
