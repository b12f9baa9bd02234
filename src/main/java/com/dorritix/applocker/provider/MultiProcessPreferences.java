/*
 * Code in other processes reads and writes these settings by sending Bundles through
 * ContentResolver.call. A read sends the key as arg and the caller's default under "default", and
 * gets the answer back under "value". A write sends every pending entry in one Bundle. Only int,
 * long, boolean and String values make the trip.
 */
package com.dorritix.applocker.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Serves the app's preferences to every process. The provider owns the one SharedPreferences
 * file; the services and the UI read and write it through ContentResolver.call, so a value that
 * one process writes is what every other process reads next.
 */
public class MultiProcessPreferences extends ContentProvider {
    private static final String PREFS_NAME = "multi_process_preferences";
    private static final String METHOD_GET = "get";
    private static final String METHOD_PUT = "put";
    private static final String KEY_DEFAULT = "default";
    private static final String KEY_VALUE = "value";

    /**
     * Wraps the application context, so the returned object holds no reference to the activity or
     * service that asked for it.
     */
    public static MultiProcessSharedPreferences getDefaultSharedPreferences(Context context) {
        return new MultiProcessSharedPreferences(context.getApplicationContext());
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; each call looks up the preferences by name in getPreferences.
        return true;
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "get" answers the value stored under arg, or the default that the extras carry. "put" writes
     * every entry of the extras; with arg "commit" it writes synchronously.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        SharedPreferences preferences = getPreferences();
        Bundle result = new Bundle();
        if (METHOD_GET.equals(method)) {
            Object def = extras.get(KEY_DEFAULT);
            Object value = preferences.getAll().get(arg);
            // A stored value whose type differs from the default's is ignored. For example, getInt
            // with default 0 on a key that holds a Long gives 0. A null default skips this check
            // and lets any stored type through.
            if (value == null || (def != null && def.getClass() != value.getClass())) {
                value = def;
            }
            putValue(result, KEY_VALUE, value);
        } else if (METHOD_PUT.equals(method)) {
            SharedPreferences.Editor editor = preferences.edit();
            // A null value falls through to putString(key, null), which SharedPreferences treats
            // as removing the key.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else {
                    editor.putString(key, (String) value);
                }
            }
            // commit writes to disk before call returns; any other arg, such as "apply", lets the
            // write finish in the background.
            if ("commit".equals(arg)) {
                editor.commit();
            } else {
                editor.apply();
            }
        }
        return result;
    }

    /**
     * Only Integer, Long and Boolean are told apart; everything else is cast to String, so a null
     * becomes a null string and any other type fails the cast.
     */
    private static void putValue(Bundle bundle, String key, Object value) {
        if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else {
            bundle.putString(key, (String) value);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The preferences as a caller in any process sees them.
     */
    public static class MultiProcessSharedPreferences {
        private final Context mContext;
        private final Uri mUri;

        MultiProcessSharedPreferences(Context context) {
            mContext = context;
            // The authority is the package name plus ".preferences", so calls reach whichever
            // provider is registered under that name.
            mUri = Uri.parse("content://" + context.getPackageName() + ".preferences");
        }

        private Bundle get(String key, Bundle def) {
            // If call returns null, the request Bundle comes back instead. It holds its entry
            // under "default", not "value", so each getter below falls back to its own default.
            Bundle result = mContext.getContentResolver().call(mUri, METHOD_GET, key, def);
            return result != null ? result : def;
        }

        private static Bundle withDefault(Object def) {
            Bundle bundle = new Bundle();
            putValue(bundle, KEY_DEFAULT, def);
            return bundle;
        }

        /**
         * For getInt("x", 3), the provider returns the stored Integer, or 3 if "x" is missing or
         * holds another type.
         */
        public int getInt(String key, int def) {
            return get(key, withDefault(def)).getInt(KEY_VALUE, def);
        }

        public long getLong(String key, long def) {
            return get(key, withDefault(def)).getLong(KEY_VALUE, def);
        }

        public boolean getBoolean(String key, boolean def) {
            return get(key, withDefault(def)).getBoolean(KEY_VALUE, def);
        }

        public String getString(String key, String def) {
            return get(key, withDefault(def)).getString(KEY_VALUE, def);
        }

        public Editor edit() {
            return new Editor();
        }

        /**
         * Collects the changes and hands them to the provider in one call.
         */
        public class Editor {
            /**
             * A second put of the same key replaces the first. The Bundle is never cleared, so a
             * second apply or commit sends all earlier puts again.
             */
            private final Bundle mValues = new Bundle();

            public Editor putInt(String key, int value) {
                mValues.putInt(key, value);
                return this;
            }

            public Editor putLong(String key, long value) {
                mValues.putLong(key, value);
                return this;
            }

            public Editor putBoolean(String key, boolean value) {
                mValues.putBoolean(key, value);
                return this;
            }

            public Editor putString(String key, String value) {
                mValues.putString(key, value);
                return this;
            }

            public void apply() {
                mContext.getContentResolver().call(mUri, METHOD_PUT, "apply", mValues);
            }

            public boolean commit() {
                // The provider's answer is not read, so true is returned whatever the write did.
                mContext.getContentResolver().call(mUri, METHOD_PUT, "commit", mValues);
                return true;
            }
        }
    }
}
