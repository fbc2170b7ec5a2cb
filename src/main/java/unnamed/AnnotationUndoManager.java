/*
 * Keeps undo and redo history for annotation edits in a reader view, and replays entries against
 * the document. Each stack holds action objects, and each action is mapped to its own stack of
 * changes, so an action can appear several times and gives up one change per pop. recordChange
 * only accepts changes while enabled, and it feeds the undo stack. undo and redo pop one entry,
 * apply the inverse edit and push the resulting change onto the opposite stack. Listeners are told
 * of each push through a post to the view, and told of clearHistory directly.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.undo.CPDFUndoLogListener;
import com.bririzo.core.undo.CPDFUndoManager;
import com.bririzo.core.undo.OnUndoHistoryChangeListener;
import com.bririzo.core.undo.exception.CPDFRedoFailedException;
import com.bririzo.core.undo.exception.CPDFUndoFailedException;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class AnnotationUndoManager implements CPDFUndoManager {
    /**
     * Entries are action objects and the top is the most recent step. The same action may sit here
     * more than once, once per change kept for it in undoChanges.
     */
    private final Stack undoStack;
    private final Stack redoStack;
    private final ArrayList onUndoHistoryListeners = new ArrayList();
    /**
     * Maps each action to a Stack of its changes. undo pops the action and its newest change
     * together, so the counts on both sides stay in step.
     */
    private final HashMap undoChanges = new HashMap();
    private final HashMap redoChanges = new HashMap();
    /**
     * Starts false, so recordChange ignores every change until enable(true) is called; undo and
     * redo do not check it.
     */
    private boolean enabled = false;
    /**
     * Checked after each pushUndo; the redo stack has no such limit.
     */
    private final int maxStackSize;
    private final CPDFReaderView readerView;
    private CPDFUndoLogListener logListener;

    /**
     * Defaults the history limit to 100 steps.
     */
    public AnnotationUndoManager(CPDFReaderView readerView) {
        this(readerView, 100);
    }
    /**
     * The undo history keeps at most maxStackSize steps. Sizes below 1 are rejected with
     * IllegalArgumentException.
     */
    public AnnotationUndoManager(CPDFReaderView cpdfReaderView, int maxStackSize) {
        if (maxStackSize < 1) {
            throw new IllegalArgumentException("Maximum undo stack size cannot be less than 1.");
        } else {
            this.undoStack = new Stack();
            this.redoStack = new Stack();
            this.readerView = cpdfReaderView;
            this.maxStackSize = maxStackSize;
        }
    }

    /**
     * Releases redo entries before dropping them. close() runs once on an action for every INSERT
     * change it holds, so an action with two INSERT changes is closed twice.
     */
    private void clearRedoStack() {
        if (!redoStack.isEmpty()) {
            Iterator iterator = redoStack.iterator();
            while (iterator.hasNext()) {
                AnnotationUndoAction redoAction = (AnnotationUndoAction)iterator.next();
                if (redoAction != null) {
                    Stack redoItemStack = (Stack)redoChanges.get(redoAction);
                    if (redoItemStack != null && redoItemStack.size() > 0) {
                        Iterator redoItemIterator = redoItemStack.iterator();
                        while (redoItemIterator.hasNext()) {
                            CPDFAnnotationChange change = (CPDFAnnotationChange) redoItemIterator.next();
                            if (change != null && change.getOperation() == CPDFAnnotationChange.Operation.INSERT) {
                                redoAction.close();
                            }
                        }
                        redoItemStack.clear();
                    }
                }
            }
        }
        // Both collections are emptied even when redoStack was already empty, so stray map entries
        // do not outlive the stack.
        redoChanges.clear();
        redoStack.clear();
    }

    /**
     * Recreates a removed annotation on pageIndex, puts it back at insertIndex and records an
     * INSERT change. With isRedo true the change goes to the redo stack (undoing a REMOVE); with
     * isRedo false it goes to the undo stack (redoing a REMOVE).
     */
    private void insertAnnotation(AnnotationUndoAction action, int pageIndex, int insertIndex, boolean isRedo, CPDFAnnotationUndoAttr annotationAttr) {
        if (pageIndex >= 0 && action != null) {
            if (readerView == null) {
                return;
            }
            // Bring an off-screen page into view first and run the work after a short delay
            long delay = 0;
            if (!readerView.isPageInScreen(pageIndex)) {
                readerView.setDisplayPageIndex(pageIndex, false);
                // 300 ms gives setDisplayPageIndex time to lay out the page, so
                // getChild(pageIndex) can return its page view when the runnable runs.
                delay = 300;
            }
            Runnable runnable = () -> {
                CPDFAnnotationUndoAttr newAnnotationAttr = annotationAttr;
                CPDFPageView pageView = (CPDFPageView) readerView.getChild(pageIndex);
                if (pageView == null) {
                    return;
                }
                CPDFAnnotation oldAnnotation = ((CPDFBaseAnnotImpl) action).onGetAnnotation();
                // With no stored attributes, the old annotation's own attributes are used, but
                // only while that annotation is still valid; otherwise nothing is inserted.
                if (newAnnotationAttr == null && oldAnnotation != null && oldAnnotation.isValid()) {
                    newAnnotationAttr = oldAnnotation.getAnnotationAttr();
                }
                if (newAnnotationAttr == null) {
                    return;
                }
                CPDFPage page = readerView.getPDFDocument() == null ? null : readerView.getPDFDocument().pageAtIndex(pageIndex);
                if (page == null) {
                    return;
                }
                // A fresh annotation object is created on the page, so the old action no longer
                // refers to the live annotation; replaceAnnotation below accounts for that.
                CPDFAnnotation newAnnotation = createAnnotation(page, oldAnnotation, newAnnotationAttr);
                if (newAnnotation == null) {
                    return;
                }
                newAnnotation.applyAnnotationAttr(newAnnotationAttr);
                if (newAnnotationAttr.shouldUpdateApAfterApply(newAnnotation)) {
                    newAnnotation.updateAp();
                }
                boolean willNeedMoveIndex = false;
                int curIndex = newAnnotation.getAnnotIndexFromNative();
                // A negative insertIndex means no stored position, so the annotation stays where
                // the page put it. Example: insertIndex 2 and native index 5 move it to 2 and tell
                // addAnnotation the index moved.
                if (insertIndex >= 0 && insertIndex != curIndex) {
                    willNeedMoveIndex = true;
                    newAnnotation.moveAnnotIndex(insertIndex);
                }
                CPDFBaseAnnotImpl newBaseAnnotImpl = pageView.addAnnotation(newAnnotation, false, false, willNeedMoveIndex);
                CPDFAnnotationChange change = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.INSERT, pageIndex, newAnnotationAttr);
                change.setAnnotIndex(insertIndex);
                // Every history entry still keyed by the old action is switched to the new one
                // before the new change is pushed, so later undo and redo calls reach the live
                // annotation.
                replaceAnnotation(action, newBaseAnnotImpl);
                if (isRedo) {
                    pushRedo(newBaseAnnotImpl, change);
                } else {
                    pushUndo(newBaseAnnotImpl, change);
                }
            };
            // With no delay the work runs synchronously, so the stack is updated before this
            // method returns. With a delay, the push only happens after the posted runnable runs.
            if (delay > 0) {
                ((View) readerView).postDelayed(runnable, delay);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Chooses how to create the annotation. A widget type in the attributes wins; next, an old
     * form widget's type is used; otherwise the attributes' type, falling back to the old
     * annotation's type.
     */
    private CPDFAnnotation createAnnotation(CPDFPage page, CPDFAnnotation oldAnnotation, CPDFAnnotationUndoAttr newAnnotationAttr) {
        if (page == null) {
            return null;
        } else if (newAnnotationAttr != null && newAnnotationAttr.getType() == CPDFAnnotation.Type.WIDGET && newAnnotationAttr.getWidgetType() != null) {
            return page.addFormWidget(newAnnotationAttr.getWidgetType());
        } else if (oldAnnotation instanceof CPDFWidget) {
            return page.addFormWidget(((CPDFWidget) oldAnnotation).getWidgetType());
        } else if (oldAnnotation == null && newAnnotationAttr == null) {
            return null;
        } else {
            if (newAnnotationAttr != null && newAnnotationAttr.getType() != null) {
                return page.addAnnot(newAnnotationAttr.getType());
            }
            return page.addAnnot(oldAnnotation.getType());
        }
    }

    /**
     * Removes the annotation through the page view, which receives the stored index and
     * attributes. It uses the same bring-into-view delay as insertAnnotation, but records no
     * change itself; callers push the matching REMOVE.
     */
    private void deleteAnnotation(AnnotationUndoAction action, int pageIndex, int annotIndex, CPDFAnnotationUndoAttr annotationAttr) {
        if (pageIndex >= 0 && action != null) {
            if (readerView == null) {
                return;
            }
            // Bring an off-screen page into view first and run the work after a short delay
            long delay = 0;
            if (!readerView.isPageInScreen(pageIndex)) {
                readerView.setDisplayPageIndex(pageIndex, false);
                delay = 300;
            }
            Runnable runnable = () -> {
                CPDFPageView pageView = (CPDFPageView) readerView.getChild(pageIndex);
                if (pageView == null) {
                    return;
                }
                // The action is cast to CPDFBaseAnnotImpl to read its annotation, so every action
                // handed here must be one.
                pageView.deleteAnnotationForUndo(((CPDFBaseAnnotImpl) action).onGetAnnotation(), annotIndex, annotationAttr);
            };
            if (delay > 0) {
                ((View) readerView).postDelayed(runnable, delay);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Adds one change to the action's change stack, creating the stack on first use, then pushes
     * the action itself. The two must move together, because redo pops both at once.
     */
    private void pushRedo(AnnotationUndoAction action, CPDFAnnotationChange change) {
        if (readerView == null) {
            return;
        }
        if (action == null) {
            return;
        }
        Stack changeStack = (Stack) redoChanges.get(action);
        if (changeStack == null) {
            changeStack = new Stack();
        }
        changeStack.push(change);
        redoChanges.put(action, changeStack);
        // Listeners are called in a post to the view, so they run after this push, and after any
        // other work already queued on that thread.
        redoStack.push(action);
        ((View) readerView).post(() -> {
            for (Object o : onUndoHistoryListeners) {
                OnUndoHistoryChangeListener onUndoHistoryListener = (OnUndoHistoryChangeListener) o;
                if (onUndoHistoryListener != null && change != null) {
                    onUndoHistoryListener.onUndoHistoryChanged(this, change.getOperation(), action.getAnnotType());
                }
            }
        });
    }

    /**
     * Same pairing as pushRedo, applied to the undo side, and it also enforces maxStackSize.
     */
    private void pushUndo(AnnotationUndoAction action, CPDFAnnotationChange change) {
        if (readerView == null) {
            return;
        }
        if (action == null) {
            return;
        }

        Stack changeStack = (Stack) undoChanges.get(action);
        if (changeStack == null) {
            changeStack = new Stack();
        }
        changeStack.push(change);
        undoChanges.put(action, changeStack);
        undoStack.push(action);
        // Past the limit the oldest step is forgotten, with the first change its action holds.
        if (undoStack.size() > maxStackSize) {
            // Example: with the limit at 100, the 101st push removes stack position 0 and the
            // first change in that action's stack. The action's map entry is dropped only when
            // that leaves its change stack empty.
            Object oldest = undoStack.remove(0);
            Stack oldestChanges = (Stack) undoChanges.get(oldest);
            if (oldestChanges != null) {
                oldestChanges.remove(0);
                if (oldestChanges.isEmpty()) {
                    undoChanges.remove(oldest);
                }
            }
        }
        ((View) readerView).post(() -> {
            for (Object o : onUndoHistoryListeners) {
                OnUndoHistoryChangeListener onUndoHistoryListener = (OnUndoHistoryChangeListener) o;
                if (onUndoHistoryListener != null && change != null) {
                    onUndoHistoryListener.onUndoHistoryChanged(this, change.getOperation(), action.getAnnotType());
                }
            }
        });
    }

    /**
     * Rebinds history from one action object to another. Every stack slot holding the old
     * reference is overwritten, and each map entry is moved to the new key with its change stack
     * unchanged.
     */
    private void replaceAnnotation(AnnotationUndoAction originalAction, AnnotationUndoAction newAction) {
        Object temp;
        for(int i = 0; i < this.redoStack.size(); ++i) {
            temp = this.redoStack.get(i);
            // Comparison is by reference, so only the exact object is replaced, not an equal one.
            if (temp == originalAction) {
                this.redoStack.set(i, newAction);
            }
        }

        for(int i = 0; i < this.undoStack.size(); ++i) {
            temp = this.undoStack.get(i);
            if (temp == originalAction) {
                this.undoStack.set(i, newAction);
            }
        }

        // The remove-then-put order re-keys the entry; put alone would leave the change stack also
        // reachable under the old key.
        if (this.undoChanges.containsKey(originalAction)) {
            temp = this.undoChanges.remove(originalAction);
            this.undoChanges.put(newAction, temp);
        }

        if (this.redoChanges.containsKey(originalAction)) {
            temp = this.redoChanges.remove(originalAction);
            this.redoChanges.put(newAction, temp);
        }
    }
    /**
     * Entry point for edits made by the user. Null arguments or a disabled manager make it a
     * no-op.
     */
    public void recordChange(AnnotationUndoAction action, CPDFAnnotationChange change) {
        if (action == null || change == null || !enabled) {
            return;
        }
        // A new insert or remove invalidates the redo branch, so the redo history is discarded
        // here. Attribute changes keep it.
        if (change.getOperation() == CPDFAnnotationChange.Operation.INSERT || change.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
            this.redoChanges.clear();
            this.redoStack.clear();
            // A log line is written only when both a log listener and change attributes exist.
            if (logListener != null) {
                String text = null;
                if ( change.getAnnotationAttr() != null) {
                    if (change.getOperation() == CPDFAnnotationChange.Operation.INSERT) {
                        text = "add [" + change.getAnnotationAttr().getType().toString() + "] annotation , reason:manual operation";
                    } else if (change.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
                        text = "remove [" + change.getAnnotationAttr().getType().toString() + "] annotation , reason:manual operation";
                    }
                    logListener.onLog(text);
                }
            }
        }
        pushUndo(action, change);
    }

    /**
     * Asks the page view, for each undo entry, whether a replacement action exists, and rebinds
     * history to every replacement it returns.
     */
    public void syncDirtyAnnotations(CPDFPageView pageView) {
        SparseArray pendingSyncList = new SparseArray();
        for(int i = 0; i < this.undoStack.size(); ++i) {
            CPDFBaseAnnotImpl action = (CPDFBaseAnnotImpl)this.undoStack.get(i);
            CPDFBaseAnnotImpl newAction = pageView.judgeDirtyAnnotation(action);
            if (newAction != null) {
                pendingSyncList.append(i, newAction);
            }
        }

        // Replacements run only after the scan, so each judgeDirtyAnnotation call sees the stack
        // as it was; replaceAnnotation may rewrite later slots too.
        for(int i = 0; i < pendingSyncList.size(); ++i) {
            int position = pendingSyncList.keyAt(i);
            CPDFBaseAnnotImpl newAction = (CPDFBaseAnnotImpl)pendingSyncList.get(position);
            CPDFBaseAnnotImpl oldAction = (CPDFBaseAnnotImpl)this.undoStack.get(position);
            this.replaceAnnotation(oldAction, newAction);
        }
    }

    public boolean canUndo() {
        return this.undoStack.size() >= 1;
    }

    public boolean canRedo() {
        return this.redoStack.size() >= 1;
    }

    /**
     * Throws CPDFUndoFailedException when there is nothing to undo. Any open context menu is
     * dismissed first, since the annotation it targets may be removed or changed.
     */
    public void undo() {
        if (!canUndo()) {
            throw new CPDFUndoFailedException("Undo stack is empty");
        }
        IContextMenuShowListener contextMenuShowListener = readerView.getContextMenuShowListener();
        if (contextMenuShowListener != null) {
            contextMenuShowListener.dismissContextMenu();
        }
        // The action leaves the stack here. If it has no change to pop, the method returns with
        // nothing pushed to redo.
        AnnotationUndoAction action = (AnnotationUndoAction)this.undoStack.pop();

        if(action != null) {
            CPDFAnnotationChange change = null;
            Stack changeStack = (Stack)this.undoChanges.get(action);

            try {
                if (changeStack != null) {
                    change = (CPDFAnnotationChange)changeStack.pop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (change == null) {
                return;
            }
            // Undoing an insert deletes the annotation and pushes a REMOVE carrying the same page,
            // index and attributes onto the redo stack. If the change has no attributes, the
            // action's current ones are used.
            if (change.getOperation() == CPDFAnnotationChange.Operation.INSERT) {
                if (logListener != null && change.getAnnotationAttr() != null) {
                    String text = "delete [" + change.getAnnotationAttr().getType().toString() + "] annotation , reason:execute undo operator";
                    logListener.onLog(text);
                }
                CPDFAnnotationUndoAttr annotUndoAttr = change.getAnnotationAttr() == null ? action.getAnnotAttr() : change.getAnnotationAttr();
                this.deleteAnnotation(action, change.getAffectPageIndex(), change.getAnnotIndex(), annotUndoAttr);
                CPDFAnnotationChange currentChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.REMOVE, change.getAffectPageIndex(), annotUndoAttr);
                currentChange.setAnnotIndex(change.getAnnotIndex());
                this.pushRedo(action, currentChange);
            } else if (change.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
                if (logListener != null && change.getAnnotationAttr() != null) {
                    String text = "add [" + change.getAnnotationAttr().getType().toString() + "] annotation , reason:execute undo operator";
                    logListener.onLog(text);
                }
                this.insertAnnotation(action, change.getAffectPageIndex(), change.getAnnotIndex(), true, change.getAnnotationAttr());
            } else {
                // For attribute changes, the action's current attributes are captured before undo
                // applies the old ones. This snapshot is what redo restores when the callback
                // reports no new action.
                CPDFAnnotationChange currentChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, change.getAffectPageIndex());
                currentChange.setAnnotIndex(change.getAnnotIndex());
                currentChange.setAnnotationAttr(action.getAnnotAttr());
                CPDFAnnotationChange finalCurrentChange = currentChange;
                // The callback may hand back a new action for a recreated annotation. History is
                // then rebound to it before the redo push, so redo targets the live object.
                action.undo(change.getAnnotationAttr(), change.getAffectPageIndex(), false, new AnnotationUndoAction.AnnotationUndoCallback(){
                    @Override
                    public void onAnnotationChanged(AnnotationUndoAction newAction, CPDFAnnotationChange operation) {
                        if (newAction != null) {
                            AnnotationUndoManager.this.replaceAnnotation(action, newAction);
                            AnnotationUndoManager.this.pushRedo(newAction, operation);
                        } else {
                            AnnotationUndoManager.this.pushRedo(action, finalCurrentChange);
                        }
                    }
                });
            }
            // When the action's last change has been consumed, its map entry is removed, so the
            // map holds no empty stacks.
            if (changeStack.size() == 0) {
                undoChanges.remove(action);
            }
        }

    }

    /**
     * Mirror of undo. Throws CPDFRedoFailedException when the redo stack is empty, and each branch
     * pushes its inverse change onto the undo stack.
     */
    public void redo() {
        if (!canRedo()) {
            throw new CPDFRedoFailedException("Redo stack is empty");
        }
        IContextMenuShowListener contextMenuShowListener = readerView.getContextMenuShowListener();
        if (contextMenuShowListener != null) {
            contextMenuShowListener.dismissContextMenu();
        }
        AnnotationUndoAction action = (AnnotationUndoAction)this.redoStack.pop();
        if (action != null) {
            CPDFAnnotationChange change = null;
            Stack changeStack = (Stack)this.redoChanges.get(action);

            try {
                if (changeStack != null) {
                    change = (CPDFAnnotationChange)changeStack.pop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (change == null) {
                return;
            }
            CPDFAnnotationChange currentChange;
            // An INSERT on the redo stack comes from undoing a removal, so redoing it deletes the
            // annotation again and records a REMOVE for undo.
            if (change.getOperation() == CPDFAnnotationChange.Operation.INSERT) {
                CPDFAnnotationUndoAttr undoAnnotAttr = change.getAnnotationAttr() == null ? action.getAnnotAttr() : change.getAnnotationAttr();
                this.deleteAnnotation(action, change.getAffectPageIndex(), change.getAnnotIndex(), undoAnnotAttr);
                currentChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.REMOVE, change.getAffectPageIndex(), undoAnnotAttr);
                currentChange.setAnnotIndex(change.getAnnotIndex());
                this.pushUndo(action, currentChange);
            } else if (change.getOperation() == CPDFAnnotationChange.Operation.REMOVE) {
                // isRedo false makes insertAnnotation push its INSERT onto the undo stack.
                this.insertAnnotation(action, change.getAffectPageIndex(), change.getAnnotIndex(), false, change.getAnnotationAttr());
            } else {
                // As in undo, the action's current attributes are the fallback change, used if the
                // callback returns no new action.
                currentChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, change.getAffectPageIndex());
                currentChange.setAnnotIndex(change.getAnnotIndex());
                currentChange.setAnnotationAttr(action.getAnnotAttr());
                CPDFAnnotationChange finalCurrentChange2 = currentChange;
                action.redo(change.getAnnotationAttr(), change.getAffectPageIndex(), false, (newAction, operation) -> {
                    if (newAction != null) {
                        AnnotationUndoManager.this.replaceAnnotation(action, newAction);
                        AnnotationUndoManager.this.pushUndo(newAction, operation);
                    } else {
                        AnnotationUndoManager.this.pushUndo(action, finalCurrentChange2);
                    }

                });
            }
        }
    }

    /**
     * Empties both histories, with redo actions closed first through clearRedoStack.
     */
    @Override
    public void clearHistory() {
        this.clearRedoStack();
        this.undoStack.clear();
        this.undoChanges.clear();
        // Unlike the pushes, this notification runs synchronously on the calling thread, with
        // REMOVE_ALL and an UNKNOWN type.
        for(int i = 0; i < this.onUndoHistoryListeners.size(); ++i) {
            OnUndoHistoryChangeListener onUndoHistoryChangeListener = (OnUndoHistoryChangeListener)this.onUndoHistoryListeners.get(i);
            if (onUndoHistoryChangeListener != null) {
                onUndoHistoryChangeListener.onUndoHistoryChanged(this, CPDFAnnotationChange.Operation.REMOVE_ALL, CPDFAnnotation.Type.UNKNOWN);
            }
        }
        // The log listener is dropped as well, so addLogListener has to be called again after
        // every clear.
        logListener = null;
    }

    /**
     * Nothing stops the same listener being added twice; it is then called twice per change, and
     * remove takes out one copy at a time.
     */
    public void addOnUndoHistoryChangeListener(OnUndoHistoryChangeListener undoHistoryChangeListener) {
        this.onUndoHistoryListeners.add(undoHistoryChangeListener);

    }

    public void removeOnUndoHistoryChangeListener(OnUndoHistoryChangeListener onUndoHistoryChangeListener) {
        this.onUndoHistoryListeners.remove(onUndoHistoryChangeListener);

    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnable() {
        return this.enabled;
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    public void addLogListener(CPDFUndoLogListener logListener) {
        this.logListener = logListener;
    }
}
