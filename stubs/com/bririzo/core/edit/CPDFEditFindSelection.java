// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/** A match of a find in content-edit mode: the text area, the matched range and its line rects. */
public class CPDFEditFindSelection {

    public static class CharRange {
        private final CPDFEditCharPlace begin;
        private final CPDFEditCharPlace end;

        CharRange(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
            this.begin = begin;
            this.end = end;
        }

        public CPDFEditCharPlace getBegin() {
            return begin;
        }

        public CPDFEditCharPlace getEnd() {
            return end;
        }
    }

    private final CPDFEditTextArea textArea;
    private final CharRange range;
    private final List<RectF> rects = new ArrayList<>();

    CPDFEditFindSelection(CPDFEditTextArea textArea, CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        this.textArea = textArea;
        this.range = new CharRange(begin, end);
        for (CPDFEditSelection s : textArea.getCurrentAreaSelections(begin, end)) {
            rects.add(s.getRectF());
        }
    }

    public CPDFEditTextArea getTextArea() {
        return textArea;
    }

    public CharRange getCharReplaceRange() {
        return range;
    }

    /** One rect per line, page space. */
    public List<RectF> getSelections() {
        return new ArrayList<>(rects);
    }
}
