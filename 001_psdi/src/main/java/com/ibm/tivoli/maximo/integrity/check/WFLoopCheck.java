/*
 * Walks the sub-process graph depth first from the main process, keeping the current chain of
 * calls in a list. On reaching a process that is already in the chain, it reports the cycle. The
 * set of reported keys lasts for the whole walk, so a loop reached again by another route is not
 * reported twice.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.IntegrityCheck;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Looks for loops among the sub-processes of one main workflow process: a process that, through
 * the sub-processes it calls, ends up calling itself. Each loop is reported once, as the chain of
 * process names.
 */
public class WFLoopCheck extends IntegrityCheck
{
	private String mainProcess;
	private Map<String, Set<String>> subProcesses;
	private Set<String> reported = new HashSet<String>();

	public WFLoopCheck(String mainProcess, Map<String, Set<String>> subProcesses, DatabaseInformation di, ReportCollector rc)
	{
		// No logger is passed, so vl is null for this check.
		super(di, rc, null);
		this.mainProcess = mainProcess;
		this.subProcesses = subProcesses;
	}

	public MXException getTitle()
	{
		return null;
	}

	public boolean conditionsCheck()
	{
		return true;
	}

	public boolean prerequisitesCheck()
	{
		return true;
	}

	protected void check() throws Exception
	{
		follow(mainProcess, new ArrayList<String>());
	}

	private void follow(String process, List<String> path) throws Exception
	{
		// For example, a path [A, B, C] that reaches B again yields the loop B -> C -> B.
		int at = path.indexOf(process);
		if (at >= 0)
		{
			List<String> loop = new ArrayList<String>(path.subList(at, path.size()));
			loop.add(process);
			// The key is the set of the loop's names, which ignores order and the repeated closing
			// name, so the same loop entered at a different process is not reported again.
			if (reported.add(new HashSet<String>(loop).toString()))
			{
				ICMessage icm = new ICMessage(Level.ERROR, new MXApplicationException("configdb", "WFLOOP", new Object[] { mainProcess }));
				icm.addToList(String.join(" -> ", loop));
				reportProblem(new Report(icm, di, null, vl));
			}
			return;
		}
		Set<String> subs = subProcesses.get(process);
		// A process with no entry in the map calls nothing, which ends this branch.
		if (subs == null)
			return;
		path.add(process);
		for (String sub : subs)
			follow(sub, path);
		// Dropping the last entry on the way back restores the chain for the caller's next
		// sub-process.
		path.remove(path.size() - 1);
	}
}
