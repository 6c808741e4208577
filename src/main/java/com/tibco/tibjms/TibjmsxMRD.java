/*
 * Holds three mutable fields, two ints and a long, each starting at zero.
 */
package com.tibco.tibjms;

class TibjmsxMRD
{
    int  fc_msgs = 0;
    int  fc_bytes = 0;
    long fc_time = 0;
}
