/*
 * Creates one SQLite table per model class when the database is first opened, building each
 * statement from the fields that carry @Column. An upgrade drops every one of those tables and
 * runs the same creation again. The public name helpers apply the fallback rules that also decide
 * the table and column names written into the SQL.
 */
package com.zenlenix.lk.ahibernate.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlenix.lk.ahibernate.annotation.Column;
import com.zenlenix.lk.ahibernate.annotation.Id;
import com.zenlenix.lk.ahibernate.annotation.Table;

import java.lang.reflect.Field;

/**
 * 按 classes 的注解为每个类建一张表；升级时删表重建。
 */
public class MyDBHelper extends SQLiteOpenHelper {
	/**
	 * Table order for both creation and dropping; the same array serves onCreate and onUpgrade.
	 */
	private Class<?>[] modelClasses;

	public MyDBHelper(Context context, String databaseName,
			CursorFactory factory, int databaseVersion, Class<?>[] modelClasses) {
		super(context, databaseName, factory, databaseVersion);
		this.modelClasses = modelClasses;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> clazz : modelClasses) {
			StringBuilder sql = new StringBuilder("create table if not exists ")
					.append(tableName(clazz)).append(" (");
			boolean first = true;
			// Only @Column fields become columns, in whatever order reflection returns them;
			// `first` decides where the comma separators go.
			for (Field field : clazz.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column == null)
					continue;
				if (!first)
					sql.append(", ");
				first = false;
				// Example: an `int` field named `id` with @Id and an empty column name yields "id
				// INTEGER primary key".
				sql.append(columnName(field)).append(' ').append(columnType(field));
				if (field.isAnnotationPresent(Id.class))
					sql.append(" primary key");
			}
			db.execSQL(sql.append(')').toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every listed table is dropped whatever the two versions are, so all stored rows are lost
		// on any version change.
		for (Class<?> clazz : modelClasses)
			db.execSQL("drop table if exists " + tableName(clazz));
		onCreate(db);
	}

	/** @Table 的 name，没有时用类名 */
	public static String tableName(Class<?> clazz) {
		Table table = clazz.getAnnotation(Table.class);
		// A missing @Table or an empty name falls back to the class's simple name, so nested or
		// same-named classes share that name.
		return table == null || "".equals(table.name()) ? clazz.getSimpleName() : table.name();
	}

	/** @Column 的 name，为空时用字段名 */
	public static String columnName(Field field) {
		Column column = field.getAnnotation(Column.class);
		return column == null || "".equals(column.name()) ? field.getName() : column.name();
	}

	private static String columnType(Field field) {
		String type = field.getAnnotation(Column.class).type();
		if (!"".equals(type))
			return type;
		Class<?> t = field.getType();
		// Only int and long (boxed or primitive) map to INTEGER; boolean, double and every other
		// type are stored as TEXT.
		return t == int.class || t == Integer.class || t == long.class || t == Long.class
				? "INTEGER" : "TEXT";
	}
}
