// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.annotation.form.CPDFWidgetItems;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Writes a page's annotation list into its PDFBox page: the way back of {@link CPDFAnnotationReader}.
 * An object keeps the PDFBox annotation it was read from or saved as, which is updated in place
 * when the object was changed; a new object gets a new one, and a deleted one leaves the page.
 * Widget values go into their form fields.
 */
final class CPDFAnnotationWriter {

    private CPDFAnnotationWriter() {
    }

    /**
     * Makes the page's /Annots the page's annotations of kinds the stand-in doesn't model, then
     * the list's in its order. inFile holds the page's annotations the list stood for, and then
     * those it stands for now.
     */
    static void write(CPDFPage page, List<CPDFAnnotation> annotations, Set<COSDictionary> inFile) throws IOException {
        PDDocument document = page.getDocument().getPDDocument();
        PDPage pdPage = page.getPDPage();
        Map<COSDictionary, PDTerminalField> fields = CPDFAnnotationReader.fields(document);
        Set<COSDictionary> deleted = Collections.newSetFromMap(new IdentityHashMap<>());
        deleted.addAll(inFile);
        for (CPDFAnnotation a : annotations) {
            if (a.pdAnnotation != null) {
                deleted.remove(a.pdAnnotation.getCOSObject());
            }
        }
        List<PDAnnotation> out = new ArrayList<>();
        for (PDAnnotation p : pdPage.getAnnotations()) {
            // A deleted annotation's popup goes with it.
            COSDictionary parent = p.getCOSObject().getCOSDictionary(COSName.PARENT);
            if (!inFile.contains(p.getCOSObject()) && !deleted.contains(parent)) {
                out.add(p);
            }
        }
        for (COSDictionary widget : deleted) {
            if (fields.containsKey(widget)) {
                unlink(document.getDocumentCatalog().getAcroForm(), fields.get(widget), widget);
            }
        }
        inFile.clear();
        for (CPDFAnnotation a : annotations) {
            PDAnnotation p = a instanceof CPDFWidget ? writeWidget(document, a, fields) : write(document, a);
            if (p != null) {
                if (a.pdAnnotation == null) {
                    p.setPage(pdPage);
                }
                a.pdAnnotation = p;
                a.edited = false;
                inFile.add(p.getCOSObject());
                out.add(p);
            }
        }
        pdPage.setAnnotations(out);
    }

