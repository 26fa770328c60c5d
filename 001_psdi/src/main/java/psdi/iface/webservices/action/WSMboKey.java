package psdi.iface.webservices.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the object name of the key that identifies the record passed in this parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface WSMboKey
{
    /**
     * An object name or "OWNER.RELATION"; ParamInfo upper-cases it.
     */
    String value();
}
