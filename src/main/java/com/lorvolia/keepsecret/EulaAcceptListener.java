package com.lorvolia.keepsecret;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

final class EulaAcceptListener implements DialogInterface.OnClickListener
{

    final AlertDialog.Builder dialogBuilder;
    final Activity activity;
    final SharedPreferences preferences;

    EulaAcceptListener(AlertDialog.Builder builder, Activity activity, SharedPreferences perfs)
    {
    	dialogBuilder = builder;
    	this.activity = activity;
        preferences = perfs;
    }

    public void onClick(DialogInterface dialogInterface, int i)
    {
        dialogBuilder.setCustomTitle(EulaTitleView.createTitleView(activity));
        dialogInterface.cancel();
        Activity activity1 = activity;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("eulaAccepted", true);
        editor.commit();
		android.content.SharedPreferences pref = activity1.getSharedPreferences("eula", 0);
		boolean b1 = pref.getBoolean("eulaAccepted", false);
        new StringBuilder("###do get ").append(b1);
        activity1.startActivity(new Intent(activity1, HomeActivity.class));
    }
}
