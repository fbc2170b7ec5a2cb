package com.bririzo.core.document.action;

import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.io.IOException;

/**
 * Stand-in for the absent PDF core engine: an action that goes to a page of the document.
 */
public class CPDFGoToAction extends CPDFAction {
    private final PDDestination destination;

    public CPDFGoToAction(PDDestination destination) {
        super(ActionType.GOTO);
        this.destination = destination;
    }

    @Override
    public boolean isValid() {
        return destination != null;
    }

    /** The destination page in the document, or null when it can't be found. */
    public CPDFDestination getDestination(CPDFDocument document) {
        synchronized (document.getNativeAccessLock()) {
            PDDocument doc = document.getPDDocument();
            if (doc == null) {
                return null;
            }
            try {
                PDDestination target = destination;
                if (target instanceof PDNamedDestination) {
                    target = doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) target);
                }
                if (!(target instanceof PDPageDestination)) {
                    return null;
                }
                PDPageDestination pageDestination = (PDPageDestination) target;
                PDPage page = pageDestination.getPage();
                int index = page != null ? doc.getPages().indexOf(page) : pageDestination.getPageNumber();
                return index >= 0 && index < doc.getNumberOfPages() ? new CPDFDestination(index) : null;
            } catch (IOException e) {
                return null;
            }
        }
    }
}
