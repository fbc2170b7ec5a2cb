/*
 * Wraps a form-field widget annotation in the reader. It decides what a tap on the field means,
 * using an external behavior provider first and then the reader's view mode. It paints a tinted
 * background under the field when form-field highlighting is on. It also writes a moved or resized
 * rect back to the PDF widget on a worker job and refreshes radio button groups across the
 * attached page views. onInit has to run before drawing, because that is where both paints are
 * created.
 */
package com.bririzo.ui.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.proxy.CPDFAnnotDefaultImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.CPDFReaderView.TouchMode;
import com.bririzo.ui.reader.CPDFReaderView.ViewMode;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFWidgetDefaultImpl extends CPDFAnnotDefaultImpl {
    /**
     * Fill paint used only for fields without a fill color; it multiplies the form background tint
     * onto the page.
     */
    private Paint paint;
    /**
     * Fill paint used only for fields that have a fill color; it draws the highlight color over
     * the content with normal SRC_OVER blending.
     */
    private Paint paintHighlight;

    /**
     * A null result means the provider gave no answer, and callers then fall back to their own
     * view-mode logic.
     */
    @Nullable
    private CPDFReaderView.CheckFocusType getWidgetClickBehaviorFromProvider(@NonNull CPDFReaderView reader) {
        CPDFReaderView.CheckFocusType type = getClickBehaviorFromProvider(reader);
        if (type == CPDFReaderView.CheckFocusType.ANNOTATION_EDIT) {
            // Widget 不支持 ANNOTATION_EDIT，改为返回 NONE
            type = CPDFReaderView.CheckFocusType.NONE;
        }
        return type;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        // onDrawBg relies on the paints created here, so drawing before onInit would have no
        // paints to use.
        initPaint(((View) readerView).getContext());
    }

    private void initPaint(Context context) {
        int color = ContextCompat.getColor(context, R.color.reader_form_pre_bg);
        // Compositing over white flattens any alpha in the resource color to an opaque tint.
        // MULTIPLY then darkens only by that tint, so white page areas take the tint and dark text
        // stays dark.
        color = ColorUtils.compositeColors(color, Color.WHITE);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        paint.setColor(color);
        paintHighlight = new Paint();
        paintHighlight.setStyle(Paint.Style.FILL);
        paintHighlight.setAntiAlias(true);
        paintHighlight.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paintHighlight.setColor(ContextCompat.getColor(context, R.color.reader_form_pre_bg_highlight));
    }

    /**
     * True only when both the fill and border colors are the int 0. An ARGB value of 0 is fully
     * transparent black.
     */
    private boolean isNoBorderAndNoBg() {
        CPDFWidget widget = (CPDFWidget) pdfAnnotation;
        int fillColor = widget.getFillColor();
        int borderColor = widget.getBorderColor();
        if (fillColor == 0 && borderColor == 0) {
            return true;
        }
        return false;
    }

    /**
     * Any nonzero fill value counts as a background, even one whose alpha is 0 but whose RGB bits
     * are set.
     */
    private boolean haveBg() {
        CPDFWidget widget = (CPDFWidget) pdfAnnotation;
        int fillColor = widget.getFillColor();
        if (fillColor == 0) {
            return false;
        }
        return true;
    }

    /**
     * With no field name, only this widget's appearance is regenerated. Otherwise every
     * CPDFPageView child of the reader refreshes the widgets in the group with that name, so only
     * page views currently attached as children are reached.
     */
    protected void refreshRadioGroupWidgets(CPDFRadiobuttonWidget widget) {
        if (null == widget || null == readerView) {
            return;
        }
        String fieldName = widget.getFieldName();
        if (null == fieldName || fieldName.length() == 0) {
            widget.updateAp();
            return;
        }
        for (int i = 0; i < ((ViewGroup) readerView).getChildCount(); i++) {

            if (((ViewGroup) readerView).getChildAt(i) instanceof CPDFPageView) {
                ((CPDFPageView) ((ViewGroup) readerView).getChildAt(i)).refreshRadioGroupWidgets(fieldName);
            }
        }

    }

    @Override
    public CPDFReaderView.CheckFocusType checkFocusType() {
        if (readerView == null) {
            return CPDFReaderView.CheckFocusType.NONE;
        }
        CPDFReaderView reader = (CPDFReaderView) readerView;

        // Check external behavior provider
        CPDFReaderView.CheckFocusType type = getWidgetClickBehaviorFromProvider(reader);
        if (type != null) {
            return type;
        }

        // Default logic
        ViewMode viewMode = reader.getViewMode();
        if (viewMode == ViewMode.FORM || viewMode == ViewMode.ALL) {
            return CPDFReaderView.CheckFocusType.FORM_EDIT;
        } else if (viewMode == ViewMode.VIEW) {
            return CPDFReaderView.CheckFocusType.FORM_FILL;
        } else if (viewMode == ViewMode.ANNOT) {
            if (reader.getCurrentFocusedType() == CPDFAnnotation.Type.UNKNOWN) {
                return CPDFReaderView.CheckFocusType.FORM_FILL;
            } else {
                return CPDFReaderView.CheckFocusType.NONE;
            }
        } else {
            onErrorWarn(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT_FORM);
            return CPDFReaderView.CheckFocusType.NONE;
        }
    }

    @Override
    public boolean checkFocusable() {
        if (readerView == null) {
            return false;
        }
        CPDFReaderView reader = (CPDFReaderView) readerView;

        // Check external behavior provider
        CPDFReaderView.CheckFocusType type = getWidgetClickBehaviorFromProvider(reader);
        if (type != null) {
            return type == CPDFReaderView.CheckFocusType.FORM_EDIT;
        }

        // Default logic
        ViewMode viewMode = reader.getViewMode();
        if (viewMode == ViewMode.FORM || viewMode == ViewMode.ALL) {
            return true;
        } else {
            onErrorWarn(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT_FORM);
            return false;
        }
    }

    /**
     * Editing is allowed only in the ADD_ANNOT and BROWSE touch modes.
     */
    protected boolean canEditWidget() {
        if (readerView == null) {
            return false;
        }
        CPDFReaderView pdfReader = (CPDFReaderView) readerView;
        return pdfReader.getTouchMode() == TouchMode.ADD_ANNOT
                || pdfReader.getTouchMode() == TouchMode.BROWSE;
    }

    /**
     * Nothing is drawn while the field is focused, when it is read-only, or when the reader's
     * form-field highlight flag is off. The area is scaled into a new rect on each draw, so the
     * stored area stays in unscaled coordinates.
     */
    protected void onDrawBg(Canvas canvas, float scale) {
        if (isFocused()) {
            return;
        }
        if (pdfAnnotation.isReadOnly()) {
            return;
        }

        if (haveBg()) {
            if (((CPDFReaderView) readerView).isFormFieldHighlight()) {
                RectF tempRectf = new RectF();
                TMathUtils.scaleRectF(area, tempRectf, scale);
                canvas.drawRect(tempRectf, paintHighlight);
            }
        } else {
            if (((CPDFReaderView) readerView).isFormFieldHighlight()) {
                RectF tempRectf = new RectF();
                TMathUtils.scaleRectF(area, tempRectf, scale);
                canvas.drawRect(tempRectf, paint);
            }
        }
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float matrixScale) {
        super.onDraw(context, canvas, matrixScale);
        // The background is drawn after the base drawing, so it lands on top of whatever the base
        // class painted.
        onDrawBg(canvas, matrixScale);
    }

    @Override
    protected void updateAnnotAttr( ) {
        if (readerView == null) {
            return;
        }
        // Cancelling the pending job first means only the latest rect gets written, so rapid
        // successive updates collapse into one.
        readerView.cancelJob(updateAnnotAttrTask);
        updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // The job runs later, so every field it needs is checked again here, since any of
                // them may have been cleared in the meantime.
                if (readerView == null || pageView == null || pdfPage == null || area == null || area.isEmpty() || pdfAnnotation == null) {
                    return false;
                }
                RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageSize.isEmpty()) {
                    return false;
                }
                // area is held in unzoomed page-view coordinates. It is mapped into PDF page space
                // using the page's unzoomed size and the crop mode.
                RectF realRectF = pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), area);
                CPDFWidget widget = (CPDFWidget) pdfAnnotation;
                if (widget.setRect(realRectF)) {
                    // An unsigned signature field regenerates its appearance, while a signed one
                    // keeps its existing appearance. Either way the change is reported. Other
                    // widgets report a change only when updateAp returns true.
                    if (widget.getWidgetType() == CPDFWidget.WidgetType.Widget_SignatureFields) {
                        if (!((CPDFSignatureWidget)widget).isSigned()) {
                            widget.updateAp();
                        }
                        onAnnotAttrChange();
                    } else if (widget.updateAp()) {
                        onAnnotAttrChange();
                    }
                    // true whenever setRect succeeds, even if updateAp fails, so the page still
                    // redraws.
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPostExecute(Boolean result) {
                if (result && pageView != null) {
                    pageView.invalidate();
                }
            }
        };
        readerView.equeueJob(updateAnnotAttrTask);
    }
}
