/*
 * Loading dialog built from the given theme and a fixed layout and centered in its window.
 * GetDataUtil shows it around requests.
 */
package com.selmedor.lingtong.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.priratix.lingtong.R;

/**
 * 加载中对话框
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.view_customprogressdialog);
		getWindow().getAttributes().gravity = Gravity.CENTER;
	}
}
