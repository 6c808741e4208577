/*
 * Wraps an int for use as a HashMap key: two keys are equal when their values match, and the hash
 * is the value itself.
 */
package com.tibco.tibjms;

/**
 * An int as a hash key.
 */
class TibjmsxIntKey
{
    int value;

    TibjmsxIntKey(int value)
    {
        this.value = value;
    }

    public boolean equals(Object o)
    {
        return (o instanceof TibjmsxIntKey) && ((TibjmsxIntKey) o).value == value;
    }

    public int hashCode()
    {
        return value;
    }
}
