package psdi.mbo;

import java.io.Serializable;

/**
 * A relationship (a MAXRELATIONSHIP row): from a parent object to the child object's rows that a
 * where clause selects, with :attribute standing for the parent's values.
 */
public class RelationInfo implements Serializable
{
    private String name;
    private String source;
    private String dest;
    private String sqlExpr;
    private String cardinality;

    /**
     * All fields are fixed here, with no setters. The cardinality is stored as given and not
     * checked.
     */
    public RelationInfo(String name, String source, String dest, String sqlExpr, String cardinality)
    {
        this.name = name;
        this.source = source;
        this.dest = dest;
        this.sqlExpr = sqlExpr;
        this.cardinality = cardinality;
    }

    public String getName()
    {
        return name;
    }

    public String getSource()
    {
        return source;
    }

    public String getDest()
    {
        return dest;
    }

    /**
     * :attribute references in the clause are replaced by SqlFormat with the parent's values.
     */
    public String getSqlExpr()
    {
        return sqlExpr;
    }

    public String getCardinality()
    {
        return cardinality;
    }
}
