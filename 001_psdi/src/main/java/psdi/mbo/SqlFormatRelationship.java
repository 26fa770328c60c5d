package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Turns a relationship path (REL1.REL2.attribute) from an object into a subselect of the last
 * relationship's object that yields the attribute.
 */
public class SqlFormatRelationship extends SqlFormat
{
    private MboRemote mbo;
    private MboSetRemote set;
    private String attribute;

    public SqlFormatRelationship(MboRemote mbo, MboSetRemote set, String attribute)
    {
        super(mbo, "");
        this.mbo = mbo;
        this.set = set;
        this.attribute = attribute;
    }

    /**
     * The subselect that yields the path's attribute, relative to the set's object (aliased by
     * its table name); the text before the attribute is the relationship path.
     */
    public String getSubSelect(String path) throws MXException, RemoteException
    {
        MaximoDD dd = psdi.server.MXServer.getMXServer().getMaximoDD();
        String[] parts = path.split("\\.");
        String from = set.getName();
        StringBuilder open = new StringBuilder();
        StringBuilder close = new StringBuilder();
        // The last part is the attribute. Every part before it must be a relationship of the
        // object reached so far.
        for (int i = 0; i < parts.length - 1; i++)
        {
            RelationInfo ri = dd.getMboSetInfo(from).getRelationInfo(parts[i]);
            if (ri == null)
                throw new psdi.util.MXSystemException("system", "norelationship", new Object[] { parts[i], from });
            String dest = dd.getMboSetInfo(ri.getDest()).getEntityName();
            String fromTable = dd.getMboSetInfo(from).getEntityName();
            // The relationship's :column binds become columns of the preceding table, which
            // correlates each subselect with its enclosing one.
            String where = ri.getSqlExpr().replaceAll(":([A-Za-z_][A-Za-z0-9_]*)", fromTable + ".$1");
            boolean last = i == parts.length - 2;
            open.append(last ? "(select " + parts[parts.length - 1] + " from " + dest + " where " + where
                : "(select ");
            // The closing text is prepended so the outermost select closes last.
            close.insert(0, last ? ")" : " from " + dest + " where " + where + ")");
            from = ri.getDest();
        }
        return open.toString() + close.toString();
    }
}
