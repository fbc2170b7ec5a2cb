// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.PointF;

/** A cursor in a text area: its place and the bottom and top of the cursor line in page space. */
public class CPDFEditCharItem {

    private final CPDFEditCharPlace place;
    private final PointF low;
    private final PointF high;

    CPDFEditCharItem(CPDFEditCharPlace place, PointF low, PointF high) {
        this.place = place;
        this.low = low;
        this.high = high;
    }

    public CPDFEditCharPlace getPlace() {
        return place;
    }

    public PointF getLowPoint() {
        return new PointF(low.x, low.y);
    }

    public PointF getHighPoint() {
        return new PointF(high.x, high.y);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CPDFEditCharItem && ((CPDFEditCharItem) o).place.equals(place);
    }

    @Override
    public int hashCode() {
        return place.hashCode();
    }
}
