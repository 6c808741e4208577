package com.tibco.tibjms;

/**
 * A sender that hears of its request before it goes out, and is asked, when the send fails,
 * whether the sending thread reports the failure (true) or the sender does (false).
 */
interface TibjmsxLinkSendCallback
{
    void linkPreSend(TibjmsxResponse response);

    /**
     * Returns true when the sending thread should report the failure, false when the sender
     * reports it.
     */
    boolean linkSendError(TibjmsxResponse response);
}
