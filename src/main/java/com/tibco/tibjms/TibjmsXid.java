package com.tibco.tibjms;

import java.util.Arrays;

import javax.transaction.xa.Xid;

class TibjmsXid
{
    /** True when both name the same transaction branch (or both are null). */
    static boolean isSame(Xid xid1, Xid xid2)
    {
        if (xid1 == xid2)
            return true;
        if (xid1 == null || xid2 == null)
            return false;
        // Compared by content, so two Xid objects, even of different classes, with the same format
        // id and bytes count as one branch.
        return xid1.getFormatId() == xid2.getFormatId() &&
               Arrays.equals(xid1.getGlobalTransactionId(), xid2.getGlobalTransactionId()) &&
               Arrays.equals(xid1.getBranchQualifier(), xid2.getBranchQualifier());
    }
}
