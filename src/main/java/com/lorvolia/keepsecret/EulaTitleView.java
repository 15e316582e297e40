/*
 * Builds the EULA dialog title as a centered TextView showing R.string.eula_title in white 22sp
 * text on black, with 10 pixels of padding on each side.
 */
package com.lorvolia.keepsecret;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

final class EulaTitleView
{
    static TextView createTitleView(Context context) {
        TextView titleView = new TextView(context);
        titleView.setText(R.string.eula_title);
        titleView.setBackgroundColor(Color.BLACK);
        titleView.setPadding(10, 10, 10, 10);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        return titleView;
    }
}
