/*
 * Shows a bitmap inside a circle with a soft black shadow around it. update() stores the bitmap
 * and target rectangle, rebuilds a circular clip path centred on that rectangle with half its
 * width as radius, and requests a redraw. onDraw then paints the shadowed circle and draws the
 * bitmap scaled into the rectangle, clipped to the circle. Nothing is drawn until update()
 * supplies a bitmap that has not been recycled.
 */
package com.bririzo.ui.widget.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class CPDFSelectionMagnifierView extends View {

    private Context context;
    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Paint shadowPaint;
    private RectF showArea;
    private Path path = new Path();

    public CPDFSelectionMagnifierView(Context context) {
        super(context);
        initView(context);
    }

    public CPDFSelectionMagnifierView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CPDFSelectionMagnifierView(Context context, @Nullable AttributeSet attrs,
        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Software rendering is used because hardware-accelerated canvases may skip the shadow
        // layer when drawing shapes rather than text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        bitmapPaint = new Paint();
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAntiAlias(true);
        showArea = new RectF();
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void update(Bitmap bitmap, RectF showArea){
        this.bitmap = bitmap;
        // The rectangle's values are copied into the view's own RectF, so later changes to the
        // caller's rectangle do not move the lens until update() is called again.
        this.showArea.set(showArea);
        path.reset();
        // The radius comes from the width only, so a rectangle taller than it is wide is not
        // filled top to bottom.
        path.addCircle(showArea.centerX(), showArea.centerY(), showArea.width()/2, Path.Direction.CW);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(bitmap != null && !bitmap.isRecycled()){
            canvas.save();
            shadowPaint.setShadowLayer(10f,0f, 0f, Color.BLACK);
            canvas.drawCircle(showArea.centerX(), showArea.centerY(), showArea.width()/2, shadowPaint);
            canvas.restore();
            // The shadow circle is drawn before the clip is applied, so its blur outside the
            // circle stays visible while the bitmap is confined to the circle.
            canvas.clipPath(path);
            // A null source rectangle draws the whole bitmap, stretched to fill showArea.
            canvas.drawBitmap(bitmap, null, showArea, bitmapPaint);
        }
    }
}
