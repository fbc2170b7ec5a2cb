/*
 * Handles taps on a PDF push-button form widget. In form-edit mode, once editing is allowed, it
 * defers to the base widget behaviour. In form-fill mode it reads the button's action and runs it.
 * onInit stores the typed widget that the other methods read. The action read on a tap is kept in
 * a field, and doAction dispatches on its type: go-to shows the destination page, URI opens a link
 * through a shared helper and reports failures to the reader's error callback, and named actions
 * move between pages.
 */
package com.bririzo.ui.proxy.form;

import android.graphics.RectF;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.document.action.CPDFGoToAction;
import com.bririzo.core.document.action.CPDFNamedAction;
import com.bririzo.core.document.action.CPDFUriAction;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFCommomUtils;

public class CPDFPushbuttonWidgetImpl extends CPDFWidgetDefaultImpl {

    /**
     * Names of the named actions that doAction acts on; any other name falls to the empty default
     * case and nothing happens.
     */
    public static final String NextPage = "NextPage";
    public static final String PrevPage = "PrevPage";
    public static final String FirstPage = "FirstPage";
    public static final String LastPage = "LastPage";

    private CPDFPushbuttonWidget pushbuttonWidget;
    /**
     * Action of the last tapped button, set in onSingleTapUp just before doAction reads it;
     * doAction returns at once while it is null.
     */
    private CPDFAction action;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage tpdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, tpdfPage, pdfAnnotation);
        pushbuttonWidget = (CPDFPushbuttonWidget) pdfAnnotation;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Taps outside the widget's area, or in neither form mode, return false and leave the tap
        // unhandled.
        if (area != null && area.contains(x, y)) {
            CPDFReaderView.CheckFocusType checkFocusType = checkFocusType();
            if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_EDIT) {
                if (pushbuttonWidget != null && readerView != null && readerView instanceof CPDFReaderView) {
                    if (canEditWidget()) {
                        return super.onSingleTapUp(x, y);
                    }
                }
            } else if (checkFocusType == CPDFReaderView.CheckFocusType.FORM_FILL) {
                // The action is read again on every tap, so doAction always sees the button's
                // current action. Only a non-null, valid action is run and reported as handled;
                // otherwise the tap falls through to false.
                action = pushbuttonWidget.getButtonAction();
                if (action != null && action.isValid() && readerView != null && readerView instanceof CPDFReaderView) {
                    doAction(((CPDFReaderView) readerView).getPDFDocument());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Works from the action field rather than a parameter, so a direct call runs whatever action
     * was last stored by a tap.
     */
    public void doAction(CPDFDocument pdfDocument){
        if (action == null){
            return;
        }
        switch (action.getActionType()){
            case GOTO:
                CPDFGoToAction goToAction = (CPDFGoToAction) action;
                CPDFDestination destination = goToAction.getDestination(pdfDocument);
                if (destination != null){
                    // A destination that resolves to null is skipped without any error report.
                    readerView.setDisplayPageIndex(destination.getPageIndex());
                }
                break;
            case URI:
                CPDFUriAction uriAction = (CPDFUriAction) action;
                // A URI action with no URI is reported to the reader's callback as an invalid link
                // instead of being opened.
                if (uriAction.getUri() == null){
                    if (readerView != null && readerView instanceof CPDFReaderView){
                        IPDFErrorMessageCallback callback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                        if (callback != null){
                            callback.onError(IPDFErrorMessageCallback.ErrorId.INVALID_LINK);
                        }
                    }
                }else {
                    // readerView is cast to View for its Context, so this path needs the reader to
                    // be an Android view. The success callbacks do nothing, and the two failure
                    // callbacks map to the no-browser and no-email errors.
                    CPDFCommomUtils.doUriAction(((View)readerView).getContext(), uriAction.getUri(), new CPDFCommomUtils.OnUriActionCallback() {
                        @Override
                        public void onGotoWebsiteSucc() {

                        }

                        @Override
                        public void onGotoEmailSucc() {

                        }

                        @Override
                        public void onGotoWebsiteFailed() {
                            if (readerView != null && readerView instanceof CPDFReaderView){
                                IPDFErrorMessageCallback callback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                                if (callback != null){
                                    callback.onError(IPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP);
                                }
                            }
                        }

                        @Override
                        public void onGotoEmailFailed() {
                            if (readerView != null && readerView instanceof CPDFReaderView){
                                IPDFErrorMessageCallback callback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                                if (callback != null){
                                    callback.onError(IPDFErrorMessageCallback.ErrorId.NO_EMAIL_APP);
                                }
                            }
                        }
                    });
                }
                break;
            case NAMED:
                CPDFNamedAction namedAction = (CPDFNamedAction) action;
                // This local name hides the action field for the rest of this case.
                String action = namedAction.getNamedAction();
                switch (action){
                    case PrevPage:
                        // Page moves are relative to the page holding this widget, so a button on
                        // index 3 shows index 2 for PrevPage and index 4 for NextPage. The new
                        // index is not clamped here, so PrevPage on index 0 passes -1.
                        readerView.setDisplayPageIndex(pageView.getPageNum()-1);
                        break;
                    case NextPage:
                        readerView.setDisplayPageIndex(pageView.getPageNum()+1);
                        break;
                    case FirstPage:
                        readerView.setDisplayPageIndex(0);
                        break;
                    case LastPage:
                        // Page indexes start at zero, so in a 10-page document LastPage shows
                        // index 9.
                        readerView.setDisplayPageIndex(readerView.getPageCount()-1);
                        break;
                    default:

                        break;
                }
                break;
            default:

                break;


        }
    }

    @Override
    public CPDFPushbuttonWidget onGetAnnotation() {
        return pushbuttonWidget;
    }

}
