/*
 * Robolectric tests that tap link annotations and push-button widgets in the reader and check the
 * resulting page change, started Intent or reported error id. Each test opens a document through
 * the helpers shared from FormFillTest and collects every ErrorId passed to the reader's error
 * callback into a list. It then taps a widget on page index 0 and waits for, or asserts, the
 * outcome. The push-button test builds its document with the private builders at the end, which
 * attach pdfbox actions to push-button fields placed on the page that formPdf hands them.
 */
package com.bririzo.ui.proxy.form;

import static com.bririzo.ui.proxy.form.FormFillTest.await;
import static com.bririzo.ui.proxy.form.FormFillTest.formPdf;
import static com.bririzo.ui.proxy.form.FormFillTest.onPage;
import static com.bririzo.ui.proxy.form.FormFillTest.open;
import static com.bririzo.ui.proxy.form.FormFillTest.place;
import static com.bririzo.ui.proxy.form.FormFillTest.tapOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.annotation.form.CPDFPushbuttonWidget;
import com.bririzo.core.document.action.CPDFUriAction;
import com.bririzo.ui.ReaderFixture;
import com.bririzo.ui.reader.IPDFErrorMessageCallback.ErrorId;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {

    /** A tap on the sample's GoTo link jumps the reader to page 2. */
    @Test
    public void goToLinkJumps() {
        ReaderFixture f = open();
        // Passing false selects the first page-0 link whose action is not a CPDFUriAction, which
        // here is the sample's GoTo link.
        CPDFLinkAnnotation goTo = link(f, false);
        // Confirms the starting page, so reaching index 1 afterwards can only come from the tap.
        assertEquals(0, f.readerView.getPageNum());
        tapOn(f, 0, goTo);
        // Navigation can finish after the tap returns, so await polls until the reader shows page
        // index 1.
        await(f, () -> f.readerView.getPageNum() == 1);
    }

    /** A tap on the URI link starts a browser Intent for it, or reports NO_BROWSE_APP when no app can open it. */
    @Test
    public void uriLinkOpensBrowserOrReports() {
        ReaderFixture f = open();
        List<ErrorId> errors = new ArrayList<>();
        f.readerView.setPdfErrorMessageCallback(errors::add);
        CPDFLinkAnnotation uri = link(f, true);

        // No activity handles an https VIEW Intent yet, so this tap must report NO_BROWSE_APP and
        // start nothing.
        tapOn(f, 0, uri);
        assertEquals(Collections.singletonList(ErrorId.NO_BROWSE_APP), errors);
        assertNull(shadowOf(f.activity).getNextStartedActivity());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // Registers a fake browser whose filter matches ACTION_VIEW, CATEGORY_DEFAULT and the
        // https scheme, so the same URI now resolves to an activity.
        shadowOf(f.activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(f.activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        tapOn(f, 0, uri);
        Intent started = shadowOf(f.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/"), started.getData());
        // Still one error, so the second tap reported nothing; the page also stays at index 0.
        assertEquals(1, errors.size());
        assertEquals(0, f.readerView.getPageNum());
    }

    /**
     * Push buttons run their action in fill mode: GoTo jumps to its page, the named NextPage steps one
     * page on from the button's page, and a URI action without a URI reports INVALID_LINK.
     */
    @Test
    public void pushButtonActions() throws IOException {
        // Three buttons at y 400, 300 and 200, in the order that the get(0), get(1) and get(2)
        // calls below expect from onPage.
        ReaderFixture f = open(formPdf(
                (doc, form, page) -> button(form, page, "jump", 400, goTo(doc)),
                (doc, form, page) -> button(form, page, "next", 300, named("NextPage")),
                (doc, form, page) -> button(form, page, "broken", 200, new PDActionURI())));
        List<ErrorId> errors = new ArrayList<>();
        f.readerView.setPdfErrorMessageCallback(errors::add);
        List<CPDFPushbuttonWidget> buttons = onPage(f, 0, CPDFPushbuttonWidget.class);

        tapOn(f, 0, buttons.get(0));
        await(f, () -> f.readerView.getPageNum() == 1);

        // Returns to page 0 so that the next button's NextPage step starts from the button's own
        // page.
        f.readerView.setDisplayPageIndex(0);
        await(f, () -> f.readerView.getPageNum() == 0);
        tapOn(f, 0, buttons.get(1));
        await(f, () -> f.readerView.getPageNum() == 1);

        f.readerView.setDisplayPageIndex(0);
        await(f, () -> f.readerView.getPageNum() == 0);
        // This PDActionURI was created without a URI.
        tapOn(f, 0, buttons.get(2));
        assertEquals(Arrays.asList(ErrorId.INVALID_LINK), errors);
        assertEquals(0, f.readerView.getPageNum());
    }

    private static CPDFLinkAnnotation link(ReaderFixture f, boolean uri) {
        for (CPDFLinkAnnotation link : onPage(f, 0, CPDFLinkAnnotation.class)) {
            // Comparing the instanceof result with uri selects URI links when uri is true and any
            // other action kind when it is false.
            if ((link.getLinkAction() instanceof CPDFUriAction) == uri) {
                return link;
            }
        }
        // Fails the test with a clear message when the sample has no link of the requested kind.
        throw new AssertionError("no such link on the sample's page 1");
    }

    private static PDTerminalField button(PDAcroForm form, PDPage page, String name, float y, PDAction action) {
        PDPushButton button = new PDPushButton(form);
        button.setPartialName(name);
        // Sets the action on the object that place returns for the 120 by 30 rectangle at x 72 and
        // the given y.
        place(button, page, 72, y, 120, 30).setAction(action);
        return button;
    }

    private static PDAction goTo(PDDocument doc) {
        PDPageFitDestination destination = new PDPageFitDestination();
        // getPage(1) is the document's second page, so the document must have at least two pages.
        destination.setPage(doc.getPage(1));
        PDActionGoTo action = new PDActionGoTo();
        action.setDestination(destination);
        return action;
    }

    private static PDAction named(String name) {
        PDActionNamed action = new PDActionNamed();
        // Stores the action name, for example "NextPage", for the reader to interpret.
        action.setN(name);
        return action;
    }
}
