package com.artifex.mupdfdemo;

/**
 * Stand-in for the MuPDF library (no registry serves it): the last search hit, kept for the next
 * search to go on from.
 */
public class SearchTaskResult {

    private static SearchTaskResult last;

    public final String txt;
    public final int pageNumber;

    SearchTaskResult(String txt, int pageNumber) {
        this.txt = txt;
        this.pageNumber = pageNumber;
    }

    public static SearchTaskResult get() {
        return last;
    }

    public static void set(SearchTaskResult result) {
        last = result;
    }
}
