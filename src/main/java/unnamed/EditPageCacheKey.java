package unnamed;

import android.net.Uri;

import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.page.CPDFPage;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cache key for a rendered edit page, built as a formatted string.
 */
public class EditPageCacheKey extends  AbstractAnnotationDrawable{

    private String name = "";
    private String uriString = "";
    private String path = "";
    private int pageIndex;
    private int width;
    private int height;
    private int patchX;
    private int patchY;
    private int patchW;
    private int patchH;
    private int backgroundColor;
    /**
     * Stays -1 when the page is null or invalid.
     */
    private int rotation = -1;
    private boolean drawAnnot;
    private boolean update;
    private boolean lowPriority;
    private CPDFPage page = null;
    private CPDFEditArea editArea = null;
    private volatile AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * A null uri leaves uriString empty. A null path is kept and formats as "null" in the key.
     */
    public EditPageCacheKey(String name, Uri uri, String path, CPDFPage page, int pageIndex, int width, int height, int patchX, int patchY, int patchW, int patchH, int backgroundColor, boolean drawAnnot, boolean update, boolean lowPriority) {
        this.pageIndex = pageIndex;
        this.width = width;
        this.height = height;
        this.patchX = patchX;
        this.patchY = patchY;
        this.patchW = patchW;
        this.patchH = patchH;
        this.backgroundColor = backgroundColor;
        this.drawAnnot = drawAnnot;
        this.update = update;
        this.lowPriority = lowPriority;
        this.name = name;
        this.page = page;
        if (page != null && page.isValid()) {
            this.rotation = page.getRotation();
        }
        if (uri != null) {
            this.uriString = uri.toString();
        }
        this.path = path;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPatchX() {
        return patchX;
    }

    public int getPatchY() {
        return patchY;
    }

    public int getPatchW() {
        return patchW;
    }

    public int getPatchH() {
        return patchH;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isDrawAnnot() {
        return drawAnnot;
    }

    public boolean isUpdate() {
        return update;
    }

    public CPDFPage getPage() {
        return page;
    }

    public boolean isReady() {
        return this.ready.get();
    }

    public void setEditArea(CPDFEditArea editArea) {
        this.editArea = editArea;
    }

    /**
     * Every render parameter but editArea enters the key. Booleans become 1 or 0. A null page
     * contributes 0.
     */
    @Override
    protected String buildCacheKey() {
        return String.format("techsdk-cache-%s-%s-%s-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d", this.name, this.uriString, this.path, this.pageIndex, this.width, this.height, this.patchX, this.patchY, this.patchW, this.patchH, this.rotation, this.backgroundColor, this.drawAnnot ? 1 : 0, this.update ? 1 : 0, this.lowPriority ? 1 : 0, this.page != null ? this.page.hashCode() : 0);
    }
}
