/*
 * Sleeps the current thread and ignores an interruption, so the caller simply carries on.
 */
package nl.ns.obis.amqp.copymsgs;

public class ObisUtils {

    static void sleepMilliSeconds(long delayinMilliSeconds) {
        try {
            Thread.sleep(delayinMilliSeconds);
        } catch (InterruptedException ignored) {
        }
    }
}
