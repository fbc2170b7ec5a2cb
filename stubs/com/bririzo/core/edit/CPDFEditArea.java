// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.RectF;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A block of page content that can be edited: text, image or path. Frames are in page space
 * (PDF points, y up, top greater than bottom). A removed area is no longer valid; undo can bring
 * it back.
 */
public abstract class CPDFEditArea {

    private static final AtomicLong NEXT_PTR = new AtomicLong();

    final CPDFEditPage page;
    private final long ptr = NEXT_PTR.incrementAndGet();
    boolean removed;
    /** Changed since the page was read, so the content is written anew. */
    boolean dirty;
    /** Moved by setFrame since the last write to the page. */
    boolean moved;

    CPDFEditArea(CPDFEditPage page) {
        this.page = page;
    }

    public int getPageNum() {
        return page.getPageNum();
    }

    /** Identity of the area; the same for every reference to it. */
    public long getPtr() {
        return ptr;
    }

    public boolean isValid() {
        return !removed && page.isValid();
    }

    /** @param refresh ignored: the frame always follows the content */
    public abstract RectF getFrame(boolean refresh);

    /**
     * Moves or resizes the area to rect. With isUpdate the change is written to the page and
     * recorded for undo; without it only the frame follows (while dragging).
     */
    public boolean setFrame(RectF rect, boolean isUpdate) {
        if (!isValid() || rect == null) {
            return false;
        }
        RectF r = sorted(rect);
        if (!r.equals(getFrame(false))) {
            moveTo(r);
            dirty = true;
            moved = true;
        }
        if (isUpdate && moved) {
            page.commit(this);
        }
        return true;
    }

    abstract void moveTo(RectF frame);

    /** A copy of the area's state for undo. */
    abstract Object save();

    abstract void restore(Object state);

    /** rect with top greater than bottom. */
    static RectF sorted(RectF r) {
        return new RectF(Math.min(r.left, r.right), Math.max(r.top, r.bottom), Math.max(r.left, r.right),
                Math.min(r.top, r.bottom));
    }
}
