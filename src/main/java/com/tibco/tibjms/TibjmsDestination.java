package com.tibco.tibjms;

import java.io.Serializable;
import java.util.Objects;

import javax.jms.Destination;

public abstract class TibjmsDestination implements Destination, Serializable
{
    private static final long serialVersionUID = 1L;

    // the name on the wire
    String _address = null;

    String getAddress()
    {
        return _address;
    }

    // Destinations read from the wire are new objects, so two are equal by kind and name.
    public boolean equals(Object o)
    {
        if (!(o instanceof TibjmsDestination))
            return false;
        TibjmsDestination d = (TibjmsDestination) o;
        return (d instanceof TibjmsTopic) == (this instanceof TibjmsTopic) && Objects.equals(_address, d._address);
    }

    public int hashCode()
    {
        // The kind bit keeps a queue and a topic of the same name apart. If the name hashes to 7,
        // the queue gives 14 and the topic gives 15. A null name gives 0 or 1.
        return Objects.hashCode(_address) * 2 + (this instanceof TibjmsTopic ? 1 : 0);
    }
}
