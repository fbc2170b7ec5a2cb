// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.document.action.CPDFGoToAction;
import com.bririzo.core.document.action.CPDFNamedAction;
import com.bririzo.core.document.action.CPDFUriAction;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnknown;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a page's annotations and form field widgets from the file through PDFBox, each into the
 * CPDF* object of its kind. {@link CPDFAnnotationWriter} maps them back.
 */
public class CPDFAnnotationReader {

    /** The PDF subtype of each kind the stand-in models, by {@link CPDFAnnotation.Type} ordinal; null for others. */
    static final String[] SUBTYPES = {null, "Text", "Link", "FreeText", "Line", "Square", "Circle", "Highlight",
            "Underline", "Squiggly", "StrikeOut", "Stamp", "Ink", "Sound", null, null, "Redact", null};

    /** PDF line ending names, by {@link CPDFLineAnnotation.LineType} id. */
    static final List<String> LINE_ENDINGS = Arrays.asList("None", "OpenArrow", "ClosedArrow", "Square", "Circle",
            "Diamond", "Butt", "ROpenArrow", "RClosedArrow", "Slash");

    /** The page's annotations of the kinds the stand-in models, in page order; each keeps its PDFBox annotation. */
    static List<CPDFAnnotation> read(CPDFPage page) {
        List<CPDFAnnotation> out = new ArrayList<>();
        Map<COSDictionary, PDTerminalField> fields = fields(page.getDocument().getPDDocument());
        List<PDAnnotation> annotations;
        try {
            annotations = page.getPDPage().getAnnotations();
        } catch (IOException e) {
            return out;
        }
        for (PDAnnotation annotation : annotations) {
            PDAnnotation p = markup(annotation);
            PDTerminalField field = fields.get(p.getCOSObject());
            CPDFAnnotation read = !(p instanceof PDAnnotationWidget) ? read(p, page)
                    : field != null ? CPDFWidget.read(field, (PDAnnotationWidget) p) : null;
            if (read != null) {
                read.pdAnnotation = p;
                read.edited = false;
                out.add(read);
            }
        }
        return out;
    }

    /** Each widget's field, by the widget's dictionary. */
    static Map<COSDictionary, PDTerminalField> fields(PDDocument document) {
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
        return fields;
    }

    /** An annotation of a kind PDFBox has no class for, such as a redaction, as a markup annotation. */
    static PDAnnotation markup(PDAnnotation annotation) {
        return annotation instanceof PDAnnotationUnknown ? new PDAnnotationMarkup(annotation.getCOSObject())
                : annotation;
    }

