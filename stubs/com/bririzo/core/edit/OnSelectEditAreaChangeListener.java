// Stand-in for the absent PDF core engine: content editing done on the page content with Apache PDFBox.
package com.bririzo.core.edit;

public interface OnSelectEditAreaChangeListener {

    void onSelectEditAreaChange(int areaType);
}
