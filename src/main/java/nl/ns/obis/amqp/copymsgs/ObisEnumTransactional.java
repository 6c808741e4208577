/*
 * Three transaction settings: explicitly true, explicitly false, or a default.
 */
package nl.ns.obis.amqp.copymsgs;

public enum ObisEnumTransactional {
    TRUE, FALSE, DEFAULT
}
