/*
 * An EditText that places itself from a stored rectangle instead of the bounds its parent passes
 * in, and draws a stroked border over its text. setArea supplies the rectangle that both layout
 * and onDraw read. setBorderWidth and setBorderColor configure the shared border paint.
 * setSingleLine records the mode that setAlign uses to pick vertical gravity, so it should be
 * called before setAlign.
 */
package com.bririzo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public class CPDFEditText extends AppCompatEditText {

    /**
     * The caller's rectangle is kept by reference, so changing it later changes the next layout
     * and border.
     */
    private RectF area = new RectF();

    /**
     * Reused by every draw so onDraw allocates nothing.
     */
    private final RectF rectF = new RectF();

    private Paint borderPaint;

    private boolean isSingleLine;

    public CPDFEditText(@NonNull Context context) {
        super(context);
        initView();
    }

    public CPDFEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CPDFEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setPadding(0, 0, 0, 0);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        // Makes sure onDraw runs so the border is painted.
        setWillNotDraw(false);
    }

    public void setArea(RectF area) {
        this.area = area;
    }

    public RectF getArea() {
        return area;
    }


    /**
     * The alpha argument replaces the color's own alpha and is expected to be 0 to 255; for
     * example, color 0x80FF0000 with alpha 255 gives 0xFFFF0000.
     */
    public void setBgColor(int color, int alpha) {
        if (alpha > 0) {
            // 去掉透明度前缀
            int rgb = color & 0xFFFFFF;
            // 添加透明度前缀
            setBackgroundColor((alpha << 24) | rgb);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setBorderWidth(float borderWidth) {
        borderPaint.setStrokeWidth(borderWidth);
    }

    public void setBorderColor(int borderColor) {
        // For example, 0x40336699 has alpha 0x40, which is nonzero, so it is drawn as 0xFF336699.
        int alpha = (borderColor >> 24) & 0xFF;
        if (alpha == 0) {
            borderPaint.setColor(Color.TRANSPARENT);
        } else {
            // any visible border is drawn fully opaque
            borderPaint.setColor(borderColor | 0xFF000000);
        }
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        // setAlign reads this flag, so the recorded mode must match what was passed to the
        // superclass.
        isSingleLine = singleLine;
    }

    public void setAlign(Layout.Alignment align) {
        // Any other alignment value leaves the gravity unchanged.
        switch (align){
            case ALIGN_OPPOSITE:
                if (isSingleLine){
                    setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }else {
                    setGravity(Gravity.RIGHT | Gravity.TOP);
                }
                break;
            case ALIGN_CENTER:
                if (isSingleLine){
                    setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }else {
                    setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                }
                break;
            case ALIGN_NORMAL:
                if (isSingleLine){
                    setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }else {
                    setGravity(Gravity.LEFT);
                }
                break;
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // the view always takes its bounds from area, ignoring the given ones
        measure(MeasureSpec.makeMeasureSpec((int) area.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) area.height(), MeasureSpec.UNSPECIFIED));
        // Edges are rounded outward so fractional bounds are fully covered; for example, left 10.4
        // and right 50.6 lay out from 10 to 51.
        super.layout((int) Math.floor(area.left), (int) Math.floor(area.top),
                (int) Math.ceil(area.right), (int) Math.ceil(area.bottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Offsetting by the scroll keeps the border fixed on the visible bounds while the text
        // scrolls.
        canvas.translate(getScrollX(), getScrollY());
        rectF.set(0, 0, area.width(), area.height());
        // A zero stroke width would draw a hairline in Paint, so width 0 is taken to mean no
        // border.
        if (borderPaint.getStrokeWidth() > 0) {
            canvas.drawRect(rectF, borderPaint);
        }
        canvas.restore();
    }
}