    /** An annotation other than a widget; null for a kind the stand-in doesn't write (movie, 3D). */
    private static PDAnnotation write(PDDocument document, CPDFAnnotation a) throws IOException {
        PDAnnotation p = a.pdAnnotation;
        if (p == null) {
            String subtype = CPDFAnnotationReader.SUBTYPES[a.getType().ordinal()];
            if (subtype == null) {
                return null;
            }
            COSDictionary dictionary = new COSDictionary();
            dictionary.setItem(COSName.TYPE, COSName.ANNOT);
            dictionary.setName(COSName.SUBTYPE, subtype);
            p = CPDFAnnotationReader.markup(PDAnnotation.createAnnotation(dictionary));
        } else if (!a.edited) {
            return p;
        }
        COSDictionary d = p.getCOSObject();
        writeCommon(p, a);
        CPDFShapeAnnotation shape = a instanceof CPDFShapeAnnotation ? (CPDFShapeAnnotation) a : null;
        if (p instanceof PDAnnotationMarkup) {
            PDAnnotationMarkup markup = (PDAnnotationMarkup) p;
            if (!(a instanceof CPDFFreetextAnnotation)) {
                // A free text's colour is its text's, in its default appearance; its /C would fill it.
                setColor(d, COSName.C, (shape == null ? a.getColor() : shape.getBorderColor()) | 0xFF000000);
            }
            markup.setConstantOpacity((shape == null ? a.getAlpha() : shape.getBorderAlpha()) / 255f);
            markup.setTitlePopup(a.getTitle());
        }
        if (shape != null) {
            setColor(d, COSName.IC, shape.getFillAlpha() == 0 ? 0 : shape.getFillColor() | 0xFF000000);
            setBorder(p, shape.getBorderStyle());
        }
        switch (a.getType()) {
            case LINK:
                if (a.pdAnnotation == null) {
                    // A new link shows nothing of its own, where PDF's default is a black border.
                    setBorder(p, width(0));
                }
                break;
            case INK:
                CPDFInkAnnotation ink = (CPDFInkAnnotation) a;
                PointF[][] paths = ink.getInkPath();
                float[][] inkList = new float[paths == null ? 0 : paths.length][];
                for (int i = 0; i < inkList.length; i++) {
                    inkList[i] = floats(paths[i]);
                }
                ((PDAnnotationInk) p).setInkList(inkList);
                setBorder(p, width(ink.getBorderWidth()));
                break;
            case LINE:
                CPDFLineAnnotation line = (CPDFLineAnnotation) a;
                PDAnnotationLine pdLine = (PDAnnotationLine) p;
                PointF[] ends = line.getLinePoints();
                if (ends != null) {
                    pdLine.setLine(floats(ends));
                }
                pdLine.setStartPointEndingStyle(CPDFAnnotationReader.LINE_ENDINGS.get(line.getLineHeadType().id));
                pdLine.setEndPointEndingStyle(CPDFAnnotationReader.LINE_ENDINGS.get(line.getLineTailType().id));
                break;
            case HIGHLIGHT:
            case UNDERLINE:
            case SQUIGGLY:
            case STRIKEOUT:
                d.setItem(COSName.QUADPOINTS, floatArray(floats(((CPDFMarkupAnnotation) a).getQuadPoints())));
                break;
            case FREETEXT:
                CPDFFreetextAnnotation freetext = (CPDFFreetextAnnotation) a;
                ((PDAnnotationFreeText) p).setDefaultAppearance(defaultAppearance(freetext.getFreetextDa(), null));
                ((PDAnnotationFreeText) p).setQ(freetext.getFreetextAlignment().id);
                setBorder(p, width(freetext.borderWidth));
                break;
            case STAMP:
                CPDFStampAnnotation stamp = (CPDFStampAnnotation) a;
                String name = stamp.getStandardStamp() != null ? stamp.getStandardStamp().name()
                        : stamp.getTextStamp() != null ? stamp.getTextStamp().getContent() : null;
                if (name != null) {
                    ((PDAnnotationRubberStamp) p).setName(name);
                }
                break;
            case REDACT:
                CPDFRedactAnnotation redact = (CPDFRedactAnnotation) a;
                RectF[] rects = redact.getQuadRects();
                if (rects != null) {
                    List<PointF> quads = new ArrayList<>();
                    for (RectF r : rects) {
                        quads.addAll(List.of(new PointF(r.left, r.top), new PointF(r.right, r.top),
                                new PointF(r.left, r.bottom), new PointF(r.right, r.bottom)));
                    }
                    d.setItem(COSName.QUADPOINTS, floatArray(floats(quads.toArray(new PointF[0]))));
                }
                setColor(d, COSName.IC, redact.fillColor | 0xFF000000);
                setColor(d, COSName.OC, redact.outlineColor | 0xFF000000);
                break;
            default:
                break;
        }
        // PDFBox draws the kinds it knows; some it widens by their line width, so the rect is put back.
        PDRectangle rect = p.getRectangle();
        p.constructAppearances(document);
        p.setRectangle(rect);
        if (p.getAppearance() == null && p instanceof PDAnnotationMarkup) {
            appear(p, imageAppearance(document, a));
        }
        return p;
    }

