/*
 * Handles the accept button of the EULA dialog. It stores acceptance in the given preferences
 * under "eulaAccepted", closes the dialog and starts HomeActivity.
 */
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

    EulaAcceptListener(AlertDialog.Builder builder, Activity activity, SharedPreferences prefs)
    {
    	dialogBuilder = builder;
    	this.activity = activity;
        preferences = prefs;
    }

    public void onClick(DialogInterface dialogInterface, int which)
    {
        // This changes only the builder, so it affects dialogs created from it afterwards and not
        // the one being closed.
        dialogBuilder.setCustomTitle(EulaTitleView.createTitleView(activity));
        // cancel, unlike dismiss, also runs any OnCancelListener set on this dialog.
        dialogInterface.cancel();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("eulaAccepted", true);
        // commit writes synchronously, so the flag is saved before HomeActivity starts.
        editor.commit();
        activity.startActivity(new Intent(activity, HomeActivity.class));
    }
}
