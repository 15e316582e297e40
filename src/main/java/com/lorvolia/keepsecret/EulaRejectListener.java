package com.lorvolia.keepsecret;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaRejectListener implements DialogInterface.OnClickListener
{

    final Activity activity;

    EulaRejectListener(Activity activity1)
    {
        activity = activity1;
    }

    public void onClick(DialogInterface dialogInterface, int i)
    {
        activity.finish();
    }
}
