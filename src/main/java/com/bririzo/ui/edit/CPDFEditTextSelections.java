/*
 * Applies and reads text formatting (font, alignment, colour, transparency, size, italic, bold,
 * underline, strikethrough, rendering mode and stroke width) for a selection inside an editable
 * PDF text area. Each formatting method first calls getSelectBeginAndEndPlace, which reduces the
 * list of selection pieces to one begin place and one end place by finding the visually topmost
 * and bottommost pieces on the page, then hands that range to the text area. Single-value getters
 * read the attribute at the end place, while the ByRange variants query the whole range. When no
 * range can be resolved, setters do nothing (setFontName returns false) and getters return null,
 * -1 or false.
 */
package com.bririzo.ui.edit;

import android.graphics.RectF;
import android.text.TextUtils;

import com.bririzo.core.edit.CPDFEditCharItem;
import com.bririzo.core.edit.CPDFEditCharPlace;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

import java.util.List;

public class CPDFEditTextSelections extends CPDFEditSelections {

    /**
     * Text area that receives every formatting call; it must be non-null and valid, or
     * getSelectBeginAndEndPlace returns null.
     */
    CPDFEditTextArea editTextArea;
    /**
     * Page view used to find the page number, zoom scale and parent reader view needed for the
     * geometry in getSelectBeginAndEndPlace.
     */
    CPDFPageView pageView;
    /**
     * Selection pieces, each with a page rectangle and begin and end places; an empty or null list
     * means no range can be resolved.
     */
    List<CPDFEditSelection> list;

    /**
     * Stores the given references as they are, so later changes the caller makes to the list are
     * seen by every method here.
     */
    public CPDFEditTextSelections(CPDFPageView pageView, CPDFEditTextArea editTextArea, List<CPDFEditSelection> list) {
        this.editTextArea = editTextArea;
        this.pageView = pageView;
        this.list = list;
    }

