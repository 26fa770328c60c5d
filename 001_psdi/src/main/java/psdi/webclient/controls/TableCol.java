package psdi.webclient.controls;

import psdi.webclient.system.controller.ControlInstance;

/**
 * A column of a table: the attribute it shows and its title.
 */
public class TableCol extends ControlInstance
{
}
