package com.tibco.tibjms;

class TibjmsSSL
{
    /**
     * Called once an SSL link is up or all attempts have failed. TibjmsxLinkSSL only loads
     * trusted certificates and keeps no identity, key or key-store password in clear text, so
     * there is nothing to erase.
     */
    static void _erasePass()
    {
    }
}
