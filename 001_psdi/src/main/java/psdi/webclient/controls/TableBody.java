package psdi.webclient.controls;

import psdi.webclient.system.controller.ControlInstance;

/**
 * The body of a table: its columns.
 */
public class TableBody extends ControlInstance
{
}
