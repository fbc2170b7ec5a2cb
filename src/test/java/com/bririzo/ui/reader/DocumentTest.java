package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bririzo.ui.ReaderFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /** Job 1: a document handed to the reader is laid out and its page bitmaps arrive. */
    @Test
    public void openAndDisplay() {
        ReaderFixture f = ReaderFixture.open();
        assertEquals(2, f.readerView.getPageCount());
        assertEquals(0, f.readerView.getPageNum());
        CPDFPageView page = f.page(0);
        assertNotNull(page);
        assertTrue(page.getWidth() > 0 && page.getHeight() > page.getWidth());
    }
}
