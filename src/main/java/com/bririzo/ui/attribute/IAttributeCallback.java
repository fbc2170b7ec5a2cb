package com.bririzo.ui.attribute;

/**
 * onload reads the stored values into the object, onstore writes them back.
 */
public interface IAttributeCallback {
    void onload();

    void onstore();
}
