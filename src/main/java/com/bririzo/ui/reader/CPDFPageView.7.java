package com.bririzo.ui.reader;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.proxy.form.CPDFTextWidgetImpl;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.widget.CPDFEditText;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;
import java.util.concurrent.CopyOnWriteArrayList;

public class CPDFPageView extends PageView implements CPDFEditPage.EditUndoRedoCallback {

    private static volatile int pendingRefresh = 0;
    private final long nativeHandle;
    private volatile CopyOnWriteArrayList<CPDFBaseAnnotImpl> annotImpls;
    private volatile CopyOnWriteArrayList<CPDFEditArea> editAreas;
    private boolean annotsDirty;
    private CPDFEditText editText;
    private TextPaint textPaint;
    private InputMethodManager inputMethodManager;

    private IEditSelectionHelper editSelectionHelper;
    private RectF tempRect2 = new RectF();

    private CPDFReaderAttribute readerAttribute = null;
    private PointF downPoint = null;
    private TextWatcher textWatcher;
    private boolean freetextDraftActive;
    private CPDFTextAttribute draftAttribute;
    private CPDFFreetextAnnotation.Alignment draftAlignment;
    private int draftAlpha;

    public void createInputBox(CPDFBaseAnnotImpl baseAnnot, IContextMenuShowListener.ContextMenuType type) {
        if (parentView == null) {
            return;
        }
        if (baseAnnot == null) {
            return;
        }
        CPDFAnnotation annotation = baseAnnot.onGetAnnotation();
        if (annotation == null) {
            return;
        }

        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
        }

