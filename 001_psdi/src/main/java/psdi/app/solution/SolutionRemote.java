package psdi.app.solution;

import psdi.mbo.StatefulMboRemote;

/**
 * A solution (a SOLUTION row).
 */
public interface SolutionRemote extends StatefulMboRemote
{
}
