/*
 * Holds a computed layout's page location list together with its total content width and height in
 * final fields.
 */
package com.bririzo.ui.reader;

import java.util.List;

final class LayoutResult {
    final List pageLocations;
    final float contentWidth;
    final float contentHeight;

    LayoutResult(List pageLocations, float contentWidth, float contentHeight) {
        this.pageLocations = pageLocations;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
    }
}
