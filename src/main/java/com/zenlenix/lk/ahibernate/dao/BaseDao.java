/*
 * Declares generic data-access operations for one entity type over a SQLiteOpenHelper. These cover
 * inserts, finds, deletes, updates, raw SQL, map-shaped queries and an existence check.
 */
package com.zenlenix.lk.ahibernate.dao;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.Map;

public interface BaseDao<T> {

	SQLiteOpenHelper getDbHelper();

	List<Long> insert(List<T> entityList);

	List<Long> insert(List<T> entityList, boolean execsql);

	List<T> find();

	/**
	 * The parameters follow the order of SQLiteDatabase.query.
	 */
	List<T> find(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

	void delete(Integer... ids);

	void delete(int id);

	void update(T entity);

	T get(int id);

	List<T> rawQuery(String sql, String[] selectionArgs);

	void execSql(String sql, Object[] params);

	List<Map<String, String>> query2MapList(String sql, String[] selectionArgs);

	/**
	 * @param selection 示例 "等于 ?" 然后在selectionArgs put一个参数进去。
	 */
	boolean isExist(String selection, String[] selectionArgs);
}
