package com.tibco.tibjms;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One server address: tcp://host:port or ssl://host:port. A missing protocol is tcp, a missing
 * host localhost and a missing port 7222.
 */
class TibjmsxURL
{
    static final int TCP = 1;
    static final int SSL = 2;

    /**
     * Defaults kept for any part the spec leaves out.
     */
    int    protocol = TCP;
    String host = "localhost";
    int    port = 7222;
    String url = null;

    String getURL()
    {
        return url;
    }

    String getFullURL()
    {
        return url;
    }

    /** Parses one address; null gives tcp://localhost:7222. Returns null if it does not parse. */
    static TibjmsxURL parse(String spec)
    {
        TibjmsxURL u = new TibjmsxURL();
        String s = (spec == null) ? "" : spec.trim();
        int p = s.indexOf("://");
        // The protocol name is matched without regard to case; any name other than tcp or ssl
        // makes the whole spec fail.
        if (p >= 0) {
            String proto = s.substring(0, p).toLowerCase();
            if (proto.equals("tcp"))
                u.protocol = TCP;
            else if (proto.equals("ssl"))
                u.protocol = SSL;
            else
                return null;
            s = s.substring(p + 3);
        }
        p = s.lastIndexOf(':');
        String h = (p >= 0) ? s.substring(0, p) : s;
        if (h.length() > 0)
            u.host = h;
        if (p >= 0) {
            try {
                // A trailing colon with no digits ("h:") throws here, so the spec is rejected.
                u.port = Integer.parseInt(s.substring(p + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            // Only ports 1 to 65535 are accepted.
            if (u.port <= 0 || u.port > 65535)
                return null;
        }
        u.url = (u.protocol == SSL ? "ssl://" : "tcp://") + u.host + ":" + u.port;
        return u;
    }

    /**
     * Parses a list separated by commas (or by |, which separates the members of a load-balanced
     * group); null if it is empty or any address does not parse.
     */
    static Vector parseMultiple(String spec)
    {
        if (spec == null || spec.trim().length() == 0)
            return null;
        Vector v = new Vector();
        // Commas and bars are treated alike, so the returned Vector keeps no group boundaries;
        // empty tokens such as the one in "a,,b" are skipped.
        StringTokenizer st = new StringTokenizer(spec, ",|");
        while (st.hasMoreTokens()) {
            TibjmsxURL u = parse(st.nextToken());
            if (u == null)
                return null;
            v.addElement(u);
        }
        // A spec made only of separators, such as ",|", yields no tokens and so returns null.
        return v.size() > 0 ? v : null;
    }
}
