package com.ibm.tivoli.maximo.miniapps.control.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a mini-app bean's method as the handler of the event its value names. The method's
 * answer is the reply to the browser, of the content type "produces"; a positive "cache" lets the
 * browser keep the reply that many seconds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MXEvent
{
	String value();

	/**
	 * Replies are JSON unless the handler names another type.
	 */
	String produces() default "text/json";

	/**
	 * Only a positive value lets the browser keep the reply; the default 0 does not.
	 */
	int cache() default 0;
}
