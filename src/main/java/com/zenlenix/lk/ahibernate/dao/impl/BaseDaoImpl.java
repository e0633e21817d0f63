/*
 * Generic table access for one entity class. The constructor collects the @Column fields and the
 * @Id one, and every operation reads or writes those fields by reflection. Writes go through
 * ContentValues or one compiled insert statement, and reads turn cursor rows into new T objects by
 * column name. Values are passed as bound arguments.
 */
package com.zenlenix.lk.ahibernate.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.zenlenix.lk.ahibernate.annotation.Column;
import com.zenlenix.lk.ahibernate.annotation.Id;
import com.zenlenix.lk.ahibernate.dao.BaseDao;
import com.zenlenix.lk.ahibernate.util.MyDBHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通过反射读取 T 中带 @Column 的字段完成增删改查，参数一律绑定传入。
 * int/Integer、long/Long 字段按整数读写，其余按字符串。
 */
public class BaseDaoImpl<T> implements BaseDao<T> {
	private static final String TAG = "ahibernate";
	private SQLiteOpenHelper dbHelper;
	private Class<T> clazz;
	private String tableName;
	private String idColumn;
	private Field idField;
	/**
	 * Kept in getDeclaredFields order. The compiled insert lists columns and binds values in this
	 * same order, which keeps them aligned.
	 */
	private List<Field> fields = new ArrayList<Field>();

