/*
 * Routes annotation-editing work to one of many per-kind helpers, picking the helper from whatever
 * annotation or form widget the reader view reports as focused at the moment of each call. The
 * constructor asks the reader view's registry for a helper class for each annotation and widget
 * kind and instantiates each one it finds by reflection. onInit then stores the reader and page
 * views and hands both to every helper that was built. After that, setPDFPage, onTouchEvent and
 * onDraw read the focused type, and for widgets the focused form type, and forward the call to
 * just that helper; before onInit all three return without doing anything, so onInit must be
 * called first.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFInkAnnotation;
import com.bririzo.core.annotation.CPDFLineAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSoundAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.annotation.CPDFSquigglyAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.annotation.CPDFStrikeoutAnnotation;
import com.bririzo.core.annotation.CPDFTextAnnotation;
import com.bririzo.core.annotation.CPDFUnderlineAnnotation;
import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFComboboxWidget;
import com.bririzo.core.annotation.form.CPDFListboxWidget;
import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.annotation.form.CPDFRadiobuttonWidget;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFUnkownWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

/**
 * Shares the IAnnotAttachHelper interface with its delegates, so a caller holds one object. onInit
 * reaches every built delegate, while setPDFPage, onTouchEvent and onDraw each reach at most one.
 */
public class CPDFAnnotAttachHelper implements IAnnotAttachHelper {

    /**
     * Set only by onInit, not by the constructor. While it is null, setPDFPage, onTouchEvent and
     * onDraw return at once, which is why onInit has to be called first.
     */
    private CPDFReaderView readerView;
    /**
     * Page view handed in by onInit and passed on unchanged to every built delegate in the same
     * call.
     */
    private CPDFPageView pageView;
    /**
     * Page from the latest setPDFPage call made after onInit, kept here even when the focused kind
     * has no delegate to receive it.
     */
    private CPDFPage tpdfPage;

    /**
     * One delegate per kind, twenty-two in all. Each stays null if the registry returns no class
     * for its kind or if construction stopped before reaching it, and every call site checks for
     * null before use.
     */
    private IAnnotAttachHelper squareAnnotAttachHelper;
    private IAnnotAttachHelper circleAnnotAttachHelper;
    private IAnnotAttachHelper lineAnnotAttachHelper;
    private IAnnotAttachHelper freetextAnnotAttachHelper;
    private IAnnotAttachHelper highlightAnnotAttachHelper;
    private IAnnotAttachHelper underlineAnnotAttachHelper;
    private IAnnotAttachHelper strikeoutAnnotAttachHelper;
    private IAnnotAttachHelper squigglyAnnotAttachHelper;
    private IAnnotAttachHelper inkAnnotAttachHelper;
    private IAnnotAttachHelper stampAnnotAttachHelper;
    private IAnnotAttachHelper linkAnnotAttachHelper;
    private IAnnotAttachHelper textAnnotAttachHelper;
    private IAnnotAttachHelper soundAnnotAttachHelper;
    private IAnnotAttachHelper checkboxWidgetAttachHelper;
    private IAnnotAttachHelper radiobuttonWidgetAttachHelper;
    private IAnnotAttachHelper textfieldWidgetAttachHelper;
    private IAnnotAttachHelper signatureWidgetAttachHelper;
    private IAnnotAttachHelper listboxWidgetAttachHelper;
    private IAnnotAttachHelper comboboxWidgetAttachHelper;
    private IAnnotAttachHelper pushButtonWidgetAttachHelper;
    private IAnnotAttachHelper redactAnnotAttachHelper;
    private IAnnotAttachHelper unknowWidgetAttachHelper;

