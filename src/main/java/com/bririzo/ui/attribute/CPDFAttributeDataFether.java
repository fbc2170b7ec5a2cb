/*
 * Stores and reads typed settings in Android SharedPreferences, with the module name choosing the
 * preferences file and the key choosing the entry. Each call opens the file afresh, so no state is
 * kept beyond the Context. Each setter commits synchronously on the calling thread and ignores the
 * boolean result.
 */
package com.bririzo.ui.attribute;

import android.content.Context;
import android.content.SharedPreferences;

public class CPDFAttributeDataFether implements IAttributeDataFether {
    private Context context;

    public CPDFAttributeDataFether(Context context) {
        this.context = context;
    }
    @Override
    public int getIntValue(String moduleName, String key, int defValue) {
        // A key must be read with the same type it was written with; SharedPreferences throws
        // ClassCastException when, for example, a float entry is read through getInt.
        SharedPreferences sharedPreferences = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defValue);
    }

    @Override
    public void setIntValue(String moduleName, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        // commit blocks until the write reaches disk, so a later get on any thread sees the value
        // at once.
        sharedPreferences.edit().putInt(key, value).commit();
    }

    @Override
    public float getFloatValue(String moduleName, String key, float defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        return sharedPreferences.getFloat(key, defValue);
    }

    @Override
    public void setFloatValue(String moduleName, String key, float value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        sharedPreferences.edit().putFloat(key, value).commit();
    }

    @Override
    public long getLongValue(String moduleName, String key, long defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(key, defValue);
    }

    @Override
    public void setLongValue(String moduleName, String key, long value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(key, value).commit();
    }

    @Override
    public boolean getBooleanValue(String moduleName, String key, boolean defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defValue);
    }

    @Override
    public void setBooleanValue(String moduleName, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    @Override
    public String getString(String moduleName, String key, String defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        // Returns defValue only when the key is absent; a stored value, even an empty string, is
        // returned as is.
        return sharedPreferences.getString(key, defValue);
    }

    @Override
    public void setString(String moduleName, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(key, value).commit();
    }
}
