package com.tibco.tibjms;

/**
 * A marker in a producer's completion events: block() returns once the processor reaches it,
 * that is once every event queued before it has fired.
 */
class TibjmsBlockingCompletionEvent
{
    private boolean _released = false;

    synchronized void release()
    {
        _released = true;
        notifyAll();
    }

    synchronized void block() throws InterruptedException
    {
        // This waits in a loop, not once, so a spurious wakeup cannot return before release() has
        // run.
        while (!_released)
            wait();
    }
}
