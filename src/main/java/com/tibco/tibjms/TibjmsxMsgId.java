package com.tibco.tibjms;

import java.util.List;

/**
 * One delivered message: the consumer it went to and its server sequence number, the client-side
 * message id, whether its confirm waits for a reply, and the Xid it is bound to (or null).
 */
class TibjmsxMsgId
{
    long    consumerID = 0;
    long    sequenceID = 0;
    int     cmid = 0;
    boolean needAck = false;
    Object  xid = null;

    TibjmsxMsgId(long consumerID, long sequenceID, int cmid, boolean needAck)
    {
        this.consumerID = consumerID;
        this.sequenceID = sequenceID;
        this.cmid = cmid;
        this.needAck = needAck;
    }

    // Lists are searched with copies (the durable tables), so two records of the same
    // consumer and sequence are equal.
    public boolean equals(Object obj)
    {
        if (!(obj instanceof TibjmsxMsgId))
            return false;
        TibjmsxMsgId mid = (TibjmsxMsgId)obj;
        // cmid, needAck and xid play no part in equality.
        return consumerID == mid.consumerID && sequenceID == mid.sequenceID;
    }

    public int hashCode()
    {
        // The hash is built from the same two fields as equals, so equal records hash alike.
        return 31 * Long.hashCode(consumerID) + Long.hashCode(sequenceID);
    }

    static void addDurableMidToList(List list, TibjmsxMsgId mid)
    {
        // The contains scan is linear and uses equals, so a second record for the same consumer
        // and sequence is dropped.
        if (!list.contains(mid))
            list.add(mid);
    }
}
