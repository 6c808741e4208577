/*
 * Starts the copy worker threads: for each copy group from 1 to copyCount it starts
 * gen.N.threadCount workers (default 1). Each worker is given its group and a 1-based thread
 * number, and the loop pauses threadStartDelayMs after each start.
 */
package nl.ns.obis.amqp.copymsgs;

public class CopyMsgsInit
{
	private static int copyCount;

	protected static void initCopyThreads()
	{
		copyCount= CopyMsgs.props.getI("copyCount");
		int threadStartDelayMs= CopyMsgs.props.getI("threadStartDelayMs");

		for (int copyNr= 1; copyNr <= copyCount; copyNr++)
		{
			int threadCount= CopyMsgs.props.getI("gen." + copyNr + ".threadCount", 1);
			Logger.info("CopyMsgsInit", "CopyMsgsCopyWorker-"+copyNr+ ": threadCount=" + threadCount);

			for (int threadNr= 1; threadNr <= threadCount; threadNr++)
			{
				CopyMsgsCopyWorker worker= new CopyMsgsCopyWorker();
				worker.setDaemon(false); 		// needed to keep jvm alive
				worker.copyNr= copyNr;
				worker.threadNr= threadNr;
				worker.start();
				ObisUtils.sleepMilliSeconds(threadStartDelayMs);
			}
		}
	}
}
