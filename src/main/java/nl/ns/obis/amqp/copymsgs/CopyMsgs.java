/*
 * Program entry point. It reads the CONFIG environment variable, loads the properties file named
 * after it, then initialises connections and starts the copy threads, in that order. A missing
 * CONFIG, or any exception from these steps, skips the remaining steps and is logged as an error.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.Random;

public class CopyMsgs {

    static final String CONFIG = System.getenv("CONFIG");

    private static final long seed = System.currentTimeMillis();
    private static final Random rnd = new Random(seed);
    private static final long uniqueLong = rnd.nextLong();
    /**
     * Takes the low 32 bits of a random long seeded from the start time and formats them as eight
     * uppercase hex digits. For example, 0x12345678ABCDEF01 gives "ABCDEF01".
     */
    protected static final String uniqueStr = String.format("%08X", (int) uniqueLong);

    static ObisProperties props;

    public static void main(String[] args) {
        try {
            Logger.debug("CopyMsgs", "starting main CopyMsgs");
            if (CONFIG == null) {
                throw new RuntimeException("Variable 'CONFIG' is not set");
            } else {
                Logger.info("CopyMsgs", "main: CONFIG=" + CONFIG);
                props = new ObisProperties(CONFIG + ".properties");
                props.readAllProperties();
                ObisConnection.initConnections();
                CopyMsgsInit.initCopyThreads();
                Logger.info("CopyMsgs", "main: all threads are started");
            }
        } catch (Exception e) {
            Logger.error("CopyMsgs", "Exception: " + e.getMessage() + ". Restart copymsgs.", e);
        }
    }

}
