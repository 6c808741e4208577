/*
 * Runs a thread that names itself, calls initialize once, waits an optional startup delay, then
 * calls action forever with an optional pause between calls. Subclasses supply the name, the
 * timings and the work. Any exception from initialize or action stops the whole process with exit
 * status 1.
 */
package nl.ns.obis.amqp.copymsgs;

public abstract class ObisWorker extends Thread {

    @Override
    public void run() {
        currentThread().setName(getThreadName());
        try {
            Logger.info(getClass().getSimpleName(), "starting");
            initialize();
            // Both timings are read once, before the loop starts; a value of zero or less skips
            // that wait.
            int startupDelayInSeconds = getStartupDelayInSeconds();
            int intervalInSeconds = getIntervalInSeconds();
            if (startupDelayInSeconds > 0) {
                Logger.info(getClass().getSimpleName(), "waiting " + startupDelayInSeconds + " seconds before starting main loop");
                // Multiplying by 1000L computes in long arithmetic, so a large number of seconds
                // cannot overflow int.
                ObisUtils.sleepMilliSeconds(startupDelayInSeconds * 1000L);
            }
            Logger.info(getClass().getSimpleName(), "starting main loop");
            while (true) {
                action();
                if (intervalInSeconds > 0) {
                    Logger.debug(getClass().getSimpleName(), "waiting " + intervalInSeconds + " seconds before starting next action");
                    ObisUtils.sleepMilliSeconds(intervalInSeconds * 1000L);
                }
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "Exception: " + e.getMessage() + ". Restart copymsgs.", e);
            System.exit(1);
        }
    }

    protected abstract String getThreadName();

    protected abstract int getIntervalInSeconds();

    protected abstract int getStartupDelayInSeconds();

    protected abstract void action() throws Exception;

    protected abstract void initialize() throws Exception;
}
