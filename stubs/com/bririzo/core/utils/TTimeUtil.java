package com.bririzo.core.utils;

import org.apache.pdfbox.util.DateConverter;

import java.util.Calendar;

/**
 * Stand-in for the absent PDF core engine: time helpers.
 */
public class TTimeUtil {

    /** Now, as a PDF date string (D:YYYYMMDDHHmmSS+HH'mm'). */
    public static String getCurrentDate() {
        return DateConverter.toString(Calendar.getInstance());
    }
}
