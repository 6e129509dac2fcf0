/*
 * Stand-in for Google's legacy GCM client library, which no registry serves.
 * Only the members this app calls. register() also stands in for Google's GCM
 * service: it issues a registration id and hands it to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Only the SDK level is checked here. The GCM library's checkDevice also throws when the
     * Google Services Framework package is not installed.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("GCM needs SDK 8 or higher, found " + Build.VERSION.SDK_INT);
        }
    }

    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Package not found: " + packageName);
        }
        String permission = packageName + ".permission.C2D_MESSAGE";
        if (!declares(info.permissions, permission)) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        String service = packageName + ".GCMIntentService";
        if (!declares(info.services, service)) {
            throw new IllegalStateException("Application does not declare service " + service);
        }
    }

    private static boolean declares(PackageItemInfo[] items, String name) {
        if (items != null) {
            for (PackageItemInfo item : items) {
                if (name.equals(item.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The stored id is returned as it is. The library returns "" once the app's version code has
     * changed since registration.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String sender = String.join(",", senderIds);
        Intent answer = new Intent(ACTION_REGISTRATION);
        answer.setClassName(context, context.getPackageName() + ".GCMIntentService");
        answer.putExtra(EXTRA_REGISTRATION_ID, sender + ":" + UUID.randomUUID());
        context.startService(answer);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