	public BaseDaoImpl(SQLiteOpenHelper dbHelper, Class<T> clazz) {
		this.dbHelper = dbHelper;
		this.clazz = clazz;
		this.tableName = MyDBHelper.tableName(clazz);
		// Only fields declared on clazz itself are scanned, not inherited ones. With several @Id
		// fields, the last one seen becomes the key.
		for (Field field : clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(Column.class)) {
				// Access is opened once here so that value and toList can reach private fields.
				field.setAccessible(true);
				fields.add(field);
				if (field.isAnnotationPresent(Id.class)) {
					idField = field;
					idColumn = MyDBHelper.columnName(field);
				}
			}
		}
	}

	@Override
	public SQLiteOpenHelper getDbHelper() {
		return dbHelper;
	}

	@Override
	public List<Long> insert(List<T> entityList) {
		return insert(entityList, false);
	}

	@Override
	public List<Long> insert(List<T> entityList, boolean execsql) {
		List<Long> ids = new ArrayList<Long>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SQLiteStatement stmt = null;
		// With execsql, one statement is compiled and rebound for each entity. Otherwise each
		// entity goes through SQLiteDatabase.insert with its key included.
		if (execsql) {
			StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
			for (Field field : fields) {
				// For example, fields id and content give (id,content) values (?,?).
				cols.append(cols.length() == 0 ? "" : ",").append(MyDBHelper.columnName(field));
				marks.append(marks.length() == 0 ? "?" : ",?");
			}
			stmt = db.compileStatement("insert into " + tableName + " (" + cols + ") values (" + marks + ")");
		}
		for (T entity : entityList) {
			if (stmt == null) {
				ids.add(db.insert(tableName, null, values(entity, true)));
				continue;
			}
			stmt.clearBindings();
			// Bind positions are 1-based.
			for (int i = 0; i < fields.size(); i++) {
				Object v = value(fields.get(i), entity);
				if (v == null)
					stmt.bindNull(i + 1);
				else if (v instanceof Integer || v instanceof Long)
					stmt.bindLong(i + 1, ((Number) v).longValue());
				else
					stmt.bindString(i + 1, v.toString());
			}
			// A failed row records -1, the same value SQLiteDatabase.insert returns on error, so
			// ids keeps one entry per entity in input order.
			try {
				ids.add(stmt.executeInsert());
			} catch (SQLException e) {
				Log.e(TAG, "insert failed", e);
				ids.add(-1L);
			}
		}
		if (stmt != null)
			stmt.close();
		return ids;
	}

	@Override
	public List<T> find() {
		return find(null, null, null, null, null, null, null);
	}

	@Override
	public List<T> find(String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return toList(dbHelper.getReadableDatabase().query(tableName, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit));
	}

	@Override
	public void delete(Integer... ids) {
		// A null or empty array deletes nothing.
		if (ids == null || ids.length == 0)
			return;
		StringBuilder marks = new StringBuilder();
		String[] args = new String[ids.length];
		// For example, ids 3, 5 and 9 give "in (?,?,?)" with the args "3", "5", "9".
		for (int i = 0; i < ids.length; i++) {
			marks.append(i == 0 ? "?" : ",?");
			args[i] = String.valueOf(ids[i]);
		}
		dbHelper.getWritableDatabase().delete(tableName, idColumn + " in (" + marks + ")", args);
	}

	@Override
	public void delete(int id) {
		dbHelper.getWritableDatabase().delete(tableName, idColumn + " = ?",
				new String[] { String.valueOf(id) });
	}

	@Override
	public void update(T entity) {
		// The key is left out of the SET values and is used, in string form, to find the row.
		Object id = value(idField, entity);
		dbHelper.getWritableDatabase().update(tableName, values(entity, false),
				idColumn + " = ?", new String[] { String.valueOf(id) });
	}

	@Override
	public T get(int id) {
		List<T> list = find(null, idColumn + " = ?", new String[] { String.valueOf(id) },
				null, null, null, null);
		// Returns the first matching row, or null when none matches.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public List<T> rawQuery(String sql, String[] selectionArgs) {
		// Works for any SQL whose result columns are named like the entity's columns. toList skips
		// fields whose column is absent.
		return toList(dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs));
	}

	@Override
	public void execSql(String sql, Object[] params) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Null params selects the execSQL overload that takes no arguments.
		if (params == null)
			db.execSQL(sql);
		else
			db.execSQL(sql, params);
	}

	@Override
	public List<Map<String, String>> query2MapList(String sql, String[] selectionArgs) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
		try {
			String[] names = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				// Every value is read as a string, and SQL NULL becomes null. A repeated column
				// name overwrites the earlier entry.
				for (int i = 0; i < names.length; i++)
					map.put(names[i], cursor.getString(i));
				list.add(map);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	@Override
	public boolean isExist(String selection, String[] selectionArgs) {
		// Limit "1" reads at most one row; the result is true when any row matches.
		Cursor cursor = dbHelper.getReadableDatabase().query(tableName, null, selection,
				selectionArgs, null, null, null, "1");
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/** 实体转 ContentValues；withId 为 false 时不含主键 */
	private ContentValues values(T entity, boolean withId) {
		ContentValues cv = new ContentValues();
		for (Field field : fields) {
			String col = MyDBHelper.columnName(field);
			if (!withId && field == idField)
				continue;
			Object v = value(field, entity);
			// Integer and Long values stay numeric. Anything else is stored through toString, so a
			// Boolean becomes "true".
			if (v == null)
				cv.putNull(col);
			else if (v instanceof Integer)
				cv.put(col, (Integer) v);
			else if (v instanceof Long)
				cv.put(col, (Long) v);
			else
				cv.put(col, v.toString());
		}
		return cv;
	}

	private Object value(Field field, T entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** 按列名把每行转为 T，并关闭游标 */
	private List<T> toList(Cursor cursor) {
		List<T> list = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				// T needs a no-argument constructor reachable by reflection, or a RuntimeException
				// is thrown. The cursor is closed either way.
				T entity = clazz.getDeclaredConstructor().newInstance();
				for (Field field : fields) {
					int i = cursor.getColumnIndex(MyDBHelper.columnName(field));
					if (i < 0)
						continue;
					Class<?> t = field.getType();
					if (cursor.isNull(i)) {
						// SQL NULL sets boxed fields to null and leaves primitive ones at their
						// constructor value. Fields of types other than int, long, their boxed
						// forms and String are never set.
						if (!t.isPrimitive())
							field.set(entity, null);
					} else if (t == int.class || t == Integer.class) {
						field.set(entity, cursor.getInt(i));
					} else if (t == long.class || t == Long.class) {
						field.set(entity, cursor.getLong(i));
					} else if (t == String.class) {
						field.set(entity, cursor.getString(i));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}
}
