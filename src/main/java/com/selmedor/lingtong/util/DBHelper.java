/*
 * Configures MyDBHelper with the lingtong.db file at schema version 1 and with the entity classes
 * in clazz, which here is MessageResult alone.
 */
package com.selmedor.lingtong.util;

import android.content.Context;

import com.selmedor.lingtong.model.MessageResult;
import com.zenlenix.lk.ahibernate.util.MyDBHelper;

public class DBHelper extends MyDBHelper {
	private static final String DBNAME = "lingtong.db";
	private static final int DBVERSION = 1;

	/**
	 * 定义需要创建表类的class对象
	 */
	private static final Class<?>[] clazz = { MessageResult.class };

	public DBHelper(Context context) {
		super(context, DBNAME, null, DBVERSION, clazz);
	}
}
