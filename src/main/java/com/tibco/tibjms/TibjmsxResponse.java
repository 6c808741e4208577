package com.tibco.tibjms;

/**
 * A request waiting for its reply: the callback and the completion event hear of the reply,
 * then the requester wakes.
 */
class TibjmsxResponse
{
    int id = 0;

    TibjmsCompletionEventProcessor.CompletionEvent completionEvent = null;

    TibjmsxResponseCallback cb = null;
    TibjmsMessage msg = null;
    boolean done = false;

    TibjmsxResponse(int id, TibjmsxResponseCallback cb)
    {
        this.id = id;
        this.cb = cb;
    }

    void _complete(TibjmsMessage reply)
    {
        // A throwing callback is printed, not rethrown, so the completion event and the requester
        // still hear of the reply.
        if (cb != null) {
            try {
                cb.onResponse(reply);
            } catch (RuntimeException e) {
                Tibjmsx.print("Exception in a response callback: " + e);
            }
        }
        if (completionEvent != null)
            completionEvent.onResponse(reply);
        synchronized (this) {
            // msg is set before done under the lock, so a waiter that sees done also sees the
            // reply.
            msg = reply;
            done = true;
            notifyAll();
        }
    }
}
