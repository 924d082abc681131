/*
 * Drives MainActivity under Robolectric against InstagramSite, a local HTTPS server that builds
 * its pages and files from a temporary media folder. Each test fills the activity's fields, clicks
 * its buttons and pumps the main looper until the fetch's result shows up. It then checks the
 * card, the dialogs, the toasts, the saved files and the intents that were started. The folder and
 * the server are made once for the class and are shared by all tests, while each test gets its own
 * activity.
 */
package com.lorvoro.downloaderapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import instagram.InstagramSite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
// The JDK's TLS serves the stand-in; Conscrypt in its place breaks the JDK's TLS set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
    /**
     * A post path such as "/p/photo/" splits on "/" into "", "p", "photo", since the trailing
     * empty part is dropped. That lets the site find photo.jpg, or clip.mp4 for "clip", in the
     * media folder.
     */
    private static final String POST = "https://www.instagram.com/p/";
    private static File media;
    private static InstagramSite site;

    /**
     * JUnit makes a new test instance for each test method, so every test starts with its own
     * activity that has already been through create, start and resume.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @BeforeClass
    public static void startSite() throws Exception {
        // Every request to the site is answered from this folder, so the file names chosen below
        // become the post codes and profile names the tests can ask for.
        media = Files.createTempDirectory("media").toFile();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(media, "photo.jpg"));
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(media, "alice.jpg"));
        // These are 3000 zero bytes rather than a real video, and the tests only compare them byte
        // for byte.
        Files.write(new File(media, "clip.mp4").toPath(), new byte[3000]);
        site = new InstagramSite(media);
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    /**
     * Pumps for up to 500 rounds of about 20 ms each, roughly 10 seconds, and fails the test if
     * the condition still doesn't hold by then.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Running the queued main-looper tasks delivers whatever the fetch posts back to the
            // activity, and the sleep gives work on other threads time to move on between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private File download(String link) throws InterruptedException {
        activity.instagramURLEditText.setText(link);
        activity.downloadImageButton.performClick();
        // Either outcome ends the wait: the card is shown on success, and a toast appears on
        // failure.
        waitFor(() -> activity.viewDataLayout.getVisibility() == View.VISIBLE || ShadowToast.getLatestToast() != null);
        // This is null when the fetch failed, as missingPostShowsTheErrorToast expects.
        return activity.downloadedFile;
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void startShowsTheMainScreenAndAsksForStorage() {
        assertSame(activity.titleText.getTypeface(), activity.subtitelText.getTypeface());
        assertSame(activity.downloadImageButton.getTypeface(), activity.openInstagramText.getTypeface());
        assertNotEquals(activity.titleText.getTypeface(), activity.downloadImageButton.getTypeface());
        // The "open Instagram" link must be drawn underlined.
        assertTrue((activity.openInstagramText.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(0xFF8700BA, activity.getWindow().getStatusBarColor());
        // The storage request is asked for during setup, before any test step runs, with request
        // code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The card stays hidden until a download succeeds.
        assertEquals(View.GONE, activity.viewDataLayout.getVisibility());
    }

    @Test
    public void postImageIsFetchedAndShown() throws Exception {
        File file = download(POST + "photo/");
        // An image post is stored as temp.jpg in the cache folder, and the bytes read back must
        // match the served photo.jpg exactly.
        assertEquals(new File(activity.getCacheDir(), "temp.jpg"), file);
        assertArrayEquals(bytes(new File(media, "photo.jpg")), bytes(file));
        assertEquals(View.VISIBLE, activity.instaImageDialog.getVisibility());
        assertNotNull(activity.instaImageDialog.getDrawable());
        assertEquals(View.GONE, activity.videoLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.dialogDarkBackground.getVisibility());
        // The progress dialog shown for the fetch must be dismissed once the result arrives.
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void postVideoIsFetchedAndPlayed() throws Exception {
        File file = download(POST + "clip/");
        // A post whose page names an og:video is stored as temp.mp4, and the video view plays it
        // instead of the image view showing it.
        assertEquals(new File(activity.getCacheDir(), "temp.mp4"), file);
        assertArrayEquals(bytes(new File(media, "clip.mp4")), bytes(file));
        assertEquals(View.VISIBLE, activity.videoLayout.getVisibility());
        assertEquals(View.GONE, activity.instaImageDialog.getVisibility());
        ShadowVideoView video = shadowOf(activity.videoView);
        // The player is handed the file's own URI and left in the started state.
        assertEquals(Uri.fromFile(file).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void profilePictureIsFetchedByTrimmedName() throws Exception {
        // The site only has alice.jpg, so matching bytes prove that the spaces around the name
        // were trimmed before the fetch.
        activity.instagramProfileNameEditText.setText("  alice ");
        activity.downloadProfilePicButton.performClick();
        waitFor(() -> activity.viewDataLayout.getVisibility() == View.VISIBLE);
        assertArrayEquals(bytes(new File(media, "alice.jpg")), bytes(activity.downloadedFile));
        assertEquals(View.VISIBLE, activity.instaImageDialog.getVisibility());
    }

    @Test
    public void profilePageWithoutTheHdPictureShowsTheErrorToast() throws Exception {
        // A post page has an og:image tag but no window._sharedData script.
        activity.instagramProfileNameEditText.setText("p/photo");
        activity.downloadProfilePicButton.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Oh no... something went wrong!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void cancelClosesTheProgressDialogAndOpensNoCard() throws Exception {
        activity.instagramURLEditText.setText(POST + "photo/");
        activity.downloadImageButton.performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A fixed wait of about one second is used instead of waitFor because nothing is expected
        // to happen, so there is no condition that could turn true.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, activity.viewDataLayout.getVisibility());
        // A cancelled fetch must neither open the card nor report an error.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void emptyFieldsShakeAndFetchNothing() {
        activity.downloadImageButton.performClick();
        // Each empty field shakes on its own button, and no progress dialog is ever opened.
        assertSame(activity.shakeAnim, activity.instagramURLEditText.getAnimation());
        activity.downloadProfilePicButton.performClick();
        assertSame(activity.shakeAnim, activity.instagramProfileNameEditText.getAnimation());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void textWithoutTheSiteAddressIsNotAValidUrl() {
        // The host is a different site, so the link is refused before any fetch starts.
        activity.instagramURLEditText.setText("www.example.com/p/photo/");
        activity.downloadImageButton.performClick();
        assertSame(activity.shakeAnim, activity.instagramURLEditText.getAnimation());
        // The snackbar only shows up in the view tree after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Not a valid URL", snackbar.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void missingPostShowsTheErrorToast() throws Exception {
        // "none" has neither none.mp4 nor none.jpg, so the site sends 404 and no file is kept.
        assertNull(download(POST + "none/"));
        assertEquals("Oh no... something went wrong!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.viewDataLayout.getVisibility());
    }

    @Test
    public void saveCopiesUnderTheTypedNameAndKeepsTheDownload() throws Exception {
        File file = download(POST + "photo/");
        activity.optionalImageNameEditText.setText("mine");
        activity.saveToGallaryButton.performClick();
        // The typed name plus the download's extension gives mine.jpg under Pictures/Instsave.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Instsave/mine.jpg");
        assertArrayEquals(bytes(file), bytes(saved));
        assertEquals("Saved to gallary", ShadowToast.getTextOfLatestToast());
        // The media scanner is told about the saved copy by its file URI, so the gallery can list
        // it.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE) && intent.getData().equals(Uri.fromFile(saved))));
        activity.cancelDialogButton.performClick();
        // Once saved, closing the card leaves the cached download in place.
        assertTrue(file.exists());
    }

    @Test
    public void saveWithoutANameUsesTheTimeAndKeepsTheVideoType() throws Exception {
        download(POST + "clip/");
        activity.saveToGallaryButton.performClick();
        String[] names = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Instsave").list();
        assertEquals(1, names.length);
        // With no name typed, the file gets a time-based name made of digits and an underscore,
        // and it keeps .mp4 from the downloaded clip.
        assertTrue(names[0], names[0].matches("20\\d{4,6}_\\d{3,6}\\.mp4"));
    }

    @Test
    public void saveThatCannotWriteSaysSoAndLeavesTheDownloadUnsaved() throws Exception {
        File file = download(POST + "photo/");
        // No "trips" folder is made under Instsave, so the copy can't be written.
        activity.optionalImageNameEditText.setText("trips/mine");
        activity.saveToGallaryButton.performClick();
        assertFalse(ShadowToast.showedToast("Saved to gallary"));
        assertEquals("Oh no... something went wrong!", ShadowToast.getTextOfLatestToast());
        // A failed copy sends no scan broadcast for anything in Instsave.
        assertFalse(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                intent.getData() != null && intent.getData().getPath().contains("Instsave")));
        activity.cancelDialogButton.performClick();
        // Since nothing was saved, closing the card deletes the download, as it does after no save
        // at all.
        assertFalse(file.exists());
    }

    @Test
    public void shareOffersTheFileInAChooser() throws Exception {
        File file = download(POST + "photo/");
        activity.shareImageButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Image", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser wraps a single ACTION_SEND with the generic image type.
        assertEquals("image/*", send.getType());
        // Another app reads the file through the granted content address.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the content URI back through the resolver must give the same bytes as the cached
        // file.
        assertArrayEquals(bytes(file), activity.getContentResolver().openInputStream(stream).readAllBytes());
    }

    @Test
    public void closeDeletesTheUnsavedDownloadAndHidesTheCard() throws Exception {
        File file = download(POST + "photo/");
        // After a download the main frame holds a second child, and closing the card must take it
        // away again.
        waitFor(() -> activity.mainFrame.getChildCount() == 2);
        activity.cancelDialogButton.performClick();
        assertFalse(file.exists());
        assertEquals(View.GONE, activity.viewDataLayout.getVisibility());
        assertEquals(View.GONE, activity.dialogDarkBackground.getVisibility());
        assertEquals(1, activity.mainFrame.getChildCount());
        // The video is stopped on close even for an image post.
        assertEquals(ShadowVideoView.STOP, shadowOf(activity.videoView).getCurrentVideoState());
    }

    @Test
    public void cardGrowsFollowsTheFingerAndStartsAtItsPlaceNextTime() throws Exception {
        download(POST + "photo/");
        View card = activity.viewDataLayout;
        float top = card.getY();
        // Pressing the card scales it to 1.05 at the finger's first y of 100.
        card.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        assertEquals(1.05f, card.getScaleX(), 0.001f);
        card.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160));
        card.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 180));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, card.getScaleX(), 0.001f);
        // The card moves by the finger's full travel from the press, 180 - 100 = 80, and lifting
        // the finger brings the scale back to 1.
        assertEquals(top + 80, card.getY(), 0.001f);
        activity.cancelDialogButton.performClick();
        download(POST + "photo/");
        // After closing and downloading again, the card is back at its first y, not where it was
        // dragged to.
        assertEquals(top, card.getY(), 0.001f);
    }

    private static MotionEvent touch(int action, float y) {
        // This uses a down time of 0, an x of 1, the given y and no meta state. Only the y value
        // and the action matter to the card tests.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, y, 0);
    }

    @Test
    public void openInstagramLaunchesTheInstalledApp() {
        // The launch intent is resolved to one activity and the package is installed, so the
        // activity can find and start the app's own launcher component.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.instagram.android";
        info.activityInfo.name = "com.instagram.android.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        PackageInfo app = new PackageInfo();
        app.packageName = "com.instagram.android";
        shadowOf(activity.getPackageManager()).installPackage(app);
        activity.openInstagramText.performClick();
        assertEquals(new ComponentName("com.instagram.android", "com.instagram.android.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void openInstagramFallsBackToTheBrowser() {
        // With nothing installed, the link opens the site's web address in a view intent.
        activity.openInstagramText.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.instagram.com"), browser.getData());
    }

    @Test
    public void longPressClearsEitherField() {
        activity.instagramURLEditText.setText(POST + "photo/");
        // A long press empties each field on its own, whatever it held.
        activity.instagramURLEditText.performLongClick();
        assertEquals("", activity.instagramURLEditText.getText().toString());
        activity.instagramProfileNameEditText.setText("alice");
        activity.instagramProfileNameEditText.performLongClick();
        assertEquals("", activity.instagramProfileNameEditText.getText().toString());
    }
}
