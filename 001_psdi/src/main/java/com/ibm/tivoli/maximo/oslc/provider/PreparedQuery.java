package com.ibm.tivoli.maximo.oslc.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that applies a named query (its URI) to a set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PreparedQuery
{
	/**
	 * The URI of the query the marked method applies. Runtime retention lets the method be found
	 * by reflection.
	 */
	String value();
}
