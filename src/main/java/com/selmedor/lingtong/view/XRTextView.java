/*
 * TextView subclass for message text. setMText forwards a String to setText and adds no other
 * behavior.
 */
package com.selmedor.lingtong.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 资讯内容文本
 */
public class XRTextView extends TextView {

	public XRTextView(Context context) {
		super(context);
	}

	public XRTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMText(String text) {
		setText(text);
	}
}
