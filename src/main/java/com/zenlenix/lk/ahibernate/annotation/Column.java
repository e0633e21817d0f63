/*
 * Runtime retention lets BaseDaoImpl find annotated fields by reflection. Only fields that carry
 * @Column are stored or loaded. length defaults to 0.
 */
package com.zenlenix.lk.ahibernate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段对应的列；name 为空时用字段名，type 为空时按字段类型取 INTEGER 或 TEXT。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	String name() default "";

	String type() default "";

	int length() default 0;
}
