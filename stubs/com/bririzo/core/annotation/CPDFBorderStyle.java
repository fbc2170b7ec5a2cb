// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation;

/** Border of a line, square, circle or free text: style, width and dash pattern. */
public class CPDFBorderStyle {

    public enum Style {
        SOLID(0), DASHED(1);

        public final int id;

        Style(int id) {
            this.id = id;
        }

        public static Style valueOf(int id) {
            return id == 1 ? DASHED : SOLID;
        }
    }

    private Style style = Style.SOLID;
    private float borderWidth = 1f;
    private float[] dashArr = new float[0];

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public float[] getDashArr() {
        return dashArr.clone();
    }

    public void setDashArr(float[] dashArr) {
        this.dashArr = dashArr == null ? new float[0] : dashArr.clone();
    }

    boolean isDashed() {
        return style.id == 1 && dashArr.length > 0;
    }

    CPDFBorderStyle copy() {
        CPDFBorderStyle c = new CPDFBorderStyle();
        c.style = style;
        c.borderWidth = borderWidth;
        c.dashArr = dashArr.clone();
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CPDFBorderStyle)) {
            return false;
        }
        CPDFBorderStyle b = (CPDFBorderStyle) o;
        return b.style.id == style.id && b.borderWidth == borderWidth && java.util.Arrays.equals(b.dashArr, dashArr);
    }

    @Override
    public int hashCode() {
        return style.id * 31 + Float.floatToIntBits(borderWidth);
    }
}
