/*
 * Declares an empty package-private interface with no constants or methods.
 */
package com.tibco.tibjms;

interface TibjmsxConst
{
}