        if (pdfPage == null) {
            pdfPage = pdfDocument.pageAtIndex(pageNum);
            if (pdfPage == null) {
                return;
            }
        }
        RectF pageSize = parentView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        RectF rect = new RectF();
        // The annotation rect is mapped from page space into the unzoomed page size, then scaled
        // by the current zoom. At zoom 2, a 100 px wide unzoomed rect becomes 200 px.
        rect.set(pdfPage.convertRectFromPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), annotation.getRect()));
        TMathUtils.scaleRectF(rect, rect, scaleValue);

        ensureEditTextAttached();

        if (annotation instanceof CPDFTextWidget) {
            baseAnnot.setVisible(false);
            RectF area = rect;
            CPDFTextWidget tf = (CPDFTextWidget) annotation;


            editText.setArea(area);
            int mFillColor = tf.getFillColor();
            // A fill color of 0 is replaced with a fixed opaque background, so the edit box never
            // draws transparent over the page.
            if(mFillColor == 0) {
                mFillColor = Color.parseColor("#FFE9EAFC");
            }
            editText.setBgColor(mFillColor, 0xFF);
            editText.setBorderColor(tf.getBorderColor());
            editText.setBorderWidth(tf.getBorderWidth());
            // OR-ing 0xFF000000 forces full alpha whatever alpha the widget's font color carries.
            editText.setTextColor(tf.getFontColor() | 0xFF000000);
            editText.setTypeface(CPDFTextAttribute.FontNameHelper.getTypeface(getReaderView().getContext(), tf.getFontName()));
            if (! tf.isMultiLine()) {
                // This cast assumes every text widget arrives wrapped in a CPDFTextWidgetImpl; any
                // other wrapper throws here.
                float realHeight = ((CPDFTextWidgetImpl)baseAnnot).getstaticLayoutHeight();
                // Centers single-line text vertically using (box height − laid-out height × zoom)
                // / 2. For a 40 px box, layout height 10 and zoom 2, the padding is (40 − 20) / 2
                // = 10 px. The int cast truncates.
                int padding = (int)((area.bottom - area.top - realHeight * scaleValue) / 2);
                editText.setPadding(0, padding, 0, 0);
            }
            CPDFTextAlignment textAlignment = tf.getTextAlignment();
            Layout.Alignment align;
            switch (textAlignment) {
                case LEFT:
                    align = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case CENTER:
                    align = Layout.Alignment.ALIGN_CENTER;
                    break;
                case RIGHT:
                    align = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                default:
                    align = Layout.Alignment.ALIGN_NORMAL;
                    break;
            }

            editText.setSingleLine(! tf.isMultiLine());
            editText.setAlign(align);
            editText.setText(tf.getText());
            int inputType = editText.getInputType();
            if (tf.isPassword()) {
                editText.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            if (! tf.isMultiLine()) {
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            editText.setVisibility(View.VISIBLE);
            float fontSize = tf.getFontSize();
            // A size within 0.5 of zero is treated as unset. It becomes 12 and is also written
            // back to the widget.
            if (Math.abs(fontSize) < 0.5) {
                fontSize = 12;
                tf.setFontSize(12);
            }
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * scaleValue);

            if (! baseAnnot.onGetAnnotation().isReadOnly()) {
                textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                };
                editText.addTextChangedListener(textWatcher);
            }
            // Losing focus is the commit point: the text is copied into the widget, the appearance
            // is regenerated and the annotation is shown again.
            editText.setOnFocusChangeListener((view, hasFocus) -> {
                showOrHideSoftKeyboard(hasFocus);
                if (! hasFocus) {
                    baseAnnot.setVisible(true);
                    tf.setText(editText.getText().toString());
                    baseAnnot.isDirty = true;
                    tf.updateAp();
                    baseAnnot.onAnnotAttrChange();
                    CPDFPageView.this.invalidate();
                }
            });
            // Done removes annotation focus, which fires the focus listener above and commits.
            // Returning false leaves the IME's default handling in place.
            editText.setOnEditorActionListener((textView, action, event) -> {
                if (action == EditorInfo.IME_ACTION_DONE) {
                    if (parentView instanceof CPDFReaderView) {
                        ((CPDFReaderView) parentView).removeAllAnnotFocus();
                    }
                }
                return false;
            });
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            CPDFPageView.this.requestLayout();
            CPDFPageView.this.invalidate();
            // Focus and cursor placement are posted so they run after the layout requested just
            // above.
            post(() -> {
                editText.requestFocus();
                editText.setSelection(editText.getText().toString().length());
            });
        } else if (annotation instanceof CPDFFreetextAnnotation) {
            // Editing an existing free text clears the draft flag, so commitFreetextDraft does
            // nothing for this session.
            freetextDraftActive = false;
            baseAnnot.setVisible(false);
            CPDFFreetextAnnotation textAnnot = (CPDFFreetextAnnotation) annotation;
            applyTextStyle(textAnnot.getFreetextDa(), textAnnot.getFreetextAlignment(), textAnnot.getAlpha());
            editText.setVisibility(View.VISIBLE);
            editText.setText(textAnnot.getContent());
            editText.setSelection(editText.getText().toString().length());
            updateTextEditorBounds(rect);

            textWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Bounds are recomputed on every edit, always anchored at the original
                    // annotation rect.
                    updateTextEditorBounds(rect);
                }
            };
            editText.addTextChangedListener(textWatcher);
            editText.setOnFocusChangeListener((view, hasFocus) -> {
                showOrHideSoftKeyboard(hasFocus);
                if (!hasFocus) {
                    if (parentView == null) {
                        return;
                    }
                    baseAnnot.setVisible(true);
                    CPDFAnnotation annot = baseAnnot.onGetAnnotation();
                    if (annot == null) {
                        return;
                    }
                    if (!annot.isValid()) {
                        return;
                    }
                    String rawText = editText.getText().toString();
                    // Emoji are stripped before saving. If nothing is left, the annotation is
                    // deleted rather than saved empty.
                    String text = CPDFTextUtils.filterEmoji(rawText);
                    if (TextUtils.isEmpty(text)) {
                        deleteAnnotation(baseAnnot);
                        return;
                    }
                    RectF pageNoZoomSize = parentView.getPageNoZoomSize(getPageNum());
                    if (pageNoZoomSize.isEmpty()) {
                        return;
                    }
                    if (pdfPage == null) {
                        pdfPage = pdfDocument.pageAtIndex(pageNum);
                        if (pdfPage == null) {
                            return;
                        }
                    }
                    // Trailing spaces give the measured editor area some slack before it is mapped back to the page.
                    editText.setText(rawText + "   ");
                    updateTextEditorBounds(rect);
                    RectF pageRect = new RectF();
                    pageRect.set(editText.getArea());
                    // Undoing the zoom before converting to page space: at zoom 2, a 200 px wide
                    // editor area becomes 100 px.
                    TMathUtils.scaleRectF(pageRect, pageRect, 1 / scaleValue);
                    pageRect.set(pdfPage.convertRectToPage(parentView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), pageRect));

                    // The stored content is the filtered text, not the space-padded editor text.
                    textAnnot.setContentAndRect(text, pageRect);
                    annot.updateAp();
                    baseAnnot.onAnnotAttrChange();
                    annot.enableListenAttrChanged();
                }
                CPDFPageView.this.invalidate();
            });
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            CPDFPageView.this.requestLayout();
            CPDFPageView.this.invalidate();
            post(() -> {
                editText.requestFocus();
            });
            if (type == IContextMenuShowListener.ContextMenuType.FreeTextEdit) {
                showAnnotContextMenu(baseAnnot, IContextMenuShowListener.ContextMenuType.FreeTextEdit);
            }
        }
    }

    public void createFreetextDraftInputBox(float pdfX, float pdfY, CPDFTextAttribute attribute,
            CPDFFreetextAnnotation.Alignment alignment, int alpha) {
        if (parentView == null || attribute == null || alignment == null) {
            return;
        }
        ensureEditTextAttached();
        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
        }
        // Listeners from any previous box are detached first, so later focus changes here cannot
        // commit an older annotation.
        editText.removeTextChangedListener(textWatcher);
        textWatcher = null;
        editText.setOnFocusChangeListener(null);

        // The draft starts as a zero-size rect at the tap point, and the editor bounds grow from
        // it as text is typed.
        RectF area = new RectF(pdfX, pdfY, pdfX, pdfY);
        // The draft works on a clone, so later changes to the caller's attribute do not restyle
        // it.
        CPDFTextAttribute draftTextAttribute = attribute.clone();
        // Alpha is clamped to 0..255: 300 becomes 255 and -5 becomes 0.
        int draftAlphaValue = Math.max(0, Math.min(255, alpha));
        draftAttribute = draftTextAttribute;
        draftAlignment = alignment;
        draftAlpha = draftAlphaValue;

        applyTextStyle(draftTextAttribute, alignment, draftAlphaValue);
        editText.setOnEditorActionListener((textView, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                if (parentView instanceof CPDFReaderView) {
                    ((CPDFReaderView) parentView).removeAllAnnotFocus();
                }
            }
            return false;
        });
        editText.setText("");
        editText.setVisibility(View.VISIBLE);
        updateTextEditorBounds(area);
        // The draft counts as active only once the editor is visible and sized.
        freetextDraftActive = true;

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateTextEditorBounds(area);
            }
        };
        editText.addTextChangedListener(textWatcher);
        editText.setOnFocusChangeListener((view, hasFocus) -> {
            showOrHideSoftKeyboard(hasFocus);
            if (!hasFocus) {
                // The commit uses the values captured when the draft began, not the draft fields,
                // which cancelFreetextDraft may have cleared.
                commitFreetextAnnotation(draftTextAttribute, alignment, draftAlphaValue);
            }
            CPDFPageView.this.invalidate();
        });
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        CPDFPageView.this.requestLayout();
        CPDFPageView.this.invalidate();
        // Focus is requested at once, and again after layout if the first request did not take.
        editText.requestFocus();
        post(() -> {
            if (editText.getVisibility() == View.VISIBLE && !editText.hasFocus()) {
                editText.requestFocus();
            }
        });
    }

    public void commitFreetextDraft() {
        CPDFTextAttribute attribute = draftAttribute;
        CPDFFreetextAnnotation.Alignment alignment = draftAlignment;
        // A commit happens only while a draft is active and both style values are still set.
        if (!freetextDraftActive || attribute == null || alignment == null) {
            return;
        }
        commitFreetextAnnotation(attribute, alignment, draftAlpha);
    }

    public void cancelFreetextDraft() {
        if (!freetextDraftActive) {
            return;
        }
        freetextDraftActive = false;
        draftAttribute = null;
        draftAlignment = null;
        hideTextEditor();
    }

    /**
     * If the box had focus, clearing it fires the focus listener that is still attached, so a
     * pending edit is committed before the box is hidden.
     */
    public void cancelInput() {
        if (editText != null) {
            editText.removeTextChangedListener(textWatcher);
            editText.clearFocus();
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setVisibility(View.GONE);
        }
    }

    public void showOrHideSoftKeyboard(boolean show) {
        if (inputMethodManager != null) {
            if(show) {
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            } else {
                inputMethodManager.hideSoftInputFromWindow(CPDFPageView.this.getWindowToken(), 0);
            }
        }
    }


    protected void setCurrentFocusArea(CPDFEditArea editArea) {
        EditPageHelper editPageHelper = getEditPageHelper();
        if (editPageHelper == null) {
            return;
        }
        // The context menu helper is bound to this page only when focus moves from no area to an
        // area.
        if (editPageHelper.getFocusArea() == null) {
            if (editArea != null) {
                // This cast assumes the parent is a CPDFReaderView whenever an edit page helper
                // exists.
                CPDFContextMenuShowHelper contextMenuShowHelper = (CPDFContextMenuShowHelper) ((CPDFReaderView) parentView).getContextMenuShowListener();
                if (contextMenuShowHelper != null) {
                    contextMenuShowHelper.setPageView(this);
                }
            }
        }
        editPageHelper.setFocusArea(editArea);
    }

    protected void refreshEditState() {
        EditPageHelper editPageHelper = getEditPageHelper();
        if (editPageHelper != null) {
            editPageHelper.reset();
            editPageHelper.refresh();
            if (editPageHelper.getFocusArea() != null) {
                editPageHelper.updateFocusState(11);
            }
        }
        loadEditAreas(false);
        if (editSelectionHelper != null) {
            editSelectionHelper.updateSelections();
        }
        invalidate();
        // Removing before posting keeps at most one refresh task queued, however often this is
        // called.
        CPDFPageView.this.removeCallbacks(refreshEditTask);
        CPDFPageView.this.post(refreshEditTask);
    }

    @Override
    public void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo) {
        CPDFReaderView cpdfReaderView = getReaderView();
        if (cpdfReaderView == null) {
            return;
        }
        cpdfReaderView.getEditManager().onUndoRedoCallback(pageIndex, canUndo, canRedo);
    }

    @Override
    public void onUpdateUI(int pageIndex) {
        // pendingRefresh is static, so it counts update requests across every page view. The
        // refresh runs now only when an update is due, otherwise it is scheduled.
        pendingRefresh ++;
        if (isUpdateDue(10L, true)) {
            refreshChildEditPage(pageIndex);
        } else {
            scheduleRefresh(pageIndex, false);
        }
    }

    @Override
    public void onUpdateMarkUp(int pageIndex) {
        // A markup change is routed to the page view currently showing pageIndex. This view marks
        // itself only when no such child is found.
        ReaderView readerView = getReaderView();
        CPDFPageView pageView = null;
        if (readerView != null) {
            pageView = (CPDFPageView) readerView.getChild(pageIndex);
        }
        if (pageView != null) {
            pageView.annotsDirty = true;
            pageView.onUpdateUI(pageIndex);
        } else {
            annotsDirty = true;
            onUpdateUI(pageIndex);
        }
    }

    CopyOnWriteArrayList<CPDFEditArea> getEditAreas() {
        return editAreas;
    }

    public void refreshEditAreas() {
        loadEditAreas(false);
        invalidate();
        // As in refreshEditState, removing before posting keeps at most one refresh task queued.
        CPDFPageView.this.removeCallbacks(refreshEditTask);
        CPDFPageView.this.post(refreshEditTask);
    }
}
