/*
 * Stand-in for LoonAndroid's com.android.pc.ioc.db.sqlite.DbUtils: keeps entity objects as rows of an SQLite
 * database (android.database.sqlite). Each entity class has its own table (named by Table.get), created on its
 * first use, with a column per field of type String, int, long, short, byte, float, double or boolean (or their
 * boxed types), named as the field. The field named "id" is the primary key. Values always go in as parameters.
 * No method throws a checked exception.
 */
package com.android.pc.ioc.db.sqlite;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.android.pc.ioc.db.table.Table;

public class DbUtils {

	private static final String ID = "id";

	private final SQLiteDatabase database;
	private final Set<Class<?>> createdTables = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/** Opens (or creates) the database file dbName in the application's database folder. */
	public static DbUtils create(Context context, String dbName) {
		return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public void execNonQuery(String sql) {
		database.execSQL(sql);
	}

	public void save(Object entity) {
		Class<?> type = entity.getClass();
		createTableIfNotExist(type);
		// When the entity's id is already taken by a row, SQLiteDatabase.insert returns -1 rather
		// than throwing. This stub drops that result, so nothing is saved and no error is
		// reported, where the library's save throws instead.
		database.insert(tableName(type), null, toValues(entity, true));
	}

	/** Writes every column of the row whose id is the entity's id. */
	public void update(Object entity) {
		Class<?> type = entity.getClass();
		createTableIfNotExist(type);
		database.update(tableName(type), toValues(entity, false), quote(ID) + " = ?",
				new String[] { toArg(idOf(entity)) });
	}

	public void delete(Object entity) {
		deleteById(entity.getClass(), idOf(entity));
	}

	public void deleteById(Class<?> entityType, Object id) {
		createTableIfNotExist(entityType);
		database.delete(tableName(entityType), quote(ID) + " = ?", new String[] { toArg(id) });
	}

	public void deleteAll(List<?> entities) {
		for (Object entity : entities) {
			delete(entity);
		}
	}

	public <T> T findById(Class<T> entityType, Object id) {
		List<T> rows = query(entityType, quote(ID) + " = ?", new String[] { toArg(id) }, true);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The first row whose columns equal the example's non-null field values. */
	public <T> T findFirst(Object example) {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) example.getClass();
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		for (Field field : columns(type)) {
			Object value = get(field, example);
			if (value != null) {
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append(quote(field.getName())).append(" = ?");
				args.add(toArg(value));
			}
		}
		List<T> rows = query(type, where.length() > 0 ? where.toString() : null,
				args.toArray(new String[args.size()]), true);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public <T> T findFirst(Selector selector) {
		List<T> rows = findAll(selector, true);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public <T> List<T> findAll(Selector selector) {
		return findAll(selector, false);
	}

	private <T> List<T> findAll(Selector selector, boolean firstOnly) {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) selector.entityType;
		String where = null;
		if (!selector.conditions.isEmpty()) {
			where = TextUtils.join(" AND ", selector.conditions);
		}
		return query(type, where, selector.args.toArray(new String[selector.args.size()]), firstOnly);
	}

	private <T> List<T> query(Class<T> type, String where, String[] args, boolean firstOnly) {
		createTableIfNotExist(type);
		String sql = "SELECT * FROM " + quote(tableName(type)) + (where != null ? " WHERE " + where : "")
				+ (firstOnly ? " LIMIT 1" : "");
		List<T> rows = new ArrayList<T>();
		Cursor cursor = database.rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				rows.add(fromCursor(type, cursor));
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	private void createTableIfNotExist(Class<?> type) {
		synchronized (createdTables) {
			if (createdTables.contains(type)) {
				return;
			}
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
			sql.append(quote(tableName(type))).append(" (");
			boolean first = true;
			for (Field field : columns(type)) {
				if (!first) {
					sql.append(", ");
				}
				first = false;
				sql.append(quote(field.getName())).append(' ').append(sqlType(field.getType()));
				if (ID.equals(field.getName())) {
					sql.append(" PRIMARY KEY");
				}
			}
			sql.append(')');
			database.execSQL(sql.toString());
			createdTables.add(type);
		}
	}

	private static String tableName(Class<?> type) {
		return Table.get(type).getTableName();
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	/** The fields kept as columns: not static, not transient, of a type a column can hold; superclasses' too. */
	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
						|| sqlType(field.getType()) == null) {
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Only these Java types map to a column here. A field of any other type, such as Date, char or
	 * byte[], is left out of the table, so it is never saved or read back. The library stores such
	 * types through its column converters.
	 */
	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class
				|| t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		return null;
	}

	private static ContentValues toValues(Object entity, boolean withId) {
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			String name = field.getName();
			if (!withId && ID.equals(name)) {
				continue;
			}
			Object value = get(field, entity);
			if (value == null) {
				values.putNull(name);
			} else if (value instanceof String) {
				values.put(name, (String) value);
			} else if (value instanceof Boolean) {
				values.put(name, ((Boolean) value) ? 1 : 0);
			} else if (value instanceof Float || value instanceof Double) {
				values.put(name, ((Number) value).doubleValue());
			} else {
				values.put(name, ((Number) value).longValue());
			}
		}
		return values;
	}

	private static <T> T fromCursor(Class<T> type, Cursor cursor) {
		try {
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			T entity = constructor.newInstance();
			for (Field field : columns(type)) {
				int index = cursor.getColumnIndex(field.getName());
				if (index < 0 || cursor.isNull(index)) {
					continue;
				}
				Class<?> t = field.getType();
				Object value;
				if (t == String.class) {
					value = cursor.getString(index);
				} else if (t == int.class || t == Integer.class) {
					value = cursor.getInt(index);
				} else if (t == long.class || t == Long.class) {
					value = cursor.getLong(index);
				} else if (t == short.class || t == Short.class) {
					value = cursor.getShort(index);
				} else if (t == byte.class || t == Byte.class) {
					value = (byte) cursor.getInt(index);
				} else if (t == boolean.class || t == Boolean.class) {
					value = cursor.getInt(index) != 0;
				} else if (t == float.class || t == Float.class) {
					value = cursor.getFloat(index);
				} else {
					value = cursor.getDouble(index);
				}
				field.set(entity, value);
			}
			return entity;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("cannot build " + type.getName() + " from its row", e);
		}
	}

	private static Object idOf(Object entity) {
		for (Field field : columns(entity.getClass())) {
			if (ID.equals(field.getName())) {
				return get(field, entity);
			}
		}
		throw new IllegalArgumentException(entity.getClass().getName() + " has no id field");
	}

	private static Object get(Field field, Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** A value as the string that SQLite binds; booleans as 1/0, as they are stored. */
	static String toArg(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		}
		return String.valueOf(value);
	}
}
