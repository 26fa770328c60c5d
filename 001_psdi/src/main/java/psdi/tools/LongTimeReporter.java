package psdi.tools;

/**
 * Counts the items of a long run and says when to report progress: every 10,000 items.
 */
public class LongTimeReporter
{
	private static final int EVERY = 10000;
	private long count = 0;

	/**
	 * Counts one item; true when progress should be reported.
	 */
	public boolean increment()
	{
		// Pre-increment: true on the 10,000th, 20,000th, ... item, never the first.
		return ++count % EVERY == 0;
	}

	public long getCount()
	{
		return count;
	}
}
