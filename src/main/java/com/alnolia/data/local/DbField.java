/*
 * Runtime field annotation that KankanDatabaseHelper.createTable reads through reflection to emit
 * one column definition for each annotated public field.
 */
package com.alnolia.data.local;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库字段注解.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbField {
	
	/**
	 * Each constant's name is written verbatim into the CREATE TABLE statement as the column type.
	 */
	public static enum DataType {
		INTEGER, BIGINT, REAL, TEXT, BLOB
	}
	
	/**
	 * 字段名.
	 * 没有指定名字时，默认为变量名.
	 */
	String name() default "";
	
	/**
	 * 字段类型.
	 */
	DataType type() default DataType.TEXT;
	
	/** 
	 * 是否允许为空. 
	 */
	boolean isNull() default true;
	
	/**
	 * 是否是主键. 
	 */
	boolean isPrimaryKey() default false;
	
	/**
	 * 是否自增. 
	 */
	boolean isAutoIncrement() default false;
	
	String value() default "";
}
