/*
 * Stand-in for the security annotations library (com.ibm.security.annotation), which no registry
 * serves: marks a method that validates untrusted input, for code scanners; it changes nothing
 * at run time.
 */
package com.ibm.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The method checks its arguments and rejects unsafe input. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ValidatorMethod
{
}
