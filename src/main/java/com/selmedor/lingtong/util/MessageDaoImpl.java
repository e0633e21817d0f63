/*
 * Binds the generic DAO to MessageResult, backed by a DBHelper built from the given context.
 */
package com.selmedor.lingtong.util;

import android.content.Context;

import com.selmedor.lingtong.model.MessageResult;
import com.zenlenix.lk.ahibernate.dao.impl.BaseDaoImpl;

public class MessageDaoImpl extends BaseDaoImpl<MessageResult> {

	public MessageDaoImpl(Context context) {
		super(new DBHelper(context), MessageResult.class);
	}	
}
