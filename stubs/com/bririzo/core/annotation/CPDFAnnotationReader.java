// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.document.action.CPDFGoToAction;
import com.bririzo.core.document.action.CPDFNamedAction;
import com.bririzo.core.document.action.CPDFUriAction;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Reads a page's link annotations and form field widgets from the file through PDFBox. */
public class CPDFAnnotationReader {

    /** The page's links and widgets in page order; other annotation kinds are left to the page render. */
    static List<CPDFAnnotation> read(PDDocument document, PDPage page) {
        List<CPDFAnnotation> out = new ArrayList<>();
        Map<COSDictionary, PDTerminalField> fields = new IdentityHashMap<>();
        PDAcroForm form = document.getDocumentCatalog().getAcroForm();
        if (form != null) {
            for (PDField field : form.getFieldTree()) {
                if (field instanceof PDTerminalField) {
                    for (PDAnnotationWidget widget : ((PDTerminalField) field).getWidgets()) {
                        fields.put(widget.getCOSObject(), (PDTerminalField) field);
                    }
                }
            }
        }
        List<PDAnnotation> annotations;
        try {
            annotations = page.getAnnotations();
        } catch (IOException e) {
            return out;
        }
        for (PDAnnotation annotation : annotations) {
            if (annotation instanceof PDAnnotationLink) {
                out.add(readLink((PDAnnotationLink) annotation));
            } else if (annotation instanceof PDAnnotationWidget && fields.containsKey(annotation.getCOSObject())) {
                out.add(CPDFWidget.read(fields.get(annotation.getCOSObject()), (PDAnnotationWidget) annotation));
            }
        }
        return out;
    }

    private static CPDFLinkAnnotation readLink(PDAnnotationLink link) {
        CPDFLinkAnnotation annotation = new CPDFLinkAnnotation();
        annotation.rect = toPageRect(link.getRectangle());
        annotation.setFlags(link.isHidden() || link.isNoView(), link.isReadOnly());
        annotation.setTitleAndName(null, link.getAnnotationName());
        PDDestination destination;
        try {
            destination = link.getDestination();
        } catch (IOException e) {
            destination = null;
        }
        annotation.setTarget(destination == null ? null : new CPDFGoToAction(destination), toAction(link.getAction()));
        return annotation;
    }

    /** GoTo, URI and Named actions; null for any other. */
    public static CPDFAction toAction(PDAction action) {
        try {
            if (action instanceof PDActionGoTo) {
                return new CPDFGoToAction(((PDActionGoTo) action).getDestination());
            }
        } catch (IOException e) {
            return null;
        }
        if (action instanceof PDActionURI) {
            return new CPDFUriAction(((PDActionURI) action).getURI());
        }
        if (action instanceof PDActionNamed) {
            return new CPDFNamedAction(((PDActionNamed) action).getN());
        }
        return null;
    }

    public static RectF toPageRect(PDRectangle r) {
        return r == null ? new RectF()
                : CPDFAnnotation.pageRect(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
    }
}
