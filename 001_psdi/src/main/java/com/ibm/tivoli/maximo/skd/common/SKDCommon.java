package com.ibm.tivoli.maximo.skd.common;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Helpers shared by the scheduler's data managers.
 */
public class SKDCommon {

    /**
     * The project's labor queries (SKDLABORQUERY) as one where clause: each query in parentheses,
     * joined by "or"; empty when the project has none.
     */
    public static String getLaborQuery(MboRemote projectMbo) throws RemoteException, MXException {
        return joinQueries(projectMbo.getMboSet("SKDLABORQUERY"));
    }

    /**
     * The project's crew queries (its resource queries on AMCREW) as one where clause; empty when
     * the project has none.
     */
    public static String getCrewQuery(MboRemote projectMbo) throws RemoteException, MXException {
        return joinQueries(projectMbo.getMboSet("SKDCREWQUERY"));
    }

    private static String joinQueries(MboSetRemote queries) throws RemoteException, MXException {
        StringBuilder where = new StringBuilder();
        for (int i = 0; queries.getMbo(i) != null; i++) {
            String clause = queries.getMbo(i).getString("WHERECLAUSE");
            // Blank clauses are skipped, so no empty "()" or dangling "or" is added.
            if (clause != null && clause.trim().length() > 0) {
                if (where.length() > 0) {
                    where.append(" or ");
                }
                where.append('(').append(clause).append(')');
            }
        }
        return where.toString();
    }
}
