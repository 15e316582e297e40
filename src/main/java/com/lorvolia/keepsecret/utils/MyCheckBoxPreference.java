/*
 * A CheckBoxPreference that restyles its row each time it is bound. The summary is shrunk to 13sp
 * and may show up to 8 lines. The title is set to 16sp and may wrap across lines.
 */
package com.lorvolia.keepsecret.utils;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 我的预值选择框
 * 
 */
public class MyCheckBoxPreference extends CheckBoxPreference {

	public MyCheckBoxPreference(Context context) {
		super(context);
	}

	public MyCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		// The base binding must run first so the standard title and summary views are filled
		// before they are restyled.
		super.onBindView(view);

		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		summary.setTextSize(13); // 字体改小，我这里是改为了13
		summary.setMaxLines(8); // 改为8行显示，8行省略

		TextView title = (TextView) view.findViewById(android.R.id.title);
		title.setTextSize(16);
		title.setSingleLine(false);
	}

}
