// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

/**
 * A cursor position in a text area: before char char_index of run run_index of line line_index of
 * section (paragraph) section_index. char_index equal to the run length is the end of the run.
 */
public class CPDFEditCharPlace {

    public int section_index;
    public int line_index;
    public int run_index;
    public int char_index;

    public CPDFEditCharPlace(int section_index, int line_index, int run_index, int char_index) {
        this.section_index = section_index;
        this.line_index = line_index;
        this.run_index = run_index;
        this.char_index = char_index;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CPDFEditCharPlace)) {
            return false;
        }
        CPDFEditCharPlace p = (CPDFEditCharPlace) o;
        return p.section_index == section_index && p.line_index == line_index && p.run_index == run_index
                && p.char_index == char_index;
    }

    @Override
    public int hashCode() {
        return ((section_index * 31 + line_index) * 31 + run_index) * 31 + char_index;
    }
}