    /** One annotation other than a widget; null for a kind the stand-in doesn't model. */
    private static CPDFAnnotation read(PDAnnotation p, CPDFPage page) {
        CPDFAnnotation a = CPDFAnnotationList.create(CPDFAnnotation.Type.values()[Math.max(0,
                Arrays.asList(SUBTYPES).indexOf(p.getSubtype()))]);
        if (a == null) {
            return null;
        }
        COSDictionary d = p.getCOSObject();
        PDAnnotationMarkup markup = p instanceof PDAnnotationMarkup ? (PDAnnotationMarkup) p : null;
        int color = argb(d, COSName.C, 0xFF000000);
        int alpha = markup == null ? 255 : Math.round(markup.getConstantOpacity() * 255);
        CPDFBorderStyle border = border(p);
        a.color = color;
        a.alpha = alpha;
        a.content = p.getContents();
        if (a instanceof CPDFShapeAnnotation) {
            CPDFShapeAnnotation shape = (CPDFShapeAnnotation) a;
            int fill = argb(d, COSName.IC, 0);
            shape.setBorderColor(color);
            shape.setBorderAlpha(alpha);
            shape.setFillColor(fill);
            shape.setFillAlpha(fill >>> 24 == 0 ? 0 : alpha);
            if (border != null) {
                shape.setBorderStyle(border);
            }
        }
        switch (a.getType()) {
            case LINK:
                PDAnnotationLink link = (PDAnnotationLink) p;
                PDDestination destination;
                try {
                    destination = link.getDestination();
                } catch (IOException e) {
                    destination = null;
                }
                ((CPDFLinkAnnotation) a).setTarget(destination == null ? null : new CPDFGoToAction(destination),
                        toAction(link.getAction()));
                break;
            case INK:
                float[][] paths = ((PDAnnotationInk) p).getInkList();
                PointF[][] ink = new PointF[paths.length][];
                for (int i = 0; i < paths.length; i++) {
                    ink[i] = points(paths[i]);
                }
                ((CPDFInkAnnotation) a).setInkPath(ink);
                if (border != null) {
                    ((CPDFInkAnnotation) a).setBorderWidth(border.getBorderWidth());
                }
                break;
            case LINE:
                CPDFLineAnnotation line = (CPDFLineAnnotation) a;
                PDAnnotationLine pdLine = (PDAnnotationLine) p;
                PointF[] ends = points(pdLine.getLine());
                if (ends.length == 2) {
                    line.setLinePoints(ends[0], ends[1]);
                }
                line.setLineType(
                        CPDFLineAnnotation.LineType.valueOf(LINE_ENDINGS.indexOf(pdLine.getStartPointEndingStyle())),
                        CPDFLineAnnotation.LineType.valueOf(LINE_ENDINGS.indexOf(pdLine.getEndPointEndingStyle())));
                break;
            case HIGHLIGHT:
            case UNDERLINE:
            case SQUIGGLY:
            case STRIKEOUT:
                CPDFMarkupAnnotation marked = (CPDFMarkupAnnotation) a;
                marked.setQuadPoints(points(d.getCOSArray(COSName.QUADPOINTS)));
                RectF[] quads = marked.getQuadRects();
                if (quads != null) {
                    CPDFTextPage textPage = page.getTextPage();
                    StringBuilder text = new StringBuilder();
                    for (RectF quad : quads) {
                        for (CPDFTextSelection selection : textPage.getSelectionsByLineForRect(quad)) {
                            text.append(textPage.getText(selection.getTextRange()));
                        }
                    }
                    marked.setMarkedText(text.toString());
                }
                break;
            case FREETEXT:
                CPDFFreetextAnnotation freetext = (CPDFFreetextAnnotation) a;
                PDAnnotationFreeText pdFreetext = (PDAnnotationFreeText) p;
                freetext.setFreetextDa(readDefaultAppearance(pdFreetext.getDefaultAppearance()));
                freetext.setFreetextAlignment(CPDFFreetextAnnotation.Alignment.valueOf(pdFreetext.getQ()));
                freetext.borderWidth = border == null ? 0 : border.getBorderWidth();
                break;
            case STAMP:
                CPDFStampAnnotation stamp = (CPDFStampAnnotation) a;
                String name = ((PDAnnotationRubberStamp) p).getName();
                Bitmap image = appearanceImage(p);
                if (image != null) {
                    stamp.updateApWithBitmap(image);
                } else if (Arrays.stream(CPDFStampAnnotation.StandardStamp.values())
                        .anyMatch(s -> s.name().equals(name))) {
                    stamp.setStandardStamp(CPDFStampAnnotation.StandardStamp.valueOf(name));
                } else {
                    stamp.setTextStamp(new CPDFStampAnnotation.TextStamp(name));
                }
                break;
            case REDACT:
                CPDFRedactAnnotation redact = (CPDFRedactAnnotation) a;
                redact.fillColor = argb(d, COSName.IC, redact.fillColor);
                redact.outlineColor = argb(d, COSName.OC, redact.outlineColor);
                redact.setQuadPoints(points(d.getCOSArray(COSName.QUADPOINTS)));
                break;
            default:
                break;
        }
        a.rect = toPageRect(p.getRectangle());
        a.setFlags(p.isHidden() || p.isNoView(), p.isReadOnly());
        a.setTitleAndName(markup == null ? null : markup.getTitlePopup(), p.getAnnotationName());
        return a;
    }

