/*
 * Checks under Robolectric how a reader's annotation attributes persist. Values saved by one
 * reader view land in the "TAnnnotation" shared preferences and are loaded by a new view. A
 * recording fetcher checks that load and store use the same keys and value types. A view removed
 * from its parent stores its attributes only while auto-restore is on.
 */
package com.bririzo.ui.attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.reader.CPDFReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ReaderAttributeTest {

    /** Default attributes saved by one reader are the ones a new reader loads. */
    @Test
    public void savedDefaultsReachNewReader() {
        ReaderFixture f = ReaderFixture.open();
        // These objects are the reader's live attributes, so the edits below are what
        // saveReaderAttribute writes.
        CPDFAnnotAttribute attrs = f.readerView.getReaderAttribute().getAnnotAttribute();
        attrs.getCircleAttr().setBorderColor(0xFF112233);
        attrs.getInkAttr().setBorderWidth(4.5f);
        f.readerView.saveReaderAttribute();

        SharedPreferences prefs = f.activity.getSharedPreferences("TAnnnotation", Context.MODE_PRIVATE);
        // The 0 defaults make a missing key fail rather than pass.
        assertEquals(0xFF112233, prefs.getInt("circle_linecolor", 0));
        assertEquals(4.5f, prefs.getFloat("ink_borderwidth", 0), 0);
        // A fresh view on the same activity has saved nothing itself, so these values can only
        // come from the preferences.
        CPDFAnnotAttribute loaded = new CPDFReaderView(f.activity).getReaderAttribute().getAnnotAttribute();
        assertEquals(0xFF112233, loaded.getCircleAttr().getBorderColor());
        assertEquals(4.5f, loaded.getInkAttr().getBorderWidth(), 0);
    }

    /** Every key an attribute writes is one it reads back, with the same value type. */
    @Test
    public void storedKeysAreTheLoadedKeys() {
        Map<String, Object> stored = new HashMap<>();
        TreeSet<String> read = new TreeSet<>();
        // One handler serves every fetcher method. Calls named "set..." store args[2] under
        // "args[0]/args[1]". Any other call is a read whose args[2] is the default.
        IAttributeDataFether fetcher = (IAttributeDataFether) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAttributeDataFether.class}, (proxy, method, args) -> {
                    String key = args[0] + "/" + args[1];
                    if (method.getName().startsWith("set")) {
                        stored.put(key, args[2]);
                        return null;
                    }
                    read.add(key);
                    Object value = stored.getOrDefault(key, args[2]);
                    // On the first load nothing is stored and the default itself is returned. On
                    // the second load, a key stored as, say, a Float but read with an Integer
                    // default fails here.
                    assertEquals(key, args[2].getClass(), value.getClass());
                    return value;
                });
        CPDFReaderAttribute attribute = new CPDFReaderAttribute(RuntimeEnvironment.getApplication());
        attribute.setAttributeDataFetcher(fetcher);
        attribute.onload();
        attribute.onstore();
        // After one load and one store, the keys read and the keys written must be the same set.
        assertEquals(read, new TreeSet<>(stored.keySet()));
        read.clear();
        // This load reads the stored values, so the type check now compares the written value with
        // the read default.
        attribute.onload();
        assertEquals(new TreeSet<>(stored.keySet()), read);
    }

    /** loadReaderAttribute drops unsaved edits; a detached reader stores its attributes unless told not to. */
    @Test
    public void loadAndAutoStoreOnDetach() {
        ReaderFixture f = ReaderFixture.open();
        CPDFReaderView rv = f.readerView;
        CPDFInkAttr ink = rv.getReaderAttribute().getAnnotAttribute().getInkAttr();
        ink.setColor(0xFF00FF00);
        // Reloading replaces the unsaved green with the loaded value instead of keeping it.
        rv.loadReaderAttribute();
        assertEquals(0xffdd2c00, ink.getColor());

        ink.setColor(0xFF00FF00);
        // With auto-restore off, detaching writes nothing, so "ink_color" stays absent.
        rv.setAutoRestoreAttr(false);
        ((ViewGroup) rv.getParent()).removeView(rv);
        SharedPreferences prefs = f.activity.getSharedPreferences("TAnnnotation", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("ink_color"));
        // The view is reattached so it can be detached a second time with auto-restore on.
        f.activity.setContentView(rv);
        rv.setAutoRestoreAttr(true);
        ((ViewGroup) rv.getParent()).removeView(rv);
        assertEquals(0xFF00FF00, prefs.getInt("ink_color", 0));
    }
}
