package psdi.tools;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import psdi.util.DoubleUcaseKey;

/**
 * Records, for each combination of columns (one per key column) that lie in one object and are
 * all different, the relationship from the entity to that object; the entity's own key is not a
 * relationship.
 */
public class EnumerateChildRelationships implements CombinationVistor<DoubleUcaseKey>
{
	private EntityData entity;

	public EnumerateChildRelationships(EntityData entity)
	{
		this.entity = entity;
	}

	public void visit(List<DoubleUcaseKey> combination)
	{
		// The combination must not be empty; its first column's object is the one all must share.
		String table = combination.get(0).getFirstKey();
		Set<String> columns = new LinkedHashSet<String>();
		for (DoubleUcaseKey column : combination)
		{
			// Columns spread over several objects make no relationship.
			if (!column.getFirstKey().equals(table))
				return;
			columns.add(column.getSecondKey());
		}
		// The same column picked for two key columns leaves fewer distinct columns, and is
		// skipped.
		if (columns.size() < combination.size())
			return;
		// Joined as the entity's keys are, such as ORGID, SITEID, so the own-key check compares
		// like strings.
		String keys = String.join(", ", columns);
		if (table.equals(entity.getObjectName()) && keys.equals(entity.getKeys()))
			return;
		entity.addRelationship(new RelationshipData(table, keys, table + " (" + keys + ") refers to " + entity.getObjectName() + " ("
				+ entity.getKeys() + ")", "1 to many"));
	}
}
