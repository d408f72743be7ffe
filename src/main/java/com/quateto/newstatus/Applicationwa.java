/*
 * Keeps the running Application in a static field so any code can reach one private
 * SharedPreferences file named after the package.
 */
package com.quateto.newstatus;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The app's Application. Screens reach it through getInstance() to share their preferences.
 */
public class Applicationwa extends Application
{
    private static Applicationwa instance;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This is the only place the field is set, so getInstance returns null until the
        // application's onCreate has run.
        instance = this;
    }

    public static Applicationwa getInstance()
    {
        return instance;
    }

    public SharedPreferences getSharedPreferences()
    {
        return getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }
}
