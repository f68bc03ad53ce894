/*
 * Holds string constants shared across the app: preference and bundle keys, a staging path suffix,
 * a log tag, a folder name prefix, and an HTML header and footer that wrap body content.
 */
package com.telvato.marko.utils;

public class Global {

    // server
    public static final String DEBUG_SUFFIX = "/staging";

    // log id
    public static final String LOG_ID = "WEAR_C3";

    // shared preferences
    public static final String SHARED_PREFERENCES = "wearc3_shared_preferences";
    /**
     * Key strings listed under the shared preferences heading; the preference file itself is named
     * by SHARED_PREFERENCES.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String SERVER_RESPONSE = "response";

    // bundle
    public static final String SELECTED_APP = "app";
    /**
     * Bundle extra keys whose values are short and differ from the names, e.g. URL_WEBVIEW is just
     * "url", so senders and receivers must both use these constants.
     */
    public static final String STEP_INDEX = "step_index";
    public static final String URL_VIDEO = "url_video";
    public static final String URL_PDF = "url_pdf";
    public static final String URL_WEBVIEW = "url";
    public static final String URL_WEBVIEW_TITLE = "url_title";

    /**
     * PREFERENCE_LINKED_CONTENTS maps to download_linked_contents, another case where the key
     * differs from the constant name.
     */
    public static final String PREFERENCE_REMEMBER_ME = "remember_me";
    public static final String PREFERENCE_VIBRATION = "vibration";
    public static final String PREFERENCE_REMEMBER_PROJECT = "remember_project";
    public static final String PREFERENCE_SWIPE = "swipe";
    public static final String PREFERENCE_LINKED_CONTENTS = "download_linked_contents";

    public static final String IGNORE_PLAY_SERVICES_ALERT = "ignore_gms";
    public static final String SAVED_APP_ID = "saved_app_id";
    public static final String NEXT_CLASS = "next_class";
    public static final String REGISTRATION_ID = "regid";
    public static final String LAST_UPDATE = "last_update";
    public static final String KEY_INTRO_VIEWED = "intro_viewed";

    /**
     * Opens a page and its body without closing them, so append content and then htmlFooter. The
     * viewport fixes the scale at 1 and disables zoom, and the Lato font loads from the relative
     * path fonts/Lato-Regular.ttf, which only resolves when the page is loaded against a base URL
     * holding that folder.
     */
    public static final String htmlHeader = "<html><head><meta name=\"viewport\" content=\"width=device-width, " +
            "user-scalable=no, initial-scale=1, maximum-scale=1, minimum-scale=1,\" /><style type=\"text/css\">@font-face {\n" +
            "    font-family: Lato;\n" +
            "    src: url(\"fonts/Lato-Regular.ttf\")\n" +
            "}html{height:100%}\n" +
            "body{margin:10px;padding:0;background-color:#f0f0f0;height:100%;font-family:Lato}strong{display:inline-block;margin-top:20px}img{width:120px;margin-top:20px;margin-bottom:10px}</style></head><body>";
    public static final String htmlFooter = "</body></html>";

    /**
     * Meant to be concatenated with an id, e.g. app_ plus 7 gives app_7.
     */
    public static final String PREFIX_FOLDER_APP = "app_";

    // tooltips
    public static final String TOOLTIP_DEMO = "tooltip_demo";
    public static final String HELP_POSITION = "position";

    // crittercism
    public static final String CRITTERCISM_APP_ID = "YOUR_CRITTERCISM_APP_ID";

    // exit from application
    public static final String EXIT = "exit";
    public static final String TARGET_INDEX = "targetIndex";

    // demo mode
    public static final String DEMO_MODE = "demo_mode";

    public static final String LAST_VERSION = "last_version";
}
