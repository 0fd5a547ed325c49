/*
 * Integer ids for the app's loaders; each value is distinct, so loaders sharing one LoaderManager
 * don't replace each other.
 */
package com.ixretec.android.app;

/**
 * Constants for identification of Loaders used throughout the application.
 */
public class Loaders {
    public static final int QUERY_NOTIFICATIONS = 2000;
    public static final int QUERY_NOTIFICATIONS_BY_ALARM = 2001;
    public static final int QUERY_ALARM_CONTENT = 2002;
    public static final int QUERY_ALARMS = 2003;
    public static final int ALARM_CONTACTS_LOADER = 10000;
}
