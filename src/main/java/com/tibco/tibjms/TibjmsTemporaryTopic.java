/*
 * Temporary topic whose reference count is kept under its own monitor; delete goes through the
 * owning connection and then marks the topic closed.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public class TibjmsTemporaryTopic extends TibjmsTopic implements TemporaryTopic, TibjmsTemporaryDestination
{
    private static final long serialVersionUID = 1L;

    // owner session, sent in the delete request
    long _sessid = 0;

    /**
     * Transient, so this field is null on a copy made by Java deserialization.
     */
    private transient TibjmsConnection _connection;
    // consumers and browsers attached; delete() is refused while non-zero
    private int _refCount = 0;
    /**
     * Volatile, so _isClosed reads the flag without taking the lock.
     */
    private volatile boolean _closed = false;

    TibjmsTemporaryTopic(TibjmsConnection connection, long sessid, String name)
    {
        super(name);
        _connection = connection;
        _sessid = sessid;
    }

    public void delete() throws JMSException
    {
        if (_closed)
            return;
        // The closed flag is set only once _destroyTempDest returns; an exception from it leaves
        // the topic open so delete can be called again.
        _connection._destroyTempDest(this);
        _closed = true;
    }

    public synchronized void _addRefCount()
    {
        _refCount++;
    }

    public synchronized void _subtractRefCount()
    {
        _refCount--;
    }

    public synchronized int _getRefCount()
    {
        return _refCount;
    }

    public boolean _isClosed()
    {
        return _closed;
    }
}
