package psdi.iface.webservices.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives a service method's parameters their facets, as "name:TYPE" pairs separated by commas
 * (for example "startDateTime:DATETIME").
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ParamFacets
{
    /**
     * One string for all parameters; each pair names a parameter and its facet type.
     */
    String value();
}