    /**
     * Reads helper classes from the registry and builds one instance of each. The argument is used
     * only to reach that registry and is not kept, so the readerView field stays null until
     * onInit.
     */
    public CPDFAnnotAttachHelper(ReaderView readerView) {
        // The cast assumes the caller passes a CPDFReaderView; any other ReaderView raises
        // ClassCastException here, before any delegate exists.
        CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
        CPDFAnnotImplRegistry cpdfAnnotImplRegistry = cpdfReaderView.getAnnotImplRegistry();
        // A single try covers all lookups, so an IllegalAccessException or InstantiationException
        // from one kind ends the run of lookups there. Kinds built earlier keep their delegates
        // and all later ones stay null. For example, if the ink class fails, square through
        // squiggly are built, and stamp, link and everything after remain null.
        try {
            // The registry is keyed by annotation class and returns a raw Class, or null when
            // nothing is registered for that kind, in which case the field is left null.
            Class cSquare = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFSquareAnnotation.class);
            if (cSquare != null) {
                // newInstance needs an accessible no-argument constructor. If the registered class
                // does not implement IAnnotAttachHelper, the cast throws ClassCastException, which
                // the catch blocks below do not handle.
                squareAnnotAttachHelper = (IAnnotAttachHelper) cSquare.newInstance();
            }
            Class cCircle = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFCircleAnnotation.class);
            if (cCircle != null) {
                circleAnnotAttachHelper = (IAnnotAttachHelper) cCircle.newInstance();
            }
            Class cLine = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFLineAnnotation.class);
            if (cLine != null) {
                lineAnnotAttachHelper = (IAnnotAttachHelper) cLine.newInstance();
            }
            Class cFreetext = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFFreetextAnnotation.class);
            if (cFreetext != null) {
                freetextAnnotAttachHelper = (IAnnotAttachHelper) cFreetext.newInstance();
            }
            Class cHighlight = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFHighlightAnnotation.class);
            if (cHighlight != null) {
                highlightAnnotAttachHelper = (IAnnotAttachHelper) cHighlight.newInstance();
            }
            Class cUnderline = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFUnderlineAnnotation.class);
            if (cUnderline != null) {
                underlineAnnotAttachHelper = (IAnnotAttachHelper) cUnderline.newInstance();
            }
            Class cStrikeout = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFStrikeoutAnnotation.class);
            if (cStrikeout != null) {
                strikeoutAnnotAttachHelper = (IAnnotAttachHelper) cStrikeout.newInstance();
            }
            Class cSquigly = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFSquigglyAnnotation.class);
            if (cSquigly != null) {
                squigglyAnnotAttachHelper = (IAnnotAttachHelper) cSquigly.newInstance();
            }
            Class cInk = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFInkAnnotation.class);
            if (cInk != null) {
                inkAnnotAttachHelper = (IAnnotAttachHelper) cInk.newInstance();
            }
            Class cStamp = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFStampAnnotation.class);
            if (cStamp != null) {
                stampAnnotAttachHelper = (IAnnotAttachHelper) cStamp.newInstance();
            }
            Class cLink = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFLinkAnnotation.class);
            if (cLink != null) {
                linkAnnotAttachHelper = (IAnnotAttachHelper) cLink.newInstance();
            }
            Class cText = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFTextAnnotation.class);
            if (cText != null) {
                textAnnotAttachHelper = (IAnnotAttachHelper) cText.newInstance();
            }
            Class cSound = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFSoundAnnotation.class);
            if (cSound != null) {
                soundAnnotAttachHelper = (IAnnotAttachHelper) cSound.newInstance();
            }
            // Form widget kinds are looked up the same way, keyed by their widget classes rather
            // than by annotation classes.
            Class cCheckbox = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFCheckboxWidget.class);
            if (cCheckbox != null) {
                checkboxWidgetAttachHelper = (IAnnotAttachHelper) cCheckbox.newInstance();
            }
            Class cRadiobutton = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFRadiobuttonWidget.class);
            if (cRadiobutton != null) {
                radiobuttonWidgetAttachHelper = (IAnnotAttachHelper) cRadiobutton.newInstance();
            }
            Class cTextfield = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFTextWidget.class);
            if (cTextfield != null) {
                textfieldWidgetAttachHelper = (IAnnotAttachHelper) cTextfield.newInstance();
            }
            Class cSignature = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFSignatureWidget.class);
            if (cSignature != null) {
                signatureWidgetAttachHelper = (IAnnotAttachHelper) cSignature.newInstance();
            }
            Class cListBox = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFListboxWidget.class);
            if (cListBox != null) {
                listboxWidgetAttachHelper = (IAnnotAttachHelper) cListBox.newInstance();
            }
            Class cComboBox = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFComboboxWidget.class);
            if (cComboBox != null) {
                comboboxWidgetAttachHelper = (IAnnotAttachHelper) cComboBox.newInstance();
            }
            Class cPushButton = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFPushbuttonWidget.class);
            if (cPushButton != null) {
                pushButtonWidgetAttachHelper = (IAnnotAttachHelper) cPushButton.newInstance();
            }
            Class cRedact = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFRedactAnnotation.class);
            if (cRedact != null) {
                redactAnnotAttachHelper = (IAnnotAttachHelper) cRedact.newInstance();
            }
            // The fallback for widgets whose form type is Widget_Unknown is keyed by
            // CPDFUnkownWidget, the class name as it is spelled in the core package.
            Class cUnknow = cpdfAnnotImplRegistry.getAnnotAttachHelper(CPDFUnkownWidget.class);
            if (cUnknow != null) {
                unknowWidgetAttachHelper = (IAnnotAttachHelper) cUnknow.newInstance();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        // Storing the views before the delegate calls arms the null guard in the other three
        // methods. Calling onInit again replaces both views and calls onInit on each delegate
        // again.
        this.readerView = readerView;
        this.pageView = pageView;
        // Delegates are initialized in a fixed order: annotations first, then form widgets, then
        // redact and the unknown-widget fallback. Absent ones are skipped without error.
        if (squareAnnotAttachHelper != null) {
            squareAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (circleAnnotAttachHelper != null) {
            circleAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (lineAnnotAttachHelper != null) {
            lineAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (freetextAnnotAttachHelper != null) {
            freetextAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (highlightAnnotAttachHelper != null) {
            highlightAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (underlineAnnotAttachHelper != null) {
            underlineAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (strikeoutAnnotAttachHelper != null) {
            strikeoutAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (squigglyAnnotAttachHelper != null) {
            squigglyAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (inkAnnotAttachHelper != null) {
            inkAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (stampAnnotAttachHelper != null) {
            stampAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (linkAnnotAttachHelper != null) {
            linkAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (textAnnotAttachHelper != null) {
            textAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (soundAnnotAttachHelper != null) {
            soundAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (checkboxWidgetAttachHelper != null) {
            checkboxWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (radiobuttonWidgetAttachHelper != null) {
            radiobuttonWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (textfieldWidgetAttachHelper != null) {
            textfieldWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (signatureWidgetAttachHelper != null) {
            signatureWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (listboxWidgetAttachHelper != null) {
            listboxWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (comboboxWidgetAttachHelper != null) {
            comboboxWidgetAttachHelper.onInit(readerView, pageView);
        }
        if (pushButtonWidgetAttachHelper != null) {
            pushButtonWidgetAttachHelper.onInit(readerView, pageView);
        }
        // Redact is initialized alongside the widgets, but in dispatch it is chosen by its own
        // REDACT annotation type, not through the WIDGET branch.
        if (redactAnnotAttachHelper != null) {
            redactAnnotAttachHelper.onInit(readerView, pageView);
        }
        if (unknowWidgetAttachHelper != null) {
            unknowWidgetAttachHelper.onInit(readerView, pageView);
        }
    }

    @Override
    public void setPDFPage(CPDFPage pdfPage) {
        // Before onInit there is no reader view to ask for the focused type, so the page is
        // dropped and tpdfPage is not updated.
        if (readerView == null) {
            return;
        }
        tpdfPage = pdfPage;
        // Dispatch has two levels: the focused annotation type picks a delegate directly, and
        // WIDGET defers to the focused form type. A focused type with no case here, or a kind
        // whose delegate is null, leaves every delegate untouched. Because this is a switch on an
        // enum, a null focused type throws NullPointerException.
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE:
                if (squareAnnotAttachHelper != null) {
                    squareAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case CIRCLE:
                if (circleAnnotAttachHelper != null) {
                    circleAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case LINE:
                if (lineAnnotAttachHelper != null) {
                    lineAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case FREETEXT:
                if (freetextAnnotAttachHelper != null) {
                    freetextAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case HIGHLIGHT:
                if (highlightAnnotAttachHelper != null) {
                    highlightAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case UNDERLINE:
                if (underlineAnnotAttachHelper != null) {
                    underlineAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case STRIKEOUT:
                if (strikeoutAnnotAttachHelper != null) {
                    strikeoutAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case SQUIGGLY:
                if (squigglyAnnotAttachHelper != null) {
                    squigglyAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case INK:
                if (inkAnnotAttachHelper != null) {
                    inkAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case STAMP:
                if (stampAnnotAttachHelper != null) {
                    stampAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case LINK:
                if (linkAnnotAttachHelper != null) {
                    linkAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case TEXT:
                if (textAnnotAttachHelper != null) {
                    textAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case SOUND:
                if (soundAnnotAttachHelper != null) {
                    soundAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            case REDACT:
                if (redactAnnotAttachHelper != null) {
                    redactAnnotAttachHelper.setPDFPage(pdfPage);
                }
                break;
            // For example, with focused type WIDGET and form type Widget_ListBox, the page goes to
            // listboxWidgetAttachHelper and to no other delegate.
            case WIDGET:
                switch (readerView.getCurrentFocusedFormType()) {
                    case Widget_CheckBox:
                        if (checkboxWidgetAttachHelper != null) {
                            checkboxWidgetAttachHelper.setPDFPage(pdfPage);
                        }
                        break;
                    case Widget_ComboBox:
                        if (comboboxWidgetAttachHelper != null) {
                            comboboxWidgetAttachHelper.setPDFPage(pdfPage);
                        }
                        break;
                    case Widget_ListBox:
                        if (listboxWidgetAttachHelper != null) {
                            listboxWidgetAttachHelper.setPDFPage(pdfPage);
                        }
                        break;
                    case Widget_PushButton:
                        if (pushButtonWidgetAttachHelper != null) {
                            pushButtonWidgetAttachHelper.setPDFPage(pdfPage);
                        }
                        break;
                    case Widget_RadioButton:
                        if (radiobuttonWidgetAttachHelper != null) {
                            radiobuttonWidgetAttachHelper.setPDFPage(pdfPage);
                        }
                        break;
                    case Widget_SignatureFields:
                        if (signatureWidgetAttachHelper != null) {
                            signatureWidgetAttachHelper.setPDFPage(pdfPage);
                        }
                        break;
                    case Widget_TextField:
                        if (textfieldWidgetAttachHelper != null) {
                            textfieldWidgetAttachHelper.setPDFPage(pdfPage);
                        }
                        break;
                    // Widget_Unknown routes to the fallback delegate. A form type with no case
                    // here sends the page nowhere.
                    case Widget_Unknown:
                        if (unknowWidgetAttachHelper != null) {
                            unknowWidgetAttachHelper.setPDFPage(pdfPage);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without onInit there is no focused type to consult, so touches are reported as not
        // handled.
        if (readerView == null) {
            return false;
        }
        // Stays false when the focused type has no case or its delegate is null. For example,
        // focused type INK with no ink class registered gives false without calling anything.
        boolean onTouchEvent = false;
        // Uses the same two-level dispatch as setPDFPage: the annotation type chooses the
        // delegate, and WIDGET switches further on the form type.
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE:
                if (squareAnnotAttachHelper != null) {
                    onTouchEvent = squareAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case CIRCLE:
                if (circleAnnotAttachHelper != null) {
                    onTouchEvent = circleAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case LINE:
                if (lineAnnotAttachHelper != null) {
                    onTouchEvent = lineAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case FREETEXT:
                if (freetextAnnotAttachHelper != null) {
                    onTouchEvent = freetextAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case HIGHLIGHT:
                if (highlightAnnotAttachHelper != null) {
                    onTouchEvent = highlightAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case UNDERLINE:
                if (underlineAnnotAttachHelper != null) {
                    onTouchEvent = underlineAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case STRIKEOUT:
                if (strikeoutAnnotAttachHelper != null) {
                    onTouchEvent = strikeoutAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case SQUIGGLY:
                if (squigglyAnnotAttachHelper != null) {
                    onTouchEvent = squigglyAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case INK:
                if (inkAnnotAttachHelper != null) {
                    onTouchEvent = inkAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case STAMP:
                if (stampAnnotAttachHelper != null) {
                    onTouchEvent = stampAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case LINK:
                if (linkAnnotAttachHelper != null) {
                    onTouchEvent = linkAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case TEXT:
                if (textAnnotAttachHelper != null) {
                    onTouchEvent = textAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case SOUND:
                if (soundAnnotAttachHelper != null) {
                    onTouchEvent = soundAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case REDACT:
                if (redactAnnotAttachHelper != null) {
                    onTouchEvent = redactAnnotAttachHelper.onTouchEvent(event);
                }
                break;
            case WIDGET:
                // Only one form-type case runs per event. The widget cases appear in a different
                // order from setPDFPage, which changes nothing because each case ends in break.
                switch (readerView.getCurrentFocusedFormType()) {
                    case Widget_CheckBox:
                        if (checkboxWidgetAttachHelper != null) {
                            onTouchEvent = checkboxWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    case Widget_ComboBox:
                        if (comboboxWidgetAttachHelper != null) {
                            onTouchEvent = comboboxWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    case Widget_ListBox:
                        if (listboxWidgetAttachHelper != null) {
                            onTouchEvent = listboxWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    case Widget_PushButton:
                        if (pushButtonWidgetAttachHelper != null) {
                            onTouchEvent = pushButtonWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    case Widget_RadioButton:
                        if (radiobuttonWidgetAttachHelper != null) {
                            onTouchEvent = radiobuttonWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    case Widget_SignatureFields:
                        if (signatureWidgetAttachHelper != null) {
                            onTouchEvent = signatureWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    case Widget_Unknown:
                        if (unknowWidgetAttachHelper != null) {
                            onTouchEvent = unknowWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                    case Widget_TextField:
                        if (textfieldWidgetAttachHelper != null) {
                            onTouchEvent = textfieldWidgetAttachHelper.onTouchEvent(event);
                        }
                        break;
                }
                break;
        }
        // The result is exactly one delegate's return value, never a combination of several.
        return onTouchEvent;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (readerView == null) {
            return;
        }
        // The focused type is read again on every draw, so a focus change takes effect on the next
        // onDraw call without any notice to this class.
        switch (readerView.getCurrentFocusedType()) {
            case SQUARE:
                if (squareAnnotAttachHelper != null) {
                    squareAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case CIRCLE:
                if (circleAnnotAttachHelper != null) {
                    circleAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case LINE:
                if (lineAnnotAttachHelper != null) {
                    lineAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case FREETEXT:
                if (freetextAnnotAttachHelper != null) {
                    freetextAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case HIGHLIGHT:
                if (highlightAnnotAttachHelper != null) {
                    highlightAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case UNDERLINE:
                if (underlineAnnotAttachHelper != null) {
                    underlineAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case STRIKEOUT:
                if (strikeoutAnnotAttachHelper != null) {
                    strikeoutAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case SQUIGGLY:
                if (squigglyAnnotAttachHelper != null) {
                    squigglyAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case INK:
                if (inkAnnotAttachHelper != null) {
                    inkAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case STAMP:
                if (stampAnnotAttachHelper != null) {
                    stampAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case LINK:
                if (linkAnnotAttachHelper != null) {
                    linkAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case TEXT:
                if (textAnnotAttachHelper != null) {
                    textAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case SOUND:
                if (soundAnnotAttachHelper != null) {
                    soundAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case REDACT:
                if (redactAnnotAttachHelper != null) {
                    redactAnnotAttachHelper.onDraw(canvas);
                }
                break;
            case WIDGET:
                // WIDGET again selects by the focused form type. For example,
                // Widget_SignatureFields sends the canvas to signatureWidgetAttachHelper only.
                switch (readerView.getCurrentFocusedFormType()) {
                    case Widget_CheckBox:
                        if (checkboxWidgetAttachHelper != null) {
                            checkboxWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    case Widget_ComboBox:
                        if (comboboxWidgetAttachHelper != null) {
                            comboboxWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    case Widget_ListBox:
                        if (listboxWidgetAttachHelper != null) {
                            listboxWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    case Widget_PushButton:
                        if (pushButtonWidgetAttachHelper != null) {
                            pushButtonWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    case Widget_RadioButton:
                        if (radiobuttonWidgetAttachHelper != null) {
                            radiobuttonWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    case Widget_SignatureFields:
                        if (signatureWidgetAttachHelper != null) {
                            signatureWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    case Widget_Unknown:
                        if (unknowWidgetAttachHelper != null) {
                            unknowWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                    case Widget_TextField:
                        if (textfieldWidgetAttachHelper != null) {
                            textfieldWidgetAttachHelper.onDraw(canvas);
                        }
                        break;
                }
                break;
        }
    }
}
