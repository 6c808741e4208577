package com.tibco.tibjms;

/**
 * A long as a hash key; set() lets a lookup reuse one key.
 */
class TibjmsxLongKey
{
    long value;

    TibjmsxLongKey()
    {
    }

    TibjmsxLongKey(long value)
    {
        this.value = value;
    }

    void set(long value)
    {
        // Changing the value of a key already stored in a hash table makes that entry unfindable.
        this.value = value;
    }

    public boolean equals(Object o)
    {
        return (o instanceof TibjmsxLongKey) && ((TibjmsxLongKey) o).value == value;
    }

    public int hashCode()
    {
        // This is the same hash as Long.hashCode.
        return (int) (value ^ (value >>> 32));
    }
}
