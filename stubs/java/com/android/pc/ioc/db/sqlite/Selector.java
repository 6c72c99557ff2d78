/*
 * Stand-in for LoonAndroid's com.android.pc.ioc.db.sqlite.Selector: a query on one entity class,
 * Selector.from(Entity.class).where(column, op, value), that DbUtils.findAll/findFirst run.
 * Each where() adds a condition "column op ?"; the conditions are joined with AND.
 */
package com.android.pc.ioc.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {

	final Class<?> entityType;
	final List<String> conditions = new ArrayList<String>();
	final List<String> args = new ArrayList<String>();

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/** op is an SQL operator such as "=" or "like"; the value is bound as a parameter. */
	public Selector where(String columnName, String op, Object value) {
		conditions.add("\"" + columnName + "\" " + op + " ?");
		args.add(DbUtils.toArg(value));
		return this;
	}
}
