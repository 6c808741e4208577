/*
 * Prints timestamped log lines to standard output, filtered by the LOGLEVEL environment variable,
 * which is read once when the class loads. DEBUG enables all levels, INFO enables info and
 * warning, and WARN enables only warnings. An unset or unrecognised value leaves only errors,
 * which always print; the exception text is added only at DEBUG.
 */
package nl.ns.obis.amqp.copymsgs;

import java.time.LocalDateTime;

public class Logger
{
	private static final String LOGLEVEL;
	private static boolean DEBUG=false, INFO=false, WARN=false;

	static
	{
		LOGLEVEL=
			System.getenv("LOGLEVEL");
		if (LOGLEVEL != null)
			setLogLevels();
	}

	private static void setLogLevels()
	{
		switch (LOGLEVEL)
		{
			case "DEBUG":
				DEBUG= true;
				INFO= true;
				WARN= true;
				break;
			case "INFO":
				INFO= true;
				WARN= true;
				break;
			case "WARN":
				WARN= true;
				break;
			// no default case
		}
		// This goes through info, so it appears only when LOGLEVEL is DEBUG or INFO.
		info("Logger", "Setting log level to " + LOGLEVEL);
	}

	public static void debug (String module, String s)
	{
		if (DEBUG)
			System.out.println(getLogDate() + module + " (debug): " + s);
	}

	public static void info (String module, String s)
	{
		if (INFO)
			System.out.println(getLogDate() + module + " (info): " + s);
	}

	public static void warning (String module, String s)
	{
		if (WARN)
			System.out.println(getLogDate() + module + " (warning): " + s);
	}

	public static void error (String module, String s, Exception e)
	{
		System.out.println(getLogDate() + module + " (error): " + s);
		if (DEBUG)
			System.out.println(getLogDate() + module + " (exception): " +e.toString());
	}

	private static String getLogDate ()
	{
		LocalDateTime date= LocalDateTime.now();
		return date.toString() + ": ";
	}
}
