/*
 * Stand-in for LoonAndroid's com.android.pc.ioc.db.table.Table: the table that DbUtils keeps an entity class in.
 * Its name is the class's full name with '.' turned into '_'.
 */
package com.android.pc.ioc.db.table;

public class Table {

	private final String tableName;

	private Table(Class<?> entityType) {
		this.tableName = entityType.getName().replace('.', '_');
	}

	public static Table get(Class<?> entityType) {
		return new Table(entityType);
	}

	public String getTableName() {
		return tableName;
	}
}
