// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Objects;

/** Default appearance of text: font name, size and colour. */
public class CPDFTextAttribute {

    private String fontName;
    private float fontSize;
    private int color;

    public CPDFTextAttribute(String fontName, float fontSize, int color) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public CPDFTextAttribute clone() {
        return new CPDFTextAttribute(fontName, fontSize, color);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CPDFTextAttribute)) {
            return false;
        }
        CPDFTextAttribute a = (CPDFTextAttribute) o;
        return Objects.equals(a.fontName, fontName) && a.fontSize == fontSize && a.color == color;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fontName, fontSize, color);
    }

    /** Maps PostScript-like font names (Helvetica-BoldOblique ...) to styles and typefaces. */
    public static class FontNameHelper {

        public enum FontType {
            Helvetica
        }

        public static String obtainFontName(FontType fontType, boolean bold, boolean italic) {
            if (!bold && !italic) {
                return fontType.name();
            }
            return fontType.name() + "-" + (bold ? "Bold" : "") + (italic ? "Oblique" : "");
        }

        public static boolean isBold(String fontName) {
            return fontName != null && fontName.contains("Bold");
        }

        public static boolean isItalic(String fontName) {
            return fontName != null && (fontName.contains("Italic") || fontName.contains("Oblique"));
        }

        public static Typeface getTypeface(Context context, String fontName) {
            Typeface family = Typeface.SANS_SERIF;
            if (fontName != null && fontName.startsWith("Courier")) {
                family = Typeface.MONOSPACE;
            } else if (fontName != null && fontName.startsWith("Times")) {
                family = Typeface.SERIF;
            }
            int style = (isBold(fontName) ? Typeface.BOLD : 0) | (isItalic(fontName) ? Typeface.ITALIC : 0);
            return Typeface.create(family, style);
        }
    }
}
