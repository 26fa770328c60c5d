package com.ibm.tivoli.maximo.integrity.repair;

import com.ibm.tivoli.maximo.integrity.Repair;

import java.util.LinkedList;
import java.util.List;

/**
 * Repairs run one after the other, in the order they were added.
 */
public class MultiStepRepair implements Repair
{
	private List<Repair> steps = new LinkedList<Repair>();

	public void add(Repair step)
	{
		steps.add(step);
	}

	public List<Repair> getSteps()
	{
		return steps;
	}

	/**
	 * A step that throws stops the steps after it; the steps already done are not undone here.
	 */
	public void doRepair() throws Exception
	{
		for (Repair step : steps)
			step.doRepair();
	}
}
