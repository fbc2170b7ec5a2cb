package com.bririzo.example;

import android.app.Activity;
import android.os.Bundle;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.ui.reader.CPDFReaderView;

/**
 * What an app writes: an Activity that opens the PDF file named in its intent through the core and shows it in a
 * CPDFReaderView.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_FILE = "file";

    CPDFReaderView readerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerView = new CPDFReaderView(this);
        readerView.setPDFDocument(CPDFDocument.openDocument(getIntent().getStringExtra(EXTRA_FILE)));
        setContentView(readerView);
    }
}
