package com.github.jjobes.htmldialog;

public final class R {
    public static final class style {
        public static final int AppTheme = 2131689492;
        public static final int AppBaseTheme = 2131689485;
    }
    public static final class layout {
        /** Webview container for dialog
         */
        public static final int html_fragment = 2131427409;
    }
    public static final class id {
        /** The progress bar to display to user during page load and processing.
         */
        public static final int progressBar = 2131297412;
        /** The root Webview container
         */
        public static final int webView = 2131297843;
    }
}
