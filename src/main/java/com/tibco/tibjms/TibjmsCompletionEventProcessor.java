package com.tibco.tibjms;

import java.util.LinkedList;

import javax.jms.CompletionListener;
import javax.jms.Message;

/**
 * Delivers a producer's completion listener calls on a thread of its own, in the order of the
 * sends. An event fires once it is at the head of the queue and its reply has come; events
 * behind it wait even when their own replies are already there.
 */
class TibjmsCompletionEventProcessor implements Runnable
{
    /**
     * One async send. The link completes it with the server's reply (or an error reply, or
     * null when none came); a send without reply is complete from the start.
     */
    static class CompletionEvent implements TibjmsxResponseCallback
    {
        private final TibjmsCompletionEventProcessor _processor;
        private final CompletionListener _listener;
        private final Message _message;
        private TibjmsMessage _reply = null;
        private boolean _ready = false;

        CompletionEvent(TibjmsCompletionEventProcessor processor, CompletionListener listener,
                        Message message)
        {
            _processor = processor;
            _listener = listener;
            _message = message;
        }

        public void onResponse(TibjmsMessage response)
        {
            synchronized (_processor)
            {
                // Only the first reply counts. A later one for the same event, including one after
                // registerImmediate, is dropped.
                if (_ready)
                    return;
                _reply = response;
                _ready = true;
                // This notifies on the processor, not the event, because run() waits on the
                // processor for the head to become ready.
                _processor.notifyAll();
            }
        }

        /** Withdraws the event; false when its reply has already come. */
        boolean cancel()
        {
            synchronized (_processor)
            {
                // Once the reply is in, the listener is bound to fire, so the event stays queued
                // and cancel reports false.
                return !_ready && _processor._events.remove(this);
            }
        }
    }

    private final TibjmsMessageProducer _producer;
    private final TibjmsxSessionImp _session;
    private final TibjmsConnection _connection;

    // CompletionEvents and TibjmsBlockingCompletionEvents, in the order they were queued
    private final LinkedList<Object> _events = new LinkedList<Object>();
    private boolean _delivering = false;
    private boolean _closed = false;

    TibjmsCompletionEventProcessor(TibjmsMessageProducer producer)
    {
        _producer = producer;
        _session = producer._session;
        _connection = _session._connection;
        Thread thread = new Thread(this, "Completion Listener Processor (" + producer._prodid + ")");
        // This is a daemon thread, so a producer that is never closed does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    synchronized TibjmsBlockingCompletionEvent addBlockingEvent()
    {
        TibjmsBlockingCompletionEvent event = new TibjmsBlockingCompletionEvent();
        _events.addLast(event);
        notifyAll();
        return event;
    }

    /**
     * Stops taking new work: the thread still delivers the events already queued, then ends.
     */
    synchronized void close()
    {
        _closed = true;
        notifyAll();
    }

    /** True when no event is queued and no listener is running. */
    synchronized boolean isEmpty()
    {
        return _events.isEmpty() && !_delivering;
    }

    /** For a send that gets no reply: onCompletion fires in its turn. */
    synchronized void registerImmediate(CompletionListener listener, TibjmsMessage message)
    {
        CompletionEvent event = new CompletionEvent(this, listener, message);
        event._reply = Tibjmsx.response_ok;
        // It is ready from the start, so it never holds back the events queued behind it.
        event._ready = true;
        _events.addLast(event);
        notifyAll();
    }

    /** For a send whose reply is awaited: the link completes the event with onResponse. */
    synchronized CompletionEvent registerServerResponse(CompletionListener listener, Message message)
    {
        CompletionEvent event = new CompletionEvent(this, listener, message);
        _events.addLast(event);
        // There is no notifyAll here: an unready event cannot move the head, and onResponse
        // notifies once the reply arrives.
        return event;
    }

    public void run()
    {
        while (true)
        {
            Object head;
            synchronized (this)
            {
                while (_events.isEmpty() || !_isReady(_events.getFirst()))
                {
                    // The thread ends only on an empty queue. After close() it still waits for
                    // replies to events that are already queued.
                    if (_closed && _events.isEmpty())
                        return;
                    try
                    {
                        // An interrupt is ignored, and the loop checks its condition again.
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                head = _events.removeFirst();
                // This is set under the same lock that removes the head, so isEmpty() never sees a
                // gap between dequeue and delivery.
                _delivering = true;
            }
            try
            {
                if (head instanceof TibjmsBlockingCompletionEvent)
                    ((TibjmsBlockingCompletionEvent) head).release();
                else
                    _deliver((CompletionEvent) head);
            }
            finally
            {
                synchronized (this)
                {
                    _delivering = false;
                }
            }
        }
    }

    private static boolean _isReady(Object event)
    {
        // Blocking markers are always ready. They release as soon as everything queued before them
        // has fired.
        return !(event instanceof CompletionEvent) || ((CompletionEvent) event)._ready;
    }

    private void _deliver(CompletionEvent event)
    {
        // the producer, its session and connection refuse close and commit from inside the listener
        Tibjmsx.ListenerCallbackArgs.set(_producer, _session, _connection, 1);
        try
        {
            TibjmsMessage reply = event._reply;
            // Only a reply of type 10 goes to onCompletion. A null reply, meaning none came, or
            // any other type goes to onException.
            if (reply != null && reply._type == 10)
                event._listener.onCompletion(event._message);
            else
                event._listener.onException(event._message, Tibjmsx.buildException(reply));
        }
        catch (Throwable e)
        {
            // A listener that throws is printed and swallowed, so later events are still
            // delivered.
            Tibjmsx.print("Exception in a completion listener: " + e);
        }
        finally
        {
            // This is in finally, so the marks never outlive the listener call on this thread.
            Tibjmsx.ListenerCallbackArgs.remove();
        }
    }
}
