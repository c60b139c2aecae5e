package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the ActiveAndroid ORM (no registry serves it): maps a field of a Model to a column.
 * An empty name uses the field name. length is written into the column type of text columns;
 * notNull and unique become constraints of a newly created table.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    String name() default "";

    int length() default -1;

    boolean notNull() default false;

    boolean unique() default false;
}
