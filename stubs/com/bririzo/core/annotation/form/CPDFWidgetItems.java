// Stand-in for the absent PDF core engine: annotations are plain Java objects held by CPDFPage, not the real engine.
package com.bririzo.core.annotation.form;

import com.bririzo.core.annotation.CPDFTextAttribute;

import java.util.Arrays;

/** A choice field (combo box or list box): its options and the selected ones. */
public class CPDFWidgetItems extends CPDFWidget {

    private String[] options;
    private int[] selectedIndexes = new int[0];

    void read(String[] options, int[] selectedIndexes) {
        this.options = options;
        this.selectedIndexes = selectedIndexes;
    }

    /** The options, or null when the field has none. */
    public CPDFWidgetItem[] getOptions() {
        if (options == null || options.length == 0) {
            return null;
        }
        CPDFWidgetItem[] items = new CPDFWidgetItem[options.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new CPDFWidgetItem(options[i]);
        }
        return items;
    }

    public int[] getSelectedIndexes() {
        return selectedIndexes.clone();
    }

    public boolean setSelectedIndexes(int[] selectedIndexes) {
        if (selectedIndexes == null || !willSet(!Arrays.equals(selectedIndexes, this.selectedIndexes))) {
            return false;
        }
        this.selectedIndexes = selectedIndexes.clone();
        return true;
    }

    /** Font name, size and colour at once. */
    public boolean setFreeTextDa(CPDFTextAttribute textAttribute) {
        if (textAttribute == null || !willSet(!textAttribute.getFontName().equals(fontName)
                || textAttribute.getFontSize() != fontSize || textAttribute.getColor() != fontColor)) {
            return false;
        }
        fontName = textAttribute.getFontName();
        fontSize = textAttribute.getFontSize();
        fontColor = textAttribute.getColor();
        return true;
    }

    String optionAt(int index) {
        return options != null && index >= 0 && index < options.length ? options[index] : null;
    }

    boolean isSelected(int index) {
        for (int i : selectedIndexes) {
            if (i == index) {
                return true;
            }
        }
        return false;
    }

    int optionCount() {
        return options == null ? 0 : options.length;
    }
}
