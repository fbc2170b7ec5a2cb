package com.bririzo.ui.attribute;

/**
 * Key-value store for attributes. moduleName groups the keys; each getter returns defValue when
 * the key is absent.
 */
public interface IAttributeDataFether {
    int getIntValue(String moduleName, String key, int defValue);

    void setIntValue(String moduleName, String key, int value);

    float getFloatValue(String moduleName, String key, float defValue);

    void setFloatValue(String moduleName, String key, float value);

    long getLongValue(String moduleName, String key, long defValue);

    void setLongValue(String moduleName, String key, long value);

    boolean getBooleanValue(String moduleName, String key, boolean defValue);

    void setBooleanValue(String moduleName, String key, boolean value);

    String getString(String moduleName, String key, String defValue);

    void setString(String moduleName, String key, String value);
}