    /**
     * Returns false for an unresolved range or a null or empty name; otherwise returns the text
     * area's own result for applying the font to the range.
     */
    public boolean setFontName(String fontName) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return false;
        }
        if (TextUtils.isEmpty(fontName)) {
            return false;
        }
        return editTextArea.setFontFromNativeTrueTypeFont(places[0], places[1], fontName);
    }

    /**
     * Reads the font at the end place only; use getFontNameByRange to query the whole selection.
     */
    public String getFontName() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return null;
        }
        return editTextArea.getFontName(places[1]);
    }

    public String getFontNameByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return null;
        }
        return editTextArea.getFontNameByRange(places[0], places[1]);
    }

    /**
     * Only this setter and its place lookup run under the document's native access lock, so
     * resolving the range and changing alignment happen as one step relative to other code
     * synchronizing on that lock.
     */
    public void setAlign(CPDFEditTextArea.PDFEditAlignType alignType) {
        if (pageView == null) {
            return;
        }
        ReaderView parentView = pageView.getParentView();
        if (parentView == null || parentView.getPDFDocument() == null) {
            return;
        }
        synchronized (parentView.getPDFDocument().getNativeAccessLock()) {
            CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
            if (places == null || places.length != 2) {
                return;
            }
            editTextArea.setAligningSection(places[0], places[1], alignType);
        }
    }

    public CPDFEditTextArea.PDFEditAlignType getAlign() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return null;
        }
        return editTextArea.getAlign(places[1]);
    }

    public CPDFEditTextArea.PDFEditAlignType getAlignByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return null;
        }
        return editTextArea.getAlignByRange(places[0], places[1]);
    }

    /**
     * Unlike the other setters, this may widen the end place before applying the colour, depending
     * on whether the selection covers the whole text area or is a single piece.
     */
    public void setColor(int color) {
        CPDFEditCharPlace beginPlace = null;
        CPDFEditCharPlace endPlace = null;
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places != null && places.length == 2) {
            beginPlace = places[0];
            endPlace = places[1];
        }
        if (beginPlace != null && endPlace != null){
            CPDFEditCharItem firstCharItem = null;
            CPDFEditCharItem lastCharItem = null;
            // getSelectBeginAndEndPlace already returned null for a null or invalid area, so this
            // branch is reached with a valid area.
            if (editTextArea != null && editTextArea.isValid()){
                firstCharItem = editTextArea.getBeginCharPlace();
                lastCharItem = editTextArea.getEndCharPlace();

                if (firstCharItem != null && lastCharItem != null){
                    CPDFEditCharPlace firstPlace = firstCharItem.getPlace();
                    CPDFEditCharPlace lastPlace = lastCharItem.getPlace();
                    // When the resolved range matches the area's first and last char places
                    // exactly, the end is kept unchanged.
                    if (firstPlace != null && lastPlace != null
                            && beginPlace.equals(firstPlace) && endPlace.equals(lastPlace)){
                        endPlace = lastPlace;
                    } else if (list.size() == 1) {
                        // a single selection: the end place is exclusive, so move past its last char
                        CPDFEditCharPlace place = list.get(0).getEndPlace();
                        if (place != null){
                            endPlace = new CPDFEditCharPlace(place.section_index, place.line_index, place.run_index, place.char_index + 1);
                        }
                    }
                }
            }
        }else{
            return;
        }
        editTextArea.setCharsFontColor(beginPlace, endPlace, color);
    }

    /**
     * Reads the colour at the end place; -1 is returned when no range resolves.
     */
    public int getColor() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getColor(places[1]);
    }

    public int getColorByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getColorByRange(places[0], places[1]);
    }

    public void setTransparancy(float tranceparancy) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.setCharsTransparancy(places[0], places[1], tranceparancy);
    }

    /**
     * Reads transparency at the end place; -1 signals an unresolved range.
     */
    public float getTransparancy() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getTransparency(places[1]);
    }

    public float getTransparancyByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getTransparancyByRange(places[0], places[1]);
    }

    public void setFontSize(float fontSize) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.setCharsFontSize(places[0], places[1], fontSize);

    }

    public float getFontSize() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getFontSize(places[1]);
    }

    public float getFontSizeByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return -1;
        }
        return editTextArea.getFontSizeByRange(places[0], places[1]);
    }

    /**
     * True applies italic to the range and false clears it; nothing happens when no range
     * resolves.
     */
    public void setItalic(boolean italic) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        if (italic) {
            editTextArea.setCharsFontItalic(places[0], places[1]);
        } else {
            editTextArea.clearCharsFontItalic(places[0], places[1]);
        }
    }

    public void addUnderline(){
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.addUnderline(places[0], places[1]);
    }

    public void removeUnderline(){
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.removeUnderline(places[0], places[1]);
    }

    public void addStrikethrough(){
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.addStrikethrough(places[0], places[1]);
    }

    public void removeStrikethrough(){
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.removeStrikethrough(places[0], places[1]);
    }

    public boolean isItalic() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return false;
        }
        return editTextArea.isItalic(places[1]);
    }

    public boolean isItalicByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return false;
        }
        return editTextArea.isItalicByRange(places[0], places[1]);
    }

    /**
     * Bold also changes the rendering mode: setting bold switches to fill-and-stroke, and clearing
     * it switches to plain fill, replacing any mode set earlier through setRenderingMode.
     */
    public void setBold(boolean bold) {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        if (bold) {
            editTextArea.setCharsFontBold(places[0], places[1]);
            editTextArea.setCharsFontRederingMode(places[0], places[1], CPDFEditTextArea.PDFEditTextRenderingMode.PDFEditModeFillStroke);
        } else {
            editTextArea.clearCharsFontBold(places[0], places[1]);
            editTextArea.setCharsFontRederingMode(places[0], places[1], CPDFEditTextArea.PDFEditTextRenderingMode.PDFEditModeFill);
        }
    }

    public boolean isBold() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return false;
        }
        return editTextArea.isBold(places[1]);
    }

    public boolean isBoldByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return false;
        }
        return editTextArea.isBoldByRange(places[0], places[1]);
    }

    public boolean isUnderlineByRange() {
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return false;
        }
        return editTextArea.isUnderlineByRange(places[0], places[1]);
    }

    public void setRenderingMode(CPDFEditTextArea.PDFEditTextRenderingMode mode){
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.setCharsFontRederingMode(places[0], places[1], mode);
    }

    public void setFontStrokeWidth(int width){
        CPDFEditCharPlace[] places = getSelectBeginAndEndPlace();
        if (places == null || places.length != 2) {
            return;
        }
        editTextArea.setCharsFontStrokeWidth(places[0], places[1], width);
    }

    /**
     * Returns {begin, end} or null. The begin place comes from the piece whose rectangle has the
     * smallest top and the end place from the piece with the largest bottom, compared in scaled
     * view coordinates.
     */
    public CPDFEditCharPlace[] getSelectBeginAndEndPlace() {
        if (list == null || list.isEmpty()) {
            return null;
        }
        if (editTextArea == null || !editTextArea.isValid()) {
            return null;
        }
        if (pageView == null) {
            return null;
        }
        ReaderView parentView = pageView.getParentView();
        if (parentView == null) {
            return null;
        }

        // The document returned by getPDFDocument is used without a null check here, unlike in
        // setAlign.
        CPDFPage page = parentView.getPDFDocument().pageAtIndex(pageView.getPageNum());
        if (page == null || !page.isValid()) {
            return null;
        }
        int firstIndex = 0;
        int lastIndex = 0;
        boolean firstEmpty = true;
        boolean lastEmpty = true;
        RectF first = new RectF();
        RectF last = new RectF();
        float scale = pageView.getScaleValue();
        // Unzoomed page size used together with the crop mode to map each piece's page rectangle
        // to view coordinates.
        RectF pageSize = parentView.getPageNoZoomSize(pageView.getPageNum());
        for (int i = 0; i < list.size(); i++) {
            RectF rect = list.get(i).getRectF();
            // Converts the piece's page rectangle to view space, then scales it by the page view's
            // scale value; r and pageRectF are the same object.
            RectF pageRectF = page.convertRectFromPage(parentView.isCropMode(), pageSize.width(), pageSize.height(), rect);
            RectF r = pageRectF;
            TMathUtils.scaleRectF(r, pageRectF, scale);
            // Only the first iteration takes this branch, because firstEmpty becomes false
            // afterwards; firstIndex already starts at 0 to match it.
            if (first.isEmpty() && firstEmpty) {
                first.set(r);
                firstEmpty = false;
            } else {
                // A strictly smaller top replaces the current topmost piece, so on ties the
                // earlier piece in the list wins.
                if (first.top > r.top) {
                    first.set(r);
                    firstIndex = i;
                }
            }
            if (last.isEmpty() && lastEmpty) {
                last.set(r);
                lastEmpty = false;
            } else {
                // A strictly larger bottom replaces the current bottommost piece. Example: tops
                // 50, 10, 30 and bottoms 70, 30, 90 give firstIndex 1 and lastIndex 2.
                if (last.bottom < r.bottom) {
                    last.set(r);
                    lastIndex = i;
                }
            }
        }
        // The begin place comes from the topmost piece and the end place from the bottommost
        // piece, which may be different list entries.
        CPDFEditCharPlace begin = list.get(firstIndex).getBeginPlace();
        CPDFEditCharPlace end = list.get(lastIndex).getEndPlace();
        return new CPDFEditCharPlace[]{begin, end};
    }

    /**
     * Returns the fixed edit type 1 for this selection class.
     */
    @Override
    int getEditType() {
        return 1;
    }

    /**
     * Exposes the same text area instance the formatting calls act on.
     */
    public CPDFEditTextArea getEditTextArea() {
        return editTextArea;
    }
}
