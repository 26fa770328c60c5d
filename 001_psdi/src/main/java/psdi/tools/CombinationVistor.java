package psdi.tools;

import java.util.List;

/**
 * Told of each combination Combination enumerates.
 */
public interface CombinationVistor<T>
{
	/**
	 * The list is a fresh copy per call, so the visitor may keep it.
	 */
	public void visit(List<T> combination);
}
