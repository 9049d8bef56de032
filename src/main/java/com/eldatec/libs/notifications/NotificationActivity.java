package com.eldatec.libs.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a notification that targets the main activity: starts the app's launch
 * activity with the notification, then finishes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.putExtra(NotificationInfo.TAG, getIntent().getStringExtra(NotificationInfo.TAG));
            startActivity(launch);
        }
        finish();
    }
}
