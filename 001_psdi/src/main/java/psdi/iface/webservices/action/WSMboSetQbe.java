package psdi.iface.webservices.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the object name of the set selected by query-by-example for this parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface WSMboSetQbe
{
    /**
     * An object name or "OWNER.RELATION"; ParamInfo upper-cases it.
     */
    String value();
}
