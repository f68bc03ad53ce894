package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the MuPDF library (no registry serves it): an open PDF document, read, rendered
 * and searched by pdfbox-android. Opening a file that is no PDF throws.
 */
public class MuPDFCore {

    private final PDDocument document;

    /**
     * The library's core also opens XPS and CBZ documents; this one accepts PDF only.
     */
    public MuPDFCore(Context context, String path) throws Exception {
        PDFBoxResourceLoader.init(context.getApplicationContext());
        document = PDDocument.load(new File(path));
    }

    public int countPages() {
        return document.getNumberOfPages();
    }

    /** Whether the page (from 0) holds the text, case aside. */
    synchronized boolean pageContains(int page, String text) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        return stripper.getText(document).toLowerCase().contains(text.toLowerCase());
    }

    synchronized Bitmap drawPage(int page) throws IOException {
        return new PDFRenderer(document).renderImage(page);
    }
}