    /** A widget, and its value in its field; a new widget gets a field of its own in the form. */
    private static PDAnnotation writeWidget(PDDocument document, CPDFAnnotation a,
                                            Map<COSDictionary, PDTerminalField> fields) throws IOException {
        CPDFWidget w = (CPDFWidget) a;
        PDAnnotationWidget widget = (PDAnnotationWidget) a.pdAnnotation;
        boolean created = widget == null;
        PDTerminalField field = created ? null : fields.get(widget.getCOSObject());
        boolean checkable = w instanceof CPDFCheckboxWidget || w instanceof CPDFRadiobuttonWidget;
        boolean checked = w instanceof CPDFCheckboxWidget ? ((CPDFCheckboxWidget) w).isChecked()
                : w instanceof CPDFRadiobuttonWidget && ((CPDFRadiobuttonWidget) w).isChecked();
        if (created) {
            PDAcroForm form = form(document);
            field = newField(w, form);
            if (field == null) {
                return null;
            }
            field.setPartialName(w.getFieldName());
            form.getFields().add(field);
            widget = field.getWidgets().get(0);
            if (checkable) {
                // The on and off states: the one it is in shows the stand-in's drawing.
                PDAppearanceStream drawn = imageAppearance(document, w);
                PDAppearanceStream blank = new PDAppearanceStream(document);
                blank.setBBox(drawn.getBBox());
                COSDictionary states = new COSDictionary();
                states.setItem(COSName.YES, checked ? drawn : blank);
                states.setItem(COSName.Off, checked ? blank : drawn);
                PDAppearanceDictionary appearance = new PDAppearanceDictionary();
                appearance.getCOSObject().setItem(COSName.N, states);
                widget.setAppearance(appearance);
                widget.setAppearanceState(COSName.Off);
            }
        }
        if (a.edited || created) {
            writeCommon(widget, w);
            COSDictionary mk = widget.getCOSObject().getCOSDictionary(COSName.MK);
            if (mk == null) {
                mk = new COSDictionary();
                widget.getCOSObject().setItem(COSName.MK, mk);
            }
            setColor(mk, COSName.BG, w.getFillColor());
            setColor(mk, COSName.BC, w.getBorderColor());
            setBorder(widget, width(w.getBorderWidth()));
            if (field instanceof PDVariableText) {
                PDVariableText text = (PDVariableText) field;
                CPDFTextAttribute da = new CPDFTextAttribute(w.getFontName(), w.getFontSize(), w.getFontColor());
                // A field read from the file keeps its own fonts unless font, size or colour changed.
                if (created || !CPDFAnnotationReader.readDefaultAppearance(text.getDefaultAppearance()).equals(da)) {
                    text.setDefaultAppearance(defaultAppearance(da, form(document)));
                }
            }
            if (w instanceof CPDFTextWidget) {
                ((PDTextField) field).setMultiline(((CPDFTextWidget) w).isMultiLine());
                ((PDTextField) field).setQ(((CPDFTextWidget) w).getTextAlignment().id);
            }
        }
        if (w instanceof CPDFTextWidget && !Objects.equals(((CPDFTextWidget) w).getText(), field.getValueAsString())) {
            ((PDTextField) field).setValue(((CPDFTextWidget) w).getText());
        } else if (checkable && checked == COSName.Off.equals(widget.getAppearanceState())) {
            // Checking sets this widget's on state as the field's value; unchecking the checked one clears it.
            ((PDButton) field).setValue(checked ? onState(widget) : COSName.Off.getName());
        } else if (w instanceof CPDFWidgetItems) {
            List<String> exported = ((PDChoice) field).getOptionsExportValues();
            List<String> values = IntStream.of(((CPDFWidgetItems) w).getSelectedIndexes()).mapToObj(exported::get)
                    .collect(Collectors.toList());
            if (!values.equals(((PDChoice) field).getValue())) {
                // PDFBox takes a list only as a multiple selection, or none.
                if (values.size() == 1) {
                    ((PDChoice) field).setValue(values.get(0));
                } else {
                    ((PDChoice) field).setValue(values);
                }
            }
        }
        return widget;
    }

    /** Rect, flags, contents and name, which every kind has. */
    private static void writeCommon(PDAnnotation p, CPDFAnnotation a) {
        RectF r = a.getRect();
        p.setRectangle(new PDRectangle(Math.min(r.left, r.right), Math.min(r.top, r.bottom), Math.abs(r.width()),
                Math.abs(r.height())));
        p.setHidden(a.isHidden());
        p.setReadOnly(a.isReadOnly());
        p.setContents(a.getContent());
        p.setAnnotationName(a.getName());
    }

    private static PDTerminalField newField(CPDFWidget w, PDAcroForm form) throws IOException {
        switch (w.getWidgetType()) {
            case Widget_TextField: return new PDTextField(form);
            case Widget_CheckBox: return new PDCheckBox(form);
            case Widget_RadioButton: return new PDRadioButton(form);
            case Widget_ComboBox: return new PDComboBox(form);
            case Widget_ListBox: return new PDListBox(form);
            case Widget_PushButton: return new PDPushButton(form);
            case Widget_SignatureFields: return new PDSignatureField(form);
            default: return null;
        }
    }

    /** The document's form, made if it has none, with default resources to hold fonts. */
    private static PDAcroForm form(PDDocument document) {
        PDAcroForm form = document.getDocumentCatalog().getAcroForm();
        if (form == null) {
            form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
        }
        if (form.getDefaultResources() == null) {
            form.setDefaultResources(new PDResources());
        }
        return form;
    }

