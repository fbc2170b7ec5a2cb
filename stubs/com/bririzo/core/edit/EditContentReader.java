// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.RectF;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks the page content once and records, by index of the top-level operator, the glyphs, images
 * and painted paths it draws (content of form XObjects is not editable and left out), and for
 * each text showing operator the operators that move the text position as far without drawing.
 */
final class EditContentReader extends PDFGraphicsStreamEngine {

    /** A glyph: the char and its place, with the operator index that drew it. */
    static final class Glyph {
        CPDFEditTextArea.Ch ch;
        int op;
    }

    final List<Glyph> glyphs = new ArrayList<>();
    final List<Object[]> images = new ArrayList<>();
    final List<Object[]> paths = new ArrayList<>();
    final Map<Integer, String> textMoves = new HashMap<>();
    private int op = -1;
    /** Inside a top-level operator (operators it runs, like T* and Tj for ', don't count). */
    private boolean inOp;
    private int pathStart = -1;
    private final RectF bounds = new RectF();
    private final Point2D.Float current = new Point2D.Float();

    EditContentReader(PDPage page) {
        super(page);
    }

    @Override
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
        if (inOp || getLevel() > 0) {
            super.processOperator(operator, operands);
            return;
        }
        String name = operator.getName();
        Matrix before = null;
        op++;
        if ((name.equals("Tj") || name.equals("TJ") || name.equals("'") || name.equals("\""))
                && getTextMatrix() != null) {
            before = getTextMatrix().clone();
        }
        inOp = true;
        try {
            super.processOperator(operator, operands);
        } finally {
            inOp = false;
        }
        if (before != null) {
            textMoves.put(op, move(name, operands, before));
        }
    }

    private String move(String name, List<COSBase> operands, Matrix before) {
        Matrix start = name.equals("Tj") || name.equals("TJ") ? before : getTextLineMatrix();
        Matrix end = getTextMatrix();
        PDTextState ts = getGraphicsState().getTextState();
        float k = ts.getFontSize() * ts.getHorizontalScaling() / 100f;
        float a = start.getScaleX();
        float b = start.getShearY();
        String s = "";
        if (k != 0 && (a != 0 || b != 0)) {
            float tx = Math.abs(a) >= Math.abs(b) ? (end.getTranslateX() - start.getTranslateX()) / a
                    : (end.getTranslateY() - start.getTranslateY()) / b;
            s = "[" + CPDFEditPage.num(-1000 * tx / k) + "] TJ";
        }
        if (name.equals("'")) {
            s = "T* " + s;
        } else if (name.equals("\"") && operands.size() > 1 && operands.get(0) instanceof COSNumber
                && operands.get(1) instanceof COSNumber) {
            s = CPDFEditPage.num(((COSNumber) operands.get(0)).floatValue()) + " Tw "
                    + CPDFEditPage.num(((COSNumber) operands.get(1)).floatValue()) + " Tc T* " + s;
        }
        return s;
    }

    @Override
    protected void showGlyph(Matrix trm, PDFont font, int code, Vector displacement) throws IOException {
        PDGraphicsState gs = getGraphicsState();
        RenderingMode mode = gs.getTextState().getRenderingMode();
        String text = font.toUnicode(code);
        if (getLevel() != 0 || mode == RenderingMode.NEITHER || text == null || text.isEmpty()) {
            return;
        }
        String name = font.getName() == null ? "" : font.getName();
        PDFontDescriptor fd = font.getFontDescriptor();
        CPDFEditTextArea.Style s = new CPDFEditTextArea.Style();
        s.family = CPDFEditTextArea.family(name);
        s.size = Math.abs(trm.getScalingFactorY());
        try {
            s.color = gs.getNonStrokingColor().toRGB() | 0xFF000000;
        } catch (IOException | RuntimeException e) {
            s.color = 0xFF000000;
        }
        s.alpha = (float) gs.getNonStrokeAlphaConstant();
        s.bold = name.contains("Bold") || (fd != null && (fd.isForceBold() || fd.getFontWeight() >= 600));
        s.italic = name.contains("Italic") || name.contains("Oblique") || (fd != null && fd.isItalic());
        s.mode = mode.intValue();
        float w = displacement.getX() * trm.getScalingFactorX() / text.length();
        for (int i = 0; i < text.length(); i++) {
            Glyph g = new Glyph();
            g.ch = new CPDFEditTextArea.Ch(text.charAt(i), s, trm.getTranslateX() + i * w, trm.getTranslateY(), w);
            g.op = op;
            glyphs.add(g);
        }
    }

    @Override
    public void drawImage(PDImage pdImage) {
        if (getLevel() == 0) {
            images.add(new Object[]{pdImage, getGraphicsState().getCurrentTransformationMatrix().clone(), op});
        }
    }

    private void point(float x, float y) {
        if (getLevel() != 0) {
            return;
        }
        if (pathStart < 0) {
            pathStart = op;
            bounds.set(x, y, x, y);
        } else {
            bounds.union(x, y);
        }
        current.setLocation(x, y);
    }

    @Override
    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        for (Point2D p : new Point2D[]{p1, p2, p3, p0}) {
            point((float) p.getX(), (float) p.getY());
        }
    }

    @Override
    public void moveTo(float x, float y) {
        point(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        point(x, y);
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        point(x1, y1);
        point(x2, y2);
        point(x3, y3);
    }

    @Override
    public Point2D getCurrentPoint() {
        return current;
    }

    @Override
    public void closePath() {
    }

    @Override
    public void endPath() {
        if (getLevel() == 0) {
            pathStart = -1;
        }
    }

    @Override
    public void clip(int windingRule) {
    }

    private void paint(boolean stroke) {
        if (getLevel() != 0 || pathStart < 0) {
            return;
        }
        Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
        float pad = Math.max(0.5f, stroke ? getGraphicsState().getLineWidth() * ctm.getScalingFactorX() / 2 : 0);
        RectF frame = new RectF(bounds.left - pad, bounds.bottom + pad, bounds.right + pad, bounds.top - pad);
        paths.add(new Object[]{frame, ctm.clone(), pathStart, op});
        pathStart = -1;
    }

    @Override
    public void strokePath() {
        paint(true);
    }

    @Override
    public void fillPath(int windingRule) {
        paint(false);
    }

    @Override
    public void fillAndStrokePath(int windingRule) {
        paint(true);
    }

    @Override
    public void shadingFill(COSName shadingName) {
    }
}
