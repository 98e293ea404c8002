package com.telmemex.apmapp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Reports the annotated method as a Custom/ segment named by its value, or SimpleClass.method when empty.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface DSSegment {
    String value() default "";
}