    /** Takes a deleted widget out of its field, and the field out of the form once it has no widget left. */
    private static void unlink(PDAcroForm form, PDTerminalField field, COSDictionary widget) {
        COSArray kids = field.getCOSObject().getCOSArray(COSName.KIDS);
        if (kids != null) {
            kids.removeObject(widget);
        }
        if (kids == null || kids.size() == 0) {
            COSArray siblings = field.getParent() == null ? form.getCOSObject().getCOSArray(COSName.FIELDS)
                    : field.getParent().getCOSObject().getCOSArray(COSName.KIDS);
            siblings.removeObject(field.getCOSObject());
        }
    }

    /** The widget's on state: the name of its normal appearance other than Off. */
    private static String onState(PDAnnotationWidget widget) {
        for (COSName state : widget.getAppearance().getNormalAppearance().getSubDictionary().keySet()) {
            if (!COSName.Off.equals(state)) {
                return state.getName();
            }
        }
        return COSName.Off.getName();
    }

    /**
     * A default appearance string for the text attribute, in one of the standard fonts; with a form,
     * the font joins the form's default resources.
     */
    private static String defaultAppearance(CPDFTextAttribute da, PDAcroForm form) {
        String name = da.getFontName() == null ? "" : da.getFontName();
        Standard14Fonts.FontName font = name.startsWith("Courier") ? Standard14Fonts.FontName.COURIER
                : name.startsWith("Times") ? Standard14Fonts.FontName.TIMES_ROMAN : Standard14Fonts.FontName.HELVETICA;
        String key = font == Standard14Fonts.FontName.COURIER ? "Cour"
                : font == Standard14Fonts.FontName.TIMES_ROMAN ? "TiRo" : "Helv";
        if (form != null) {
            form.getDefaultResources().put(COSName.getPDFName(key), new PDType1Font(font));
        }
        int c = da.getColor();
        return String.format(Locale.ROOT, "/%s %s Tf %.3f %.3f %.3f rg", key, da.getFontSize(),
                (c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f);
    }

    /**
     * The stand-in's own drawing of the annotation (two pixels a point) as an appearance stream
     * holding that one image over the rect.
     */
    private static PDAppearanceStream imageAppearance(PDDocument document, CPDFAnnotation a) throws IOException {
        RectF r = a.getRect();
        float w = Math.abs(r.width());
        float h = Math.abs(r.height());
        PDAppearanceStream stream = new PDAppearanceStream(document);
        stream.setBBox(new PDRectangle(w, h));
        stream.setResources(new PDResources());
        try (PDAppearanceContentStream content = new PDAppearanceContentStream(stream)) {
            content.drawImage(LosslessFactory.createFromImage(document, a.drawImage(Math.max(1, Math.round(w * 2)),
                    Math.max(1, Math.round(h * 2)), CPDFAnnotation.AppearanceType.Normal)), 0, 0, w, h);
        }
        return stream;
    }

    private static void appear(PDAnnotation p, PDAppearanceStream normal) {
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(normal);
        p.setAppearance(appearance);
    }

    /** The colour as RGB under key; a colour of alpha 0 removes the entry. */
    private static void setColor(COSDictionary d, COSName key, int argb) {
        if (argb >>> 24 == 0) {
            d.removeItem(key);
        } else {
            d.setItem(key, floatArray(new float[]{(argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f,
                    (argb & 0xFF) / 255f}));
        }
    }

    private static void setBorder(PDAnnotation p, CPDFBorderStyle style) {
        PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
        bs.setWidth(style.getBorderWidth());
        if (style.isDashed()) {
            bs.setStyle(PDBorderStyleDictionary.STYLE_DASHED);
            bs.setDashStyle(floatArray(style.getDashArr()));
        }
        p.getCOSObject().setItem(COSName.BS, bs);
    }

    private static CPDFBorderStyle width(float width) {
        CPDFBorderStyle style = new CPDFBorderStyle();
        style.setBorderWidth(width);
        return style;
    }

    /** x, y pairs of the points. */
    private static float[] floats(PointF[] points) {
        float[] xy = new float[points == null ? 0 : 2 * points.length];
        for (int i = 0; i < xy.length / 2; i++) {
            xy[2 * i] = points[i].x;
            xy[2 * i + 1] = points[i].y;
        }
        return xy;
    }

    private static COSArray floatArray(float[] values) {
        COSArray array = new COSArray();
        array.setFloatArray(values);
        return array;
    }
}
