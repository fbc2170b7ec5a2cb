/*
 * Holds reader-wide drawing resources together with a nested annotation attribute set, and both
 * share one data fetcher. The constructor builds a fetcher from the context and passes it to the
 * nested set, and replacing the fetcher later passes the new one on too. onload first loads the
 * nested set, then decodes the bookmark bitmap if needed and configures the four search-highlight
 * paints. onstore persists only the nested set.
 */
package com.bririzo.ui.attribute;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bririzo.ui.R;

public class CPDFReaderAttribute extends CPDFAnnotAttrBase implements IAttributeCallback{

    private Context context;

    private CPDFAnnotAttribute annotAttribute;

    public Paint searchtextNormalPaint = new Paint();
    public Paint searchTextNormalStrikePaint = new Paint();
    public Paint searchtextfocusedPaint = new Paint();
    public Paint searchtextFocusedStrikePaint = new Paint();
    public Bitmap bookmarkImage;
    public Rect bookmarkImageRect;
    public final Object commonResInitLock = new Object();

    /**color attributes, arranged as AARRGGBB
     * 24-31 bit is transparency 16-23 bit is red 8-15 bit is green 0-7 bit is blue
     **/
    public int normalKeyWordColor = 0x77ffff00;//Non focus color
    /**
     * Both stroke colors have zero alpha, so the stroke paints draw nothing unless these fields
     * are changed before onload runs.
     */
    public int normalKeywordStrokeColor = 0x00000000;
    public int focusedKeyWordColor = 0x77ff0000;//Focus color
    public int focusedKeywordStrokeColor = 0x00000000;

    public CPDFReaderAttribute(Context context) {
        super("TReaderAttr");
        this.context = context;
        attributeDataFetcher = new CPDFAttributeDataFether(context);
        annotAttribute = new CPDFAnnotAttribute(context);
        annotAttribute.setAttributeDataFetcher(attributeDataFetcher);
    }

    @Override
    public void setAttributeDataFetcher(IAttributeDataFether attributeDataFetcher) {
        super.setAttributeDataFetcher(attributeDataFetcher);
        // Forwarding keeps the nested set reading and writing the same store as this object,
        // instead of the fetcher made in the constructor.
        annotAttribute.setAttributeDataFetcher(attributeDataFetcher);
    }

    public CPDFAnnotAttribute getAnnotAttribute() {
        return annotAttribute;
    }

    @Override
    public void onload() {
        annotAttribute.onload();
        // The bitmap is decoded only when it is absent or recycled, so repeated onload calls reuse
        // it. If decoding returns null, the rect keeps its previous value.
        if (bookmarkImage == null || bookmarkImage.isRecycled()) {
            bookmarkImage = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.view_pic_bookmark);
            if (bookmarkImage != null && !bookmarkImage.isRecycled()) {
                bookmarkImageRect = new Rect(0, 0, bookmarkImage.getWidth(), bookmarkImage.getHeight());
            }
        }
        // The paint colors are copied from the int fields at this point, so a later change to
        // those fields takes effect only after another onload.
        searchtextNormalPaint.setAntiAlias(true);
        searchtextNormalPaint.setStyle(Paint.Style.FILL);
        searchtextNormalPaint.setColor(normalKeyWordColor);
        searchTextNormalStrikePaint.setAntiAlias(true);
        searchTextNormalStrikePaint.setStyle(Paint.Style.STROKE);
        searchTextNormalStrikePaint.setStrokeWidth(3.0f);
        searchTextNormalStrikePaint.setColor(normalKeywordStrokeColor);
        searchtextfocusedPaint.setAntiAlias(true);
        searchtextfocusedPaint.setStyle(Paint.Style.FILL);
        searchtextfocusedPaint.setColor(focusedKeyWordColor);
        searchtextFocusedStrikePaint.setAntiAlias(true);
        searchtextFocusedStrikePaint.setStyle(Paint.Style.STROKE);
        searchtextFocusedStrikePaint.setStrokeWidth(3.0f);
        searchtextFocusedStrikePaint.setColor(focusedKeywordStrokeColor);
    }

    @Override
    public void onstore() {
        annotAttribute.onstore();
    }
}
