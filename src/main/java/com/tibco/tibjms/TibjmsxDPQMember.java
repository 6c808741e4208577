package com.tibco.tibjms;

import java.util.LinkedList;

/**
 * A member of a TibjmsxDPQueue.
 */
abstract class TibjmsxDPQMember
{
    /** The queue bucket holding this member; null while it is not in a queue. */
    LinkedList list = null;

    /** The priority of the member's head message; below 0 when it has none. */
    abstract int getDPQPriority();
}
