/*
 * Maps each concrete annotation class to two things: the proxy class that renders it and the
 * helper class that attaches it, kept in two separate tables. The constructor fills both tables
 * with built-in defaults. registImpl and registAttachHelper can then add or replace entries, each
 * returning the registry so calls can be chained, and the two getters read the tables back. The
 * tables hold class objects, not instances, so whoever reads a result is the one that creates the
 * proxy or helper.
 */
package com.bririzo.ui.proxy;

import com.bririzo.core.annotation.CPDF3DAnnotation;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.annotation.CPDFMovieAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSoundAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.annotation.CPDFTextAnnotation;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFListboxWidget;
import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFUnkownWidget;
import com.bririzo.ui.proxy.attach.CPDFCircleAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFFreetextAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFHighlightAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFInkAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFLineAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFLinkAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFRedactAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFSoundAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFSquareAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFSquigglyAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFStampAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFStrikeoutAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFTextAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.CPDFUnderlineAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.IAnnotAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFCheckboxWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFComboboxWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFListboxWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFPushButtonWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFRadiobuttonWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFSignatureWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFTextFieldWidgetAttachHelper;
import com.bririzo.ui.proxy.attach.form.CPDFUnkownWidgetAttachHelper;
import com.bririzo.ui.proxy.form.CPDFCheckboxWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFComboboxWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFListboxWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFPushbuttonWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFRadiobuttonWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFSignatureWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFTextWidgetImpl;
import com.bririzo.ui.proxy.form.CPDFUnkownWidgetImpl;

import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * No lock guards the two HashMaps, so this class does nothing to coordinate registration and
 * lookup running on several threads at once.
 */
public class CPDFAnnotImplRegistry {

    /**
     * Render table keyed by the exact annotation class; a later put with the same key replaces the
     * earlier proxy class.
     */
    private HashMap<Class<? extends CPDFAnnotation>, Class<? extends CPDFBaseAnnotImpl>> annotRenderStrategy = new HashMap<>();
    /**
     * The attach-helper table is filled independently of the render table, so an annotation class
     * can have a render entry but no attach helper.
     */
    private HashMap<Class<? extends CPDFAnnotation>, Class<? extends IAnnotAttachHelper>> annotAttachHelperStrategy = new HashMap<>();

    public CPDFAnnotImplRegistry() {
        // Default render entries, one per built-in annotation and form widget class: 24 in all,
        // including the movie and 3D annotations, which the attach table below does not list.
        annotRenderStrategy.put(CPDFSquareAnnotation.class, CPDFSquareAnnotImpl.class);
        annotRenderStrategy.put(CPDFCircleAnnotation.class, CPDFCircleAnnotImpl.class);
        annotRenderStrategy.put(CPDFLineAnnotation.class, CPDFLineAnnotImpl.class);
        annotRenderStrategy.put(CPDFHighlightAnnotation.class, CPDFHighlightAnnotImpl.class);
        annotRenderStrategy.put(CPDFStrikeoutAnnotation.class, CPDFStrikeoutAnnotImpl.class);
        annotRenderStrategy.put(CPDFUnderlineAnnotation.class, CPDFUnderlineAnnotImpl.class);
        annotRenderStrategy.put(CPDFSquigglyAnnotation.class, CPDFSquigglyAnnotImpl.class);
        annotRenderStrategy.put(CPDFFreetextAnnotation.class, CPDFFreetextAnnotImpl.class);
        annotRenderStrategy.put(CPDFLinkAnnotation.class, CPDFLinkAnnotImpl.class);
        annotRenderStrategy.put(CPDFInkAnnotation.class, CPDFInkAnnotImpl.class);
        annotRenderStrategy.put(CPDFStampAnnotation.class, CPDFStampAnnotImpl.class);
        annotRenderStrategy.put(CPDFSoundAnnotation.class, CPDFSoundAnnotImpl.class);
        annotRenderStrategy.put(CPDFMovieAnnotation.class, CPDFMovieAnnotImpl.class);
        annotRenderStrategy.put(CPDFTextAnnotation.class, CPDFTextAnnotImpl.class);
        annotRenderStrategy.put(CPDF3DAnnotation.class, CPDF3DAnnotImpl.class);
        annotRenderStrategy.put(CPDFCheckboxWidget.class, CPDFCheckboxWidgetImpl.class);
        annotRenderStrategy.put(CPDFComboboxWidget.class, CPDFComboboxWidgetImpl.class);
        annotRenderStrategy.put(CPDFListboxWidget.class, CPDFListboxWidgetImpl.class);
        annotRenderStrategy.put(CPDFPushbuttonWidget.class, CPDFPushbuttonWidgetImpl.class);
        annotRenderStrategy.put(CPDFRadiobuttonWidget.class, CPDFRadiobuttonWidgetImpl.class);
        annotRenderStrategy.put(CPDFSignatureWidget.class, CPDFSignatureWidgetImpl.class);
        annotRenderStrategy.put(CPDFTextWidget.class, CPDFTextWidgetImpl.class);
        annotRenderStrategy.put(CPDFRedactAnnotation.class, CPDFRedactAnnotImpl.class);
        annotRenderStrategy.put(CPDFUnkownWidget.class, CPDFUnkownWidgetImpl.class);

        // Default attach helpers: 22 entries, covering the same classes as the render table except
        // CPDFMovieAnnotation and CPDF3DAnnotation, so getAnnotAttachHelper returns null for those
        // two.
        annotAttachHelperStrategy.put(CPDFTextAnnotation.class, CPDFTextAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFCircleAnnotation.class, CPDFCircleAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFFreetextAnnotation.class, CPDFFreetextAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFHighlightAnnotation.class, CPDFHighlightAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFInkAnnotation.class, CPDFInkAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFLineAnnotation.class, CPDFLineAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFSquareAnnotation.class, CPDFSquareAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFSquigglyAnnotation.class, CPDFSquigglyAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFStampAnnotation.class, CPDFStampAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFStrikeoutAnnotation.class, CPDFStrikeoutAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFUnderlineAnnotation.class, CPDFUnderlineAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFLinkAnnotation.class, CPDFLinkAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFSoundAnnotation.class, CPDFSoundAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFCheckboxWidget.class, CPDFCheckboxWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFRadiobuttonWidget.class, CPDFRadiobuttonWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFTextWidget.class, CPDFTextFieldWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFSignatureWidget.class, CPDFSignatureWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFListboxWidget.class, CPDFListboxWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFComboboxWidget.class, CPDFComboboxWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFPushbuttonWidget.class, CPDFPushButtonWidgetAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFRedactAnnotation.class, CPDFRedactAnnotAttachHelper.class);
        annotAttachHelperStrategy.put(CPDFUnkownWidget.class, CPDFUnkownWidgetAttachHelper.class);
    }

