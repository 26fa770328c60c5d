package com.ibm.ism.script.autoscript;

/**
 * A test run of an automation script on the current thread: what the script logs is kept for the
 * tester instead of going to the logger.
 */
public class AutoScriptTestContext
{
	/**
	 * One context per thread; destroyCurrentContext must run when the test ends, or a pooled
	 * thread keeps the old log.
	 */
	private static final ThreadLocal<AutoScriptTestContext> current = new ThreadLocal<AutoScriptTestContext>();

	private StringBuilder log = new StringBuilder();

	public static AutoScriptTestContext getCurrentContext()
	{
		return current.get();
	}

	public static AutoScriptTestContext createCurrentContext()
	{
		AutoScriptTestContext ctx = new AutoScriptTestContext();
		current.set(ctx);
		return ctx;
	}

	public static void destroyCurrentContext()
	{
		current.remove();
	}

	public void setLog(String message)
	{
		// Each message ends with a newline, so getLog gives one line per message.
		log.append(message).append('\n');
	}

	public String getLog()
	{
		return log.toString();
	}
}
