package com.tibco.tibjms;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The session's async dispatch queue: the consumers that have listeners, in one bucket per
 * priority of their head message, FIFO among equals. A member without pending messages waits
 * in the idle bucket, so every member in the queue has a non-null list. The session's
 * _localLock guards it.
 */
class TibjmsxDPQueue
{
    private final LinkedList[] _buckets;
    private final LinkedList _idle = new LinkedList();
    /**
     * Counts idle members too.
     */
    private int _size = 0;

    TibjmsxDPQueue(int priorities)
    {
        // One bucket per priority, indexed by priority; priorities above the last index share the
        // top bucket.
        _buckets = new LinkedList[priorities];
        for (int i = 0; i < priorities; i++)
            _buckets[i] = new LinkedList();
    }

    void add(TibjmsxDPQMember member)
    {
        // Adding a member that is already queued does nothing, so _size counts each member once.
        if (member.list != null)
            return;
        _size++;
        _place(member);
    }

    void remove(TibjmsxDPQMember member)
    {
        // Removing a member that is not queued does nothing, so _size never drops below the real
        // count.
        if (member.list == null)
            return;
        member.list.remove(member);
        member.list = null;
        _size--;
    }

    void clear()
    {
        // Every member is unlinked, so a later add() places it again instead of being ignored.
        _unlinkAll(_idle);
        for (int i = 0; i < _buckets.length; i++)
            _unlinkAll(_buckets[i]);
        _size = 0;
    }

    /** The first member of the highest non-empty priority, left in the queue; null if none. */
    Object get()
    {
        // The idle bucket is never searched, so a member with no pending messages is never
        // returned.
        for (int p = _buckets.length - 1; p >= 0; p--)
            if (!_buckets[p].isEmpty())
                return _buckets[p].getFirst();
        return null;
    }

    /**
     * Moves a member to the bucket of its head message's priority. After a message was added a
     * member whose bucket is unchanged keeps its place; after messages were taken or cleared it
     * goes behind its equals. Members not in the queue are left alone.
     */
    void positionMember(TibjmsxDPQMember member, boolean added)
    {
        if (member.list == null)
            return;
        if (added && member.list == _bucket(member.getDPQPriority()))
            return;
        member.list.remove(member);
        _place(member);
    }

    /** The number of members, with or without pending messages. */
    int size()
    {
        return _size;
    }

    private LinkedList _bucket(int priority)
    {
        // With 10 buckets, priority 12 goes to bucket 9 and -1 goes to idle.
        return priority < 0 ? _idle : _buckets[Math.min(priority, _buckets.length - 1)];
    }

    private void _place(TibjmsxDPQMember member)
    {
        member.list = _bucket(member.getDPQPriority());
        member.list.addLast(member);
    }

    private static void _unlinkAll(LinkedList bucket)
    {
        for (Iterator it = bucket.iterator(); it.hasNext(); )
            ((TibjmsxDPQMember) it.next()).list = null;
        bucket.clear();
    }
}
