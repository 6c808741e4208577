package com.tibco.tibjms;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The delivery order of prefetched messages and of listener consumers.
 */
class TibjmsxQueuesTest
{
    static TibjmsMessage msg(int priority)
    {
        return new TibjmsMessage(6, 0, priority);
    }

    static class Member extends TibjmsxDPQMember
    {
        final TibjmsxPQueue q = new TibjmsxPQueue();

        int getDPQPriority()
        {
            return q.getPriority();
        }
    }

    @Test
    void messagesByPriorityThenFifo()
    {
        TibjmsxPQueue q = new TibjmsxPQueue();
        TibjmsMessage a = msg(4), b = msg(7), c = msg(4), d = msg(0);
        q.addMessage(a); q.addMessage(b); q.addMessage(c); q.addMessage(d);
        assertEquals(7, q.getPriority());
        assertSame(b, q.peek());
        assertSame(b, q.get());
        assertSame(a, q.get());
        assertSame(c, q.get());
        assertSame(d, q.get());
        assertNull(q.get());
        assertEquals(0, q.size());
    }

    @Test
    void consumersByHeadPriorityRoundRobin()
    {
        TibjmsxDPQueue dpq = new TibjmsxDPQueue(10);
        Member m1 = new Member(), m2 = new Member();
        dpq.add(m1);
        dpq.add(m2);
        assertNotNull(m1.list);
        assertNull(dpq.get());

        m1.q.addMessage(msg(4)); dpq.positionMember(m1, true);
        m1.q.addMessage(msg(4)); dpq.positionMember(m1, true);
        m2.q.addMessage(msg(4)); dpq.positionMember(m2, true);
        assertSame(m1, dpq.get());
        m1.q.get(); dpq.positionMember(m1, false);
        assertSame(m2, dpq.get());                  // equals take turns
        m1.q.addMessage(msg(9)); dpq.positionMember(m1, true);
        assertSame(m1, dpq.get());                  // a higher head goes first

        dpq.remove(m1);
        assertNull(m1.list);
        assertEquals(1, dpq.size());
        m2.q.get(); dpq.positionMember(m2, false);
        assertNull(dpq.get());
        assertEquals(1, dpq.size());
    }
}
