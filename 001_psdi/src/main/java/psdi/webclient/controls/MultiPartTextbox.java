package psdi.webclient.controls;

import psdi.webclient.system.controller.ControlInstance;

/**
 * A field with two parts: its attribute's value ("tb") and, read-only beside it, the value of a
 * second attribute such as its description ("tb2").
 */
public class MultiPartTextbox extends ControlInstance
{
}
