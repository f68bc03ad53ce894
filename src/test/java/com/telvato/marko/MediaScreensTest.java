/*
 * Drives the PDF, web page, video and fullscreen playback screens under Robolectric and checks
 * what each one shows or starts from its launch extras. The PDF tests first sign in through
 * TestSupport, then build PDFActivity and keep its controller in a field so one test can recreate
 * the screen. Work that finishes later, such as a download from the base() server, is awaited with
 * waitFor on a visible effect: dot count, progress bar or displayed page. The web, video and
 * playback tests only build their activity and read the shadow state Robolectric records.
 */
package com.telvato.marko;

import static com.telvato.marko.TestSupport.base;
import static com.telvato.marko.TestSupport.signIn;
import static com.telvato.marko.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.telvato.marko.app.CloudRecognition.FullscreenPlayback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    /**
     * Set by openPdf and kept so a test can call recreate on the same controller after the first
     * screen has loaded.
     */
    private org.robolectric.android.controller.ActivityController<PDFActivity> pdf;

    /**
     * Needs a signed-in user, so signIn runs before the activity is built; setup() drives the
     * activity through create, start and resume before returning it.
     */
    private PDFActivity openPdf(String url) throws Exception {
        signIn("ada@example.com", "secret1");
        // the project's folder, as its download leaves it
        new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "app_12").mkdirs();
        // The document to show arrives only through the "url_pdf" extra, here a full URL on the
        // test server.
        pdf = Robolectric.buildActivity(PDFActivity.class, new Intent().putExtra("url_pdf", url)).setup();
        return pdf.get();
    }

    /**
     * Runs the search by submitting the query on the toolbar's search action view; passing true
     * submits it rather than only typing it.
     */
    private static void search(PDFActivity activity, String query) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
    }

    /**
     * Looks among the siblings of the dots layout for the page viewer and returns the first match,
     * or null while no viewer has been added, as with a file that is not a PDF.
     */
    private static MuPDFReaderView readerOf(PDFActivity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.dotsLayout).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof MuPDFReaderView) {
                return (MuPDFReaderView) root.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void pdfByUrlIsDownloadedShowsADotPerPageAndSearchMovesToTheHit() throws Exception {
        final PDFActivity activity = openPdf(base() + "/files/manual.pdf");
        final LinearLayout dots = (LinearLayout) activity.findViewById(R.id.dotsLayout);
        // Three dots for manual.pdf, one per page; the wait also covers the download, since the
        // file is checked right after.
        waitFor(() -> dots.getChildCount() == 3);
        assertTrue(new File(activity.getFilesDir(), "app_12/manual.pdf").isFile());

        // recreate replaces the activity, so the old reference is dropped and all later checks use
        // the restored instance.
        final PDFActivity turned = pdf.recreate().get(); // a rotation: the restored screen searches
        waitFor(() -> readerOf(turned) != null);
        search(turned, "maintenance");
        // getDisplayedViewIndex counts from zero, so 2 is the third and last page of the
        // three-page manual.
        waitFor(() -> readerOf(turned).getDisplayedViewIndex() == 2);
    }

    @Test
    public void aFileThatIsNoPdfShowsNoPages() throws Exception {
        PDFActivity activity = openPdf(base() + "/files/valve.png");
        // The progress bar leaving the VISIBLE state is the only sign that the failed load has
        // ended, so the empty checks wait for it.
        waitFor(() -> activity.findViewById(R.id.progressDeterminate).getVisibility() != android.view.View.VISIBLE);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.dotsLayout)).getChildCount());
        assertEquals(null, readerOf(activity));
        // Has no assertion: the search only has to run without throwing when no viewer exists.
        search(activity, "valve"); // nothing to search
    }

    @Test
    public void aDemoPdfOpensFromTheDemoFolder() throws Exception {
        // Demo documents are read from the app_1000 folder, so the asset is copied there before
        // the screen is built.
        File demo = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "app_1000/demo_manual.pdf");
        org.apache.commons.io.FileUtils.copyInputStreamToFile(
                org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("demo_manual.pdf"), demo);
        PDFActivity activity = Robolectric.buildActivity(PDFActivity.class, new Intent()
                .putExtra("url_pdf", "/demo_manual.pdf").putExtra("demo_mode", true)).setup().get();
        // Checked right after setup with no wait: two dots for the two-page demo file.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.dotsLayout)).getChildCount());
    }

    @Test
    public void aboutPageShowsTheRawPageWithItsLogosAndShares() throws Exception {
        SaWebViewActivity activity = Robolectric.buildActivity(SaWebViewActivity.class, new Intent()
                .putExtra("url", R.raw.about).putExtra("url_title", "About")).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The page arrives as data through loadDataWithBaseURL, not as a URL, so the shadow's last
        // loaded data holds the raw resource text.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("logo_marko_payoff_240.png") && page.contains("printed targets"));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_share));
        // The share action starts a chooser, and the real share intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Marko: About", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is expected to have the page's HTML paragraph tags removed.
        assertFalse(share.getStringExtra(Intent.EXTRA_TEXT).contains("<p>"));
    }

    @Test
    public void webPageLoadsItsUrl() throws Exception {
        MyWebViewActivity activity = Robolectric.buildActivity(MyWebViewActivity.class,
                new Intent().putExtra("url", base() + "/")).setup().get();
        assertEquals(base() + "/", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void videoScreenPlaysItsVideo() throws Exception {
        String url = base() + "/files/what_is_marko.mp4";
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("url_video", url)).setup().get();
        // The video view is expected as the first child of the content root.
        VideoView video = (VideoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(video).getVideoURIString());
        // START means the shadow saw start() called, not just a URI set.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void fullscreenPlaybackStartsAtTheSeekPosition() throws Exception {
        File movie = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "intro.mp4");
        // Registers a 5000 ms duration with a preparation delay of 0 for this path so the shadow
        // media player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A one-element array lets the create listener lambda hand the shadow back to the test.
        final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = shadow);
        Robolectric.buildActivity(FullscreenPlayback.class, new Intent()
                .putExtra("movieName", movie.getAbsolutePath()).putExtra("currentSeekPosition", 1200)
                .putExtra("shouldPlayImmediately", true)).setup();
        waitFor(() -> created[0].getState() == ShadowMediaPlayer.State.STARTED);
        // The raw position must equal the 1200 given in "currentSeekPosition", so the seek happens
        // before or at start.
        assertEquals(1200, created[0].getCurrentPositionRaw());
    }
}
