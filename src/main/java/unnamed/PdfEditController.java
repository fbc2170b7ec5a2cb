/*
 * Drives text and image editing on a reader view: it gates every entry point on an enabled flag,
 * the PDFEDIT view mode and the EDIT touch mode, and fans begin, type-change and end calls out to
 * each child page view. enable() builds an EditPageHelper from a shared config builder; beginEdit
 * must reach its try block before canEdit lets endEdit, undo and redo through. Undo and redo act
 * on the edit page of the reader's current page, and undo/redo status, begin and exit are reported
 * to a single status listener. Keyboard height changes arrive from SystemUiController and go to
 * the helper.
 */
package unnamed;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.bririzo.core.document.CPDFAbility;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.OnEditStatusChangeListener;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.keyboard.SystemUiController;
import com.bririzo.core.utils.keyboard.listener.KeyboardListener;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.EditPageHelper;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;

public class PdfEditController implements CPDFEditManager, KeyboardListener {

    private final CPDFReaderView readerView;
    private CPDFDocument pdfDocument;
    private EditPageHelper editDelegate;
    private CPDFEditConfig.Builder editConfigBuilder;
    private OnEditStatusChangeListener editStatusListener;
    private boolean enabled = false;
    /**
     * Stays true until a beginEdit call reaches its try block; canEdit refuses until then, so
     * undo, redo and endEdit do nothing before a first begin, even one whose load type came out 0.
     */
    private boolean pendingBegin = true;
    /**
     * Set once the default handle drawables and radius are applied or a config is supplied, so
     * initEditor never overwrites values from updateEditConfig.
     */
    private boolean editConfigDefaultsSet = false;

    public PdfEditController(CPDFReaderView readerView) {
        this.readerView = readerView;
        // Page views read their overlay paints from this builder in every mode, before any edit.
        editConfigBuilder = new CPDFEditConfig.Builder();
        // Registered for the controller's lifetime until release(), so onKeyBoardHeightChange can
        // arrive before enable() creates editDelegate.
        SystemUiController.getInstance().setKeyBoardListener(this);
    }

    /**
     * Runs only while enabled. enable() calls it on each false-to-true change. canEdit reads the
     * reader's current document again on each call.
     */
    private void initEditor() {
        if (null == readerView || !enabled) {
            return;
        }
        if (!editConfigDefaultsSet) {
            editConfigDefaultsSet = true;
            editConfigBuilder.setSelectDrawableRes(R.drawable.ic_select_bottom);
            editConfigBuilder.setSelectLeftDrawableRes(R.drawable.ic_select_left);
            editConfigBuilder.setSelectRightDrawableRes(R.drawable.ic_select_right);
            editConfigBuilder.setTouchNodeRadius(CPDFScreenUtils.dp2px(((View) readerView).getContext(), 5.0F));
        }
        // A new helper is built on each enable, from whatever the builder holds at that moment.
        editDelegate = new EditPageHelper(
                ((View) readerView).getContext(),
                readerView,
                editConfigBuilder.build()
        );
        pdfDocument = ((ReaderView) readerView).getPDFDocument();
    }

    private boolean canEdit() {
        if (!enabled) {
            return false;
        }
        // Undo, redo and endEdit therefore act on the document the reader holds now;
        // currentEditPage uses this field, so it runs only after canEdit returned true.
        pdfDocument = ((ReaderView) readerView).getPDFDocument();
        return !pendingBegin && pdfDocument != null && pdfDocument.isValid();
    }

    private CPDFEditPage currentEditPage() {
        int pageIndex = ((ReaderView) readerView).getPageNum();
        CPDFPage currentPage = pdfDocument.pageAtIndex(pageIndex);
        if (currentPage == null) {
            return null;
        }
        CPDFEditPage editPage = currentPage.getEditPage(false);
        if (editPage == null || !editPage.isValid()) {
            return null;
        }
        return editPage;
    }

    public EditPageHelper getEditDelegate() {
        return editDelegate;
    }

    @Override
    public void beginEdit(int editType) {
        if (!enabled) {
            return;
        }
        if (null == readerView) {
            return;
        }
        if (readerView.getViewMode() != CPDFReaderView.ViewMode.PDFEDIT) {
            if (readerView.getPdfErrorMessageCallback() != null) {
                readerView.getPdfErrorMessageCallback().onError(IPDFErrorMessageCallback.ErrorId.NOT_IN_PDFEIT_MODE);
            }
            return;
        }
        // Already editing: returns before the try, so pendingBegin is not touched.
        if (isEditMode()) {
            return;
        }

        try {
            boolean canEditText = CPDFAbility.checkAbility(CPDFAbility.Ability.EDIT_TEXT);
            boolean canEditImage = CPDFAbility.checkAbility(CPDFAbility.Ability.EDIT_IMAGE);
            // Load type bits: 1 text, 2 image, 4 needs no ability check
            int loadType = 0;
            // Each requested bit survives only if allowed, e.g. editType 7 with text allowed and
            // image not gives 1 | 4 = 5.
            if ((editType & 1) != 0 && canEditText) {
                loadType = loadType | 1;
            }
            if ((editType & 2) != 0 && canEditImage) {
                loadType = loadType | 2;
            }

            if ((editType & 4) != 0) {
                loadType = loadType | 4;
            }
            // Nothing to load: returns, but the finally block still clears pendingBegin.
            if (loadType == 0) {
                return;
            }
            // Touch mode EDIT goes first; together with view mode PDFEDIT it is what makes
            // isEditMode true.
            readerView.setTouchMode(CPDFReaderView.TouchMode.EDIT);
            readerView.setLoadType(loadType);

            // Every child is cast to CPDFPageView, so the reader must hold only page views here.
            for(int i = 0;i < ((ViewGroup) readerView).getChildCount();i++) {
                ((CPDFPageView)((ViewGroup) readerView).getChildAt(i)).beginEdit(loadType);
            }
            OnEditStatusChangeListener listener = editStatusListener;
            if (listener != null) {
                listener.onBegin(loadType);
            }
        } finally {
            pendingBegin = false;
        }
    }