    /** The annotation's own normal appearance drawn by PDFBox, two pixels a point; null without one. */
    private static Bitmap appearanceImage(PDAnnotation annotation) {
        if (annotation.getNormalAppearanceStream() == null) {
            return null;
        }
        try (PDDocument alone = new PDDocument()) {
            PDPage page = new PDPage(annotation.getRectangle());
            page.getCOSObject().setItem(COSName.ANNOTS, new COSArray(List.of(annotation)));
            alone.addPage(page);
            BufferedImage image = new PDFRenderer(alone).renderImage(0, 2, ImageType.ARGB);
            int w = image.getWidth();
            int h = image.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /** Border width, style and dash from /BS; null without one. */
    private static CPDFBorderStyle border(PDAnnotation p) {
        COSDictionary bs = p.getCOSObject().getCOSDictionary(COSName.BS);
        if (bs == null) {
            return null;
        }
        PDBorderStyleDictionary dictionary = new PDBorderStyleDictionary(bs);
        CPDFBorderStyle border = new CPDFBorderStyle();
        border.setBorderWidth(dictionary.getWidth());
        if (PDBorderStyleDictionary.STYLE_DASHED.equals(dictionary.getStyle())) {
            border.setStyle(CPDFBorderStyle.Style.DASHED);
            border.setDashArr(dictionary.getDashStyle().getDashArray());
        }
        return border;
    }

    /** Points from x, y pairs; empty for none. */
    private static PointF[] points(float[] xy) {
        PointF[] points = new PointF[xy == null ? 0 : xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(xy[2 * i], xy[2 * i + 1]);
        }
        return points;
    }

    private static PointF[] points(COSArray xy) {
        return points(xy == null ? null : xy.toFloatArray());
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

    /** The colour (grey, RGB or CMYK) under key as opaque ARGB; fallback without one. */
    public static int argb(COSDictionary dictionary, COSName key, int fallback) {
        COSArray array = dictionary.getCOSArray(key);
        float[] c = array == null ? new float[0] : array.toFloatArray();
        if (c.length == 1) {
            return 0xFF000000 | Math.round(c[0] * 255) * 0x010101;
        }
        if (c.length == 3) {
            return 0xFF000000 | Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
        }
        if (c.length == 4) {
            float k = 1 - c[3];
            return 0xFF000000 | Math.round((1 - c[0]) * k * 255) << 16 | Math.round((1 - c[1]) * k * 255) << 8
                    | Math.round((1 - c[2]) * k * 255);
        }
        return fallback;
    }

    /**
     * Font name, size and colour from a default appearance string such as "/Helv 12 Tf 0 g";
     * Helvetica, 12 and black for what it lacks.
     */
    public static CPDFTextAttribute readDefaultAppearance(String da) {
        CPDFTextAttribute attribute = new CPDFTextAttribute("Helvetica", 12, 0xFF000000);
        String[] t = da == null ? new String[0] : da.trim().split("\\s+");
        try {
            for (int i = 0; i < t.length; i++) {
                if (t[i].equals("Tf") && i >= 2) {
                    String name = t[i - 2].replace("/", "");
                    attribute.setFontName(name.startsWith("Cour") ? "Courier"
                            : name.startsWith("Ti") ? "Times-Roman" : "Helvetica");
                    attribute.setFontSize(Float.parseFloat(t[i - 1]));
                } else if (t[i].equals("g") && i >= 1) {
                    int v = Math.round(Float.parseFloat(t[i - 1]) * 255);
                    attribute.setColor(0xFF000000 | v << 16 | v << 8 | v);
                } else if (t[i].equals("rg") && i >= 3) {
                    attribute.setColor(0xFF000000 | Math.round(Float.parseFloat(t[i - 3]) * 255) << 16
                            | Math.round(Float.parseFloat(t[i - 2]) * 255) << 8
                            | Math.round(Float.parseFloat(t[i - 1]) * 255));
                }
            }
        } catch (NumberFormatException e) {
            // a malformed appearance string keeps the defaults
        }
        return attribute;
    }
}
