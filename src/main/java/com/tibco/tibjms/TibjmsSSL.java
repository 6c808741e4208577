package com.tibco.tibjms;

/**
 * Has no fields; its only member is a static method with an empty body.
 */
class TibjmsSSL
{
    /**
     * Called once an SSL link is up or all attempts have failed. TibjmsxLinkSSL reads the
     * identity, key and password from the connection's properties each time it connects and
     * keeps none of them, so there is nothing to erase.
     */
    static void _erasePass()
    {
    }
}