    /**
     * While editing, the new bits reach the reader filtered by the same ability checks as in
     * beginEdit. Outside edit mode the call goes to beginEdit.
     */
    public void changeEditType(int editType) {
        if (this.isEditMode()) {
            if (null == readerView) {
                return;
            }
            if (!CPDFAbility.checkAbility(CPDFAbility.Ability.EDIT_TEXT)) {
                editType = editType & ~1;
            }
            if (!CPDFAbility.checkAbility(CPDFAbility.Ability.EDIT_IMAGE)) {
                editType = editType & ~2;
            }
            // Unlike beginEdit, a result of 0 is still applied and the 4 bit passes unchecked; no
            // onBegin is sent.
            readerView.setLoadType(editType);
            for(int i = 0;i < ((ViewGroup) readerView).getChildCount();i++) {
                CPDFPageView pageView = (CPDFPageView) ((ViewGroup) readerView).getChildAt(i);
                if (null == pageView) {
                    continue;
                }
                pageView.changeEditType();
            }
        } else {
            beginEdit(editType);
        }
    }

    @Override
    public void endEdit() {
        // Requires an enabled controller, a completed beginEdit and a valid document, besides
        // PDFEDIT view mode and EDIT touch mode.
        if (!canEdit()) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (readerView.getViewMode() != CPDFReaderView.ViewMode.PDFEDIT) {
            return;
        }
        if (!isEditMode()) {
            return;
        }
        // Leaving EDIT first makes isEditMode false before the helper, the document's text edit
        // and the pages are torn down, and the listener hears onExit last.
        readerView.setTouchMode(CPDFReaderView.TouchMode.BROWSE);
        if (editDelegate != null) {
            editDelegate.release();
        }
        readerView.setLoadType(0);
        CPDFDocument document = ((ReaderView) readerView).getPDFDocument();
        if (null != document && document.isValid()) {
            document.releaseTextEdit();
        }
        for (int i = 0; i < ((ViewGroup) readerView).getChildCount(); i++) {
            ((CPDFPageView) ((ViewGroup) readerView).getChildAt(i)).endEdit();
        }
        OnEditStatusChangeListener listener = editStatusListener;
        if (listener != null) {
            listener.onExit();
        }
    }

    /**
     * Drops the keyboard registration and the status listener only; edit mode and editDelegate are
     * left as they are.
     */
    public void release() {
        SystemUiController.getInstance().setKeyBoardListener(null);
        editStatusListener = null;
    }

    @Override
    public boolean isEditMode() {
        return readerView.getViewMode() == CPDFReaderView.ViewMode.PDFEDIT && readerView.getTouchMode() == CPDFReaderView.TouchMode.EDIT;
    }

    @Override
    public CPDFEditConfig.Builder getEditConfigBuilder() {
        return editConfigBuilder;
    }

    public void updateEditConfig(CPDFEditConfig editConfig) {
        if (editConfig == null) {
            return;
        }
        // The builder is rebuilt from the given config and marked as holding defaults, so a later
        // enable keeps it; a live helper gets the config straight away.
        editConfigBuilder = new CPDFEditConfig.Builder(editConfig);
        editConfigDefaultsSet = true;
        if (editDelegate != null) {
            editDelegate.applyConfig(editConfig);
        }
    }

    public boolean canUndo() {
        if (!canEdit()) {
            return false;
        }
        // False unless the reader's current page has a valid edit page; undo and redo below return
        // null in the same cases.
        CPDFEditPage editPage = currentEditPage();
        return editPage != null && editPage.canUndo();
    }

    public boolean canRedo() {
        if (!canEdit()) {
            return false;
        }
        CPDFEditPage editPage = currentEditPage();
        return editPage != null && editPage.canRedo();
    }

    @Override
    public CPDFEditArea undo() {
        if (!canEdit()) {
            return null;
        }
        CPDFEditPage editPage = currentEditPage();
        if (editPage == null) {
            return null;
        }
        return editPage.undo();
    }

    @Override
    public CPDFEditArea redo() {
        if (!canEdit()) {
            return null;
        }
        CPDFEditPage editPage = currentEditPage();
        if (editPage == null) {
            return null;
        }
        return editPage.redo();
    }

    @Override
    public void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo) {
        OnEditStatusChangeListener listener = editStatusListener;
        if (listener == null) {
            return;
        }
        listener.onUndoRedo(pageIndex, canUndo, canRedo);
    }

    public void addEditStatusChangeListener(OnEditStatusChangeListener listener) {
        // Only one listener is held; adding another replaces it.
        this.editStatusListener = listener;
    }

    public void enable() {
        // Only a false-to-true change rebuilds the helper; disable just clears the flag and keeps
        // the helper.
        if (!enabled) {
            enabled = true;
            initEditor();
        }
    }

    public void disable() {
        if (enabled) {
            enabled = false;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void refresh() {
        // refresh and onConfigurationChanged use editDelegate unchecked, so enable() must have run
        // at least once before they are called.
        editDelegate.dismissEditState();
        if (readerView != null) {
            editDelegate.attachReaderView(readerView);
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        editDelegate.onConfigurationChanged(configuration);
    }

    @Override
    public void onKeyBoardHeightChange(int height, int duration) {
        if (editDelegate != null) {
            editDelegate.updateKeyboard(height, duration);
        }
    }

}
