// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A stamp: a standard stamp, a text stamp, an image (a file or a bitmap) or a digital stamp. The
 * appearance is drawn upright in the rect, whatever the rotation.
 */
public class CPDFStampAnnotation extends CPDFAnnotation {

    public enum StampType {
        UNKNOWN_STAMP, STANDARD_STAMP, TEXT_STAMP, IMAGE_STAMP, DIGITAL_STAMP
    }

    public enum StandardStamp {
        ACCEPTED, REJECTED, PRIVATEACCEPTED, PRIVATEREJECTED, PRIVATERADIOMARK
    }

    public static class TextStamp {
        private final String content;

        public TextStamp(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }

    public static class DigitalStamp {
    }

    private StampType stampType = StampType.UNKNOWN_STAMP;
    private StandardStamp standardStamp;
    private TextStamp textStamp;
    private DigitalStamp digitalStamp;
    private String imagePath;
    private String imageSourcePath;
    private Bitmap apBitmap;
    private boolean signature;
    private boolean shouldUpdateAp;
    private int apRotation = -1;

    @Override
    public Type getType() {
        return Type.STAMP;
    }

    public StampType getStampType() {
        return stampType;
    }

    public StandardStamp getStandardStamp() {
        return standardStamp;
    }

    public TextStamp getTextStamp() {
        return textStamp;
    }

    public DigitalStamp getDigitalStamp() {
        return digitalStamp;
    }

    /** The appearance is drawn upright in the view, so the library may size the box upright too. */
    public boolean isAllowCorrectAnnotationAp() {
        return true;
    }

    /** Also gives the stamp its natural size (these symbols are square), keeping its left bottom corner. */
    public void setStandardStamp(StandardStamp standardStamp) {
        if (standardStamp != null && willSet(standardStamp != this.standardStamp)) {
            this.standardStamp = standardStamp;
            stampType = StampType.STANDARD_STAMP;
            resize(40, 40);
        }
    }

    public void setTextStamp(TextStamp textStamp) {
        if (textStamp != null && willSet(textStamp != this.textStamp)) {
            this.textStamp = textStamp;
            stampType = StampType.TEXT_STAMP;
            String text = textStamp.getContent() == null ? "" : textStamp.getContent();
            resize(Math.max(60, 12 * text.length() + 20), 40);
        }
    }

    public void setDigitalStamp(DigitalStamp digitalStamp) {
        if (digitalStamp != null && willSet(digitalStamp != this.digitalStamp)) {
            this.digitalStamp = digitalStamp;
            stampType = StampType.DIGITAL_STAMP;
        }
    }

    /** Uses the image file at path as the appearance; false if it can't be read. */
    public boolean setImageStamp(String path) {
        if (path == null || !new File(path).canRead() || !willSet(!path.equals(imagePath))) {
            return false;
        }
        imagePath = path;
        apBitmap = null;
        stampType = StampType.IMAGE_STAMP;
        return true;
    }

    public boolean updateApWithBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !willSet(bitmap != apBitmap)) {
            return false;
        }
        apBitmap = bitmap;
        imagePath = null;
        if (stampType == StampType.UNKNOWN_STAMP) {
            stampType = StampType.IMAGE_STAMP;
        }
        apRotation = getRotation();
        return true;
    }

    public boolean updateApWithBitmapFitXY(Bitmap bitmap, boolean fitXY) {
        return updateApWithBitmap(bitmap);
    }

    public void setStampImageSourcePath(String path) {
        if (willSet(!java.util.Objects.equals(path, imageSourcePath))) {
            imageSourcePath = path;
        }
    }

    @Override
    public String getStampImageSourcePath() {
        return imageSourcePath;
    }

    @Override
    public boolean hasImageAppearance() {
        return apBitmap != null || imagePath != null;
    }

    public void setStampSignature(boolean signature) {
        if (willSet(signature != this.signature)) {
            this.signature = signature;
        }
    }

    /** The next updateAp draws the appearance anew at the current rotation. */
    public void setShouldUpdateAp(boolean shouldUpdateAp) {
        this.shouldUpdateAp = shouldUpdateAp;
    }

    @Override
    public boolean updateAp() {
        if (valid && (shouldUpdateAp || apRotation < 0)) {
            apRotation = getRotation();
            shouldUpdateAp = false;
        }
        return valid;
    }

    /** Rotation the appearance was made at, or -1 before it is made. */
    @Override
    public int getStampBaseApRotationDegrees() {
        return apRotation;
    }

    /** Moves and scales the vertices and the source rect along with the rect. */
    @Override
    public boolean setRect(RectF rect) {
        RectF old = this.rect;
        if (!super.setRect(rect)) {
            return false;
        }
        vertices = vertices == null ? null : mapPoints(vertices, old, this.rect);
        if (sourceRect != null) {
            PointF[] corners = mapPoints(new PointF[]{new PointF(sourceRect.left, sourceRect.top),
                    new PointF(sourceRect.right, sourceRect.bottom)}, old, this.rect);
            sourceRect = new RectF(corners[0].x, corners[0].y, corners[1].x, corners[1].y);
        }
        return true;
    }

    public boolean setRect(RectF rect, boolean keepVertices) {
        return setRect(rect);
    }

    private void resize(float width, float height) {
        float left = Math.min(rect.left, rect.right);
        float bottom = Math.min(rect.top, rect.bottom);
        rect = pageRect(left, bottom, left + width, bottom + height);
    }

    @Override
    protected void drawAppearance(Graphics2D g, AffineTransform toPixels, int w, int h, AppearanceType appearanceType) {
        if (apBitmap != null && !apBitmap.isRecycled()) {
            drawBitmap(g, apBitmap, w, h);
            return;
        }
        if (imagePath != null) {
            try {
                BufferedImage image = ImageIO.read(new File(imagePath));
                if (image != null) {
                    g.drawImage(image, 0, 0, w, h, null);
                    return;
                }
            } catch (IOException ignored) {
                // drawn as a plain stamp below
            }
        }
        String text = textStamp != null ? textStamp.getContent() : standardStamp != null ? standardStamp.name() : null;
        float scale = (float) Math.abs(toPixels.getScaleY());
        g.setColor(awtColor(color, alpha));
        g.setStroke(stroke(2 * scale, null));
        g.draw(new RoundRectangle2D.Float(scale, scale, w - 2 * scale, h - 2 * scale, 8 * scale, 8 * scale));
        drawText(g, text, "Helvetica-Bold", Math.min(h * 0.5f, 18 * scale), awtColor(color, alpha), 1, 0, 0, w, h, true);
    }
}