    /**
     * Registers or overrides the render proxy for one annotation class. Both arguments must be
     * concrete classes. An abstract class or interface is rejected with IllegalArgumentException
     * before the table changes, so a failed call leaves earlier entries intact, and a null
     * argument fails with NullPointerException at the modifier check. For example, passing
     * CPDFSquareAnnotation.class with a concrete subclass of CPDFAnnotImpl replaces the default
     * CPDFSquareAnnotImpl mapping.
     */
    public CPDFAnnotImplRegistry registImpl(Class<? extends CPDFAnnotation> dest,
        Class<? extends CPDFAnnotImpl> render) {
        if (Modifier.isAbstract(dest.getModifiers()) || dest.isInterface()) {
            throw new IllegalArgumentException(
                "The dest cannot be an abstract class or an interface");
        }
        if (Modifier.isAbstract(render.getModifiers()) || render.isInterface()) {
            throw new IllegalArgumentException(
                "The render cannot be an abstract class or an interface");
        }
        // HashMap.put overwrites any existing mapping for dest, so the last registration for a
        // class wins.
        annotRenderStrategy.put(dest, render);
        return this;
    }

    /**
     * Registers or overrides the attach helper for one annotation class. A helper class that is
     * abstract or an interface raises IllegalArgumentException and nothing is stored. A null
     * attachHelper throws NullPointerException at the first check.
     */
    public CPDFAnnotImplRegistry registAttachHelper(Class<? extends CPDFAnnotation> dest,
        Class<? extends IAnnotAttachHelper> attachHelper) {
        if (Modifier.isAbstract(attachHelper.getModifiers()) || attachHelper.isInterface()) {
            throw new IllegalArgumentException(
                "The attachHelper cannot be an abstract class or an interface");
        }
        if (Modifier.isAbstract(attachHelper.getModifiers()) || attachHelper.isInterface()) {
            throw new IllegalArgumentException(
                "The attachHelper cannot be an abstract class or an interface");
        }
        // As with the render table, a later registration for the same dest replaces the earlier
        // helper.
        annotAttachHelperStrategy.put(dest, attachHelper);
        return this;
    }

    /**
     * Looks up by exact class equality, not by inheritance. A subclass of a registered annotation
     * class that is not itself registered yields null, as does any unregistered class, so callers
     * must handle a null result.
     */
    public Class<? extends CPDFBaseAnnotImpl> getAnnotImpl(Class<? extends CPDFAnnotation> clazz) {
        return annotRenderStrategy.get(clazz);
    }

    /**
     * Uses the same exact-class lookup as getAnnotImpl and returns null for unregistered classes,
     * which includes the movie and 3D annotations unless a helper has been registered for them.
     */
    public Class<? extends IAnnotAttachHelper> getAnnotAttachHelper(
        Class<? extends CPDFAnnotation> clazz) {
        return annotAttachHelperStrategy.get(clazz);
    }
}
