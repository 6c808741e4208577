package com.tibco.tibjms;

import java.util.LinkedList;

/**
 * A consumer's prefetched messages: the highest JMS priority first, FIFO within a priority.
 * The consumer's _lock guards it.
 */
class TibjmsxPQueue
{
    /**
     * The index is the priority, and list 9 is served before list 0.
     */
    private final LinkedList[] _queues = new LinkedList[10];
    private int _size = 0;

    TibjmsxPQueue()
    {
        for (int i = 0; i < _queues.length; i++)
            _queues[i] = new LinkedList();
    }

    void addMessage(TibjmsMessage msg)
    {
        // a priority read off the wire may lie outside 0-9
        _queues[Math.max(0, Math.min(9, msg._JMSPriority))].addLast(msg);
        _size++;
    }

    void clear()
    {
        for (int i = 0; i < _queues.length; i++)
            _queues[i].clear();
        _size = 0;
    }

    Object get()
    {
        int p = getPriority();
        if (p < 0)
            return null;
        // _size drops only when a message exists, since p >= 0 means its list is non-empty.
        _size--;
        return _queues[p].pollFirst();
    }

    Object peek()
    {
        int p = getPriority();
        return p < 0 ? null : _queues[p].peekFirst();
    }

    int size()
    {
        return _size;
    }

    /** The priority of the head message; -1 when the queue is empty. */
    int getPriority()
    {
        // A size of 0 skips scanning all ten lists.
        if (_size > 0)
            for (int p = _queues.length - 1; p >= 0; p--)
                if (!_queues[p].isEmpty())
                    return p;
        return -1;
    }
}
