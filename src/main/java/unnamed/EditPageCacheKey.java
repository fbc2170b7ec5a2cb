/*
 * Captures the parameters of one page render: source and target size, offset, scale, page
 * rotation, the inverted, tiled and compressed flags, the page and where it came from. From them,
 * buildCacheKey makes a string, so two renders share a cached bitmap only when all these values
 * match. Rotation is read from the page once, in the constructor, so a later rotation of the page
 * does not change an existing key.
 */
package unnamed;

import android.net.Uri;

import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.page.CPDFPage;

import java.util.concurrent.atomic.AtomicBoolean;

public class EditPageCacheKey extends  AbstractAnnotationDrawable{

    private String name = "";
    private String uriString = "";
    private String tag = "";
    private int sourceWidth;
    private int sourceHeight;
    private int targetWidth;
    private int targetHeight;
    private int offsetX;
    private int offsetY;
    private int scaleX;
    private int scaleY;
    /**
     * Stays -1 when the page is null or not valid, which keeps those keys apart from any real
     * rotation value.
     */
    private int rotation = -1;
    private boolean inverted;
    private boolean tiled;
    private boolean compressed;
    private CPDFPage page = null;
    private CPDFEditArea editArea = null;
    /**
     * Atomic so that a read on one thread sees a write made on another; isReady only reads it.
     */
    private volatile AtomicBoolean ready = new AtomicBoolean(false);

    public EditPageCacheKey(String name, Uri uri, String tag, CPDFPage page, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, int offsetX, int offsetY, int scaleX, int scaleY, boolean inverted, boolean tiled, boolean compressed) {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.inverted = inverted;
        this.tiled = tiled;
        this.compressed = compressed;
        this.name = name;
        this.page = page;
        // A valid page is queried for its rotation only here, so rotating the page later needs a
        // new key object.
        if (page != null && page.isValid()) {
            this.rotation = page.getRotation();
        }
        // A null uri leaves uriString empty, so a null uri and an empty uri give the same key.
        if (uri != null) {
            this.uriString = uri.toString();
        }
        // Unlike the uri, name and tag are stored as given, so a null one is formatted as the text
        // "null".
        this.tag = tag;
    }

    public int getSourceWidth() {
        return sourceWidth;
    }

    public int getSourceHeight() {
        return sourceHeight;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getScaleX() {
        return scaleX;
    }

    public int getScaleY() {
        return scaleY;
    }

    public boolean isInverted() {
        return inverted;
    }

    public boolean isTiled() {
        return tiled;
    }

    public CPDFPage getPage() {
        return page;
    }

    public boolean isReady() {
        return this.ready.get();
    }

    /**
     * The edit area is stored but never read by buildCacheKey, so setting it does not change the
     * key.
     */
    public void setEditArea(CPDFEditArea editArea) {
        this.editArea = editArea;
    }

    /**
     * Every field but editArea enters the key, so a page drawn at another size, patch or background
     * does not reuse another bitmap. Booleans become 1 or 0. A null page contributes 0.
     */
    @Override
    protected String buildCacheKey() {
        // Rotation is placed between scaleX and scaleY. Example: scaleX 2, scaleY 3, inverted
        // true, tiled false, compressed false and a null page give "-2--1-3-1-0-0-0" at the end.
        // The page's hashCode makes keys differ per page object.
        return String.format("techsdk-cache-%s-%s-%s-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d", this.name, this.uriString, this.tag, this.sourceWidth, this.sourceHeight, this.targetWidth, this.targetHeight, this.offsetX, this.offsetY, this.scaleX, this.rotation, this.scaleY, this.inverted ? 1 : 0, this.tiled ? 1 : 0, this.compressed ? 1 : 0, this.page != null ? this.page.hashCode() : 0);
    }
}
