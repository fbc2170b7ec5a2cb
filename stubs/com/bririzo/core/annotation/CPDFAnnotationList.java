// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFListboxWidget;
import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFUnkownWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSDictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The annotations of one page, in page order. The document keeps one list per page, so it
 * outlives the page objects; the file's annotations are read into it on first use and written
 * back by {@link #save()}.
 */
public class CPDFAnnotationList {

    private final List<CPDFAnnotation> list = new ArrayList<>();
    /** The page's PDFBox annotations that this list stands for: read into it or saved from it. */
    private final Set<COSDictionary> inFile = Collections.newSetFromMap(new IdentityHashMap<>());
    private volatile CPDFPage page;
    private boolean read;

    public CPDFAnnotationList(CPDFPage page) {
        this.page = page;
    }

    /** The page object now standing for this page (pages are made anew after a release). */
    public CPDFAnnotationList attach(CPDFPage page) {
        this.page = page;
        return this;
    }

    int getPageIndex() {
        return page.getPageNum();
    }

    private void ensureRead() {
        if (!read) {
            read = true;
            CPDFPage p = page;
            synchronized (p.getDocument().getNativeAccessLock()) {
                for (CPDFAnnotation annotation : CPDFAnnotationReader.read(p)) {
                    annotation.owner = this;
                    list.add(annotation);
                    inFile.add(annotation.pdAnnotation.getCOSObject());
                }
            }
        }
    }

    /** Writes the list into its page of the PDFBox document; a list never read has nothing to write. */
    public synchronized void save() throws IOException {
        if (read) {
            synchronized (page.getDocument().getNativeAccessLock()) {
                CPDFAnnotationWriter.write(page, list, inFile);
            }
        }
    }

    /** Adds a new annotation of the type at the end; null for UNKNOWN. */
    public synchronized CPDFAnnotation add(CPDFAnnotation.Type type) {
        return append(create(type));
    }

    public synchronized CPDFWidget add(CPDFWidget.WidgetType type) {
        return (CPDFWidget) append(create(type));
    }

    private CPDFAnnotation append(CPDFAnnotation annotation) {
        ensureRead();
        if (annotation != null) {
            annotation.owner = this;
            list.add(annotation);
        }
        return annotation;
    }

    /** Removes the annotation; it is invalid afterwards. */
    public synchronized boolean delete(CPDFAnnotation annotation) {
        ensureRead();
        if (annotation == null || !list.remove(annotation)) {
            return false;
        }
        annotation.owner = null;
        annotation.valid = false;
        annotation.index = -1;
        return true;
    }

    public synchronized List<CPDFAnnotation> all() {
        ensureRead();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).index = i;
        }
        return new ArrayList<>(list);
    }

    public synchronized List<CPDFAnnotation> ofType(CPDFAnnotation.Type type) {
        List<CPDFAnnotation> out = new ArrayList<>();
        for (CPDFAnnotation annotation : all()) {
            if (annotation.getType() == type) {
                out.add(annotation);
            }
        }
        return out;
    }

    public synchronized int count() {
        ensureRead();
        return list.size();
    }

    synchronized int indexOf(CPDFAnnotation annotation) {
        ensureRead();
        return list.indexOf(annotation);
    }

    synchronized void move(CPDFAnnotation annotation, int newIndex) {
        if (list.remove(annotation)) {
            list.add(Math.max(0, Math.min(newIndex, list.size())), annotation);
        }
    }

    static CPDFAnnotation create(CPDFAnnotation.Type type) {
        switch (type) {
            case TEXT: return new CPDFTextAnnotation();
            case LINK: return new CPDFLinkAnnotation();
            case FREETEXT: return new CPDFFreetextAnnotation();
            case LINE: return new CPDFLineAnnotation();
            case SQUARE: return new CPDFSquareAnnotation();
            case CIRCLE: return new CPDFCircleAnnotation();
            case HIGHLIGHT: return new CPDFHighlightAnnotation();
            case UNDERLINE: return new CPDFUnderlineAnnotation();
            case SQUIGGLY: return new CPDFSquigglyAnnotation();
            case STRIKEOUT: return new CPDFStrikeoutAnnotation();
            case STAMP: return new CPDFStampAnnotation();
            case INK: return new CPDFInkAnnotation();
            case SOUND: return new CPDFSoundAnnotation();
            case MOVIE: return new CPDFMovieAnnotation();
            case WIDGET: return new CPDFUnkownWidget();
            case REDACT: return new CPDFRedactAnnotation();
            case THREED: return new CPDF3DAnnotation();
            default: return null;
        }
    }

    static CPDFWidget create(CPDFWidget.WidgetType type) {
        switch (type) {
            case Widget_PushButton: return new CPDFPushbuttonWidget();
            case Widget_CheckBox: return new CPDFCheckboxWidget();
            case Widget_RadioButton: return new CPDFRadiobuttonWidget();
            case Widget_TextField: return new CPDFTextWidget();
            case Widget_ComboBox: return new CPDFComboboxWidget();
            case Widget_ListBox: return new CPDFListboxWidget();
            case Widget_SignatureFields: return new CPDFSignatureWidget();
            default: return new CPDFUnkownWidget();
        }
    }
}
