package psdi.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Enumerates the combinations that take one element from each of a list of sets, in the sets'
 * order.
 */
public class Combination<T>
{
	public void enumerateCombinations(List<Set<T>> sets, CombinationVistor<T> visitor)
	{
		enumerate(sets, 0, new ArrayList<T>(), visitor);
	}

	private void enumerate(List<Set<T>> sets, int at, List<T> chosen, CombinationVistor<T> visitor)
	{
		// An empty list of sets gives one empty combination; any empty set gives none.
		if (at == sets.size())
		{
			// A copy, since chosen is reused and backtracked.
			visitor.visit(new ArrayList<T>(chosen));
			return;
		}
		for (T t : sets.get(at))
		{
			chosen.add(t);
			enumerate(sets, at + 1, chosen, visitor);
			chosen.remove(chosen.size() - 1);
		}
	}
}
