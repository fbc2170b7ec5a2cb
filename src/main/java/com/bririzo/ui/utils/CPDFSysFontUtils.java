/*
 * Lists the font files in the system font directory and reads a chosen font's bytes. The first
 * call to any public method scans the directory once and fills two static lists that later calls
 * share. Data can then be fetched either by an index into those lists or by a bare font name,
 * which is turned into a file path directly.
 */
package com.bririzo.ui.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CPDFSysFontUtils {

    /**
     * Parallel lists: the name at index i belongs to the path at index i. Null until the first
     * scan; after that both stay non-null, even if empty.
     */
    private static List<String> sysFontNameList;
    private static List<String> sysFontPathList;

    public static List<String> getSysFontPathList()
    {
        // Runs the scan first so the returned path list is never null.
        GetSysFontName();
        return sysFontPathList;
    }

    public static List<String> GetSysFontName()
    {
        // Scans the system font directory only once and caches names and paths
        if (sysFontNameList == null)
        {
            sysFontNameList = new ArrayList<>();
            sysFontPathList = new ArrayList<>();

            String SepFont = "/system/fonts";

            File file = new File(SepFont);
            if (file.exists())
            {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File FileNow : files) {
                        String FileName = FileNow.getAbsolutePath();
                        int first = FileName.lastIndexOf('/');
                        int end = FileName.lastIndexOf('.');

                        if (first >= 0 && end >= 0) {
                            // Takes the text between the last slash and the last dot, e.g.
                            // "/system/fonts/Roboto-Regular.ttf" gives "Roboto-Regular"; a file
                            // with no dot is skipped in both lists.
                            String FontNow = FileName.substring(first + 1, end);
                            sysFontNameList.add(FontNow);
                            sysFontPathList.add(FileName);
                        }
                    }
                }
            }
        }

        return sysFontNameList;
    }

    public static byte[] GetSysFontData(int nIndex)
    {
        GetSysFontName();
        // A negative or too-large index returns null.
        if (sysFontPathList != null && nIndex >= 0 && nIndex < sysFontPathList.size()) {
            File file = new File(sysFontPathList.get(nIndex));
            byte[] buffer;
            try {
                // The buffer is sized from the file length, and any exception while reading gives
                // null instead of throwing.
                buffer = new byte[(int) file.length()];
                InputStream ins = new FileInputStream(file);
                ins.read(buffer);
                ins.close();
            } catch (Exception e) {
                buffer = null;
            }
            return buffer;
        }
        return null;
    }

    public static byte[] GetSysFontData(String fontName) {
        GetSysFontName();
        // The cached lists are only checked for null here; the file is looked up on disk by name.
        if (sysFontPathList != null && !TextUtils.isEmpty(fontName)) {
            // Android default font path
            String basePath = "/system/fonts/";

            String ttfPath = basePath + fontName + ".ttf";
            String otfPath = basePath + fontName + ".otf";

            File ttfFile = new File(ttfPath);
            File otfFile = new File(otfPath);

            File fontFile = null;
            // When both files exist, the .ttf file is used.
            if (ttfFile.exists()) {
                fontFile = ttfFile;
            } else if (otfFile.exists()) {
                fontFile = otfFile;
            }

            if (fontFile == null) {
                return null;
            }

            byte[] buffer;
            try {
                buffer = new byte[(int) fontFile.length()];
                InputStream ins = new FileInputStream(fontFile);
                ins.read(buffer);
                ins.close();
            } catch (Exception e) {
                buffer = null;
            }
            return buffer;
        }
        return null;
    }

}
