/*
 * Reference-count and closed-state queries shared by temporary queues and temporary topics.
 */
package com.tibco.tibjms;

interface TibjmsTemporaryDestination
{
    void _addRefCount();

    void _subtractRefCount();

    int _getRefCount();

    boolean _isClosed();
}
