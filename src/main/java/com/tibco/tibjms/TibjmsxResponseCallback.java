package com.tibco.tibjms;

/**
 * Told of the reply to a request, on the link's reader thread, before the requester wakes. A
 * failed request gives an error reply (type 11).
 */
interface TibjmsxResponseCallback
{
    /**
     * Runtime exceptions thrown here are printed and do not stop the requester waking.
     */
    void onResponse(TibjmsMessage response);
}
