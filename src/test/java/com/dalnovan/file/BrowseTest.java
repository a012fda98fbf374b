/*
 * Checks browsing through the real activity: AppDriver fills a fresh storage folder, starts
 * MainActivity and taps or long-presses rows and buttons, and each test reads back the rows,
 * icons, toasts, started intents and whether the activity is finishing. Searches run on worker
 * threads, so search steps either wait for them through settle or catch the running thread to see
 * how pausing and closing treat it. The last tests pin how sizes, folder summaries, extensions and
 * MIME types are worked out.
 */
package com.dalnovan.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BrowseTest extends AppDriver {

    /**
     * Reads which drawable resource the row's icon was made from, so a test can tell a folder,
     * audio or unknown icon apart by its id.
     */
    private int icon(String name) {
        ImageView icon = rowView(name).findViewById(R.id.icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theStorageRootListsItsRowsSortedByNameWithTypeIcons() throws Exception {
        file("notes.txt", 1536);
        file("song.mp3", 10);
        folder("music/rock");
        folder("music/jazz");
        file("music/list.txt", 3);
        folder("empty");
        start();
        // Rows are sorted by name and show a size or a folder summary: 1536 bytes reads as 1.5 KB,
        // music holds rock, jazz and list.txt so it reads "2 folders,  1 file", and a folder with
        // nothing in it reads "empty".
        assertEquals(Arrays.asList("empty | empty", "music | 2 folders,  1 file", "notes.txt | 1.5 KB", "song.mp3 | 10 B"), rows());
        assertEquals(R.drawable.icon_folder, icon("music"));
        assertEquals(R.drawable.icon_gray, icon("notes.txt"));
        assertEquals(R.drawable.icon_audio, icon("song.mp3"));

        // Opening a folder with no entries still toasts its name and leaves the list with no rows.
        tap("empty");
        assertEquals("empty", toast());
        assertEquals(Collections.emptyList(), rows());
    }

    @Test
    public void aFolderOpensAndBackGoesUpOneFolderAtATimeThenLeaves() throws Exception {
        for (int i = 10; i < 40; i++) {
            folder("f" + i);
        }
        file("f30/a/b.txt", 1);
        start();
        // With 30 folders the list can scroll; the offset kept here is checked after coming back
        // up, so returning to a parent folder has to restore where it was scrolled to.
        list.setSelection(20);
        later();
        int scrolled = list.getFirstVisiblePosition();
        tap("f30");
        tap("a");
        assertEquals(Collections.singletonList("b.txt | 1 B"), rows());

        activity.onBackPressed();
        later();
        assertEquals(Collections.singletonList("a | 1 file"), rows());
        activity.onBackPressed();
        later();
        assertEquals(30, rows().size());
        assertEquals(scrolled, list.getFirstVisiblePosition());
        assertFalse(activity.isFinishing());
        // At the storage root there is no folder left to go up to, so this third back finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithTheDrawerOpenOnlyClosesIt() throws Exception {
        file("a/b.txt", 1);
        start();
        tap("a");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        later();
        // Back with the drawer open has to close the drawer and leave the list in folder a; slide
        // runs the closing animation so isDrawerOpen reports the settled state.
        activity.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(Collections.singletonList("b.txt | 1 B"), rows());
    }

    @Test
    public void tappingAFileViewsItWithTheTypeOfItsExtension() throws Exception {
        File png = file("photo.png", 10);
        file("data.xyz", 10);
        start();
        tap("photo.png");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(png), intent.getData());
        assertEquals("image/png", intent.getType());

        tap("data.xyz");
        assertEquals("*/*", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void aFileThatNoAppViewsToastsNoAppFound() throws Exception {
        file("photo.png", 10);
        start();
        // Robolectric then fails any activity start that no installed activity resolves, which is
        // how a phone with no viewer behaves; the app has to toast and start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap("photo.png");
        assertEquals("No app found", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void homeListsTheStorageRootFromDeepInside() throws Exception {
        file("a/b/c/d.txt", 1);
        file("top.txt", 1);
        start();
        tap("a");
        tap("b");
        tap("c");
        press("Home");
        assertEquals(Arrays.asList("a | 1 folder", "top.txt | 1 B"), rows());
    }

    /** Confirms a search and returns its thread while it still runs, or null when none started. */
    private Thread startSearch(String query) {
        press("Search");
        AlertDialog dialog = latest();
        assertEquals("Search", title(dialog));
        type(dialog, query).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
        // The search runs on a thread of class SearchTask; null comes back either when no search
        // started or when it had already ended before this loop looked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("SearchTask") && thread.isAlive()) {
                return thread;
            }
        }
        return null;
    }

    private void search(String query) throws InterruptedException {
        startSearch(query);
        settle();
    }

    @Test
    public void searchFindsNamesAnywhereAndOpensThePickedOnesFolder() throws Exception {
        for (int i = 10; i < 70; i++) {
            file("docs/deep/file" + i + ".txt", 1);
        }
        file("docs/deep/MyReport.pdf", 1);
        folder("reports");
        file("other.txt", 1);
        file("elsewhere/notes.txt", 1);
        start();
        tap("elsewhere");

        // Matching ignores case and covers files and folders anywhere below the root, even though
        // the search starts in elsewhere: MyReport.pdf lies two folders down and reports is a
        // folder at the root.
        search("rEpOrT");
        assertEquals("2 items found", toast());
        AlertDialog results = latest();
        assertEquals("Search Results", title(results));
        assertEquals("[MyReport.pdf, reports]", Arrays.toString(shadowOf(results).getItems()));
        // Picking a result opens the folder that holds it, here the root.
        pick(results, "reports");
        assertEquals(Arrays.asList("docs", "elsewhere", "other.txt", "reports"), names());

        search("file25");
        assertEquals("1 item found", toast());
        pick(latest(), "file25.txt");
        // The 60 numbered files plus MyReport.pdf make 61 rows in docs/deep, and the list is
        // scrolled so that row 16 is the first one shown.
        assertEquals(61, rows().size());
        assertEquals(16, list.getFirstVisiblePosition());

        search("nothing here");
        assertEquals("No items found", toast());
    }

    @Test
    public void leavingDuringASearchDoesNotWaitForItAndClosingStopsIt() throws Exception {
        file("docs/report.txt", 1);
        start();
        Thread search = startSearch("report");
        // Pausing must not join the search: it is still alive here, and its result appears once
        // the activity resumes.
        controller.pause();
        assertTrue(search.isAlive());
        settle();
        controller.resume();
        assertEquals("1 item found", toast());
        assertEquals("Search Results", title(latest()));
        latest().dismiss();

        search = startSearch("report");
        // Destroying the activity ends the search at once, and the single toast counted is the
        // first search's, so the stopped search shows nothing.
        controller.pause().stop().destroy();
        assertFalse(search.isAlive());
        later();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void anEmptySearchStartsNothing() throws Exception {
        file("a.txt", 1);
        start();
        // An empty query starts no thread and shows no toast, and the latest dialog is still the
        // Search one.
        search("");
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Search", title(latest()));
    }

    @Test
    public void pauseWaitsForRunningWorkAndDropsItsCallbacksThenResumeReloads() throws Exception {
        file("old/a.txt", 1);
        file("old/sub/b.txt", 1);
        file("keep.txt", 1);
        start();
        pick(longPress("old"), "Delete");
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
        // Pause waits for the running delete, so old is gone right after it, yet the rows still
        // show old because the delete's screen update is dropped; only resume reloads the folder.
        controller.pause();
        assertFalse(new File(storage, "old").exists());
        later();
        assertEquals(Arrays.asList("keep.txt", "old"), names());
        controller.resume();
        later();
        assertEquals(Collections.singletonList("keep.txt"), names());

        // gone/inner is made behind the app's back; a pause and resume reloads so gone appears,
        // and tapping it lists inner.
        File gone = folder("gone/inner");
        controller.pause().resume();
        later();
        tap("gone");
        assertEquals(1, list.getChildCount());
        gone.delete();
        gone.getParentFile().delete();
        // Once the open folder has been deleted from outside, the reload on resume shows no rows.
        controller.pause().resume();
        later();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void closingStopsTheThumbnailPool() throws Exception {
        picture("a.png", 40, 30);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start();
        settle();
        // Executors' default thread factory names its threads "pool-"; only such threads started
        // since before start() are kept, leaving out the runner's own threads.
        List<Thread> pool = new ArrayList<>(Thread.getAllStackTraces().keySet());
        pool.removeAll(before);
        pool.removeIf(thread -> !thread.getName().startsWith("pool-"));
        assertFalse(pool.isEmpty());
        controller.pause().stop().destroy();
        // Each pool thread has to end within five seconds of destroy, so destroying the activity
        // must shut the pool down.
        for (Thread thread : pool) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    private void sparse(String name, long bytes) throws IOException {
        // setLength gives the file its size without writing its bytes, so sizes up to a terabyte
        // can be made quickly.
        try (RandomAccessFile file = new RandomAccessFile(new File(storage, name), "rw")) {
            file.setLength(bytes);
        }
    }

    @Test
    public void sizesUseBinaryUnitsWithOneDecimalUpToOneTerabyte() throws Exception {
        sparse("a", 1023);
        sparse("b", 1024);
        sparse("c", 1048575);
        sparse("d", 1048576 + 104858);
        sparse("e", 1073741824);
        sparse("f", 1099511627776L);
        sparse("g", 1099511627777L);
        start();
        // Units step by 1024 and show at most one decimal, dropped when zero: 1048575 bytes is
        // 1023.999 KB and shows as 1024 KB, 1153434 bytes shows as 1.1 MB, and exactly 2^40 bytes
        // still shows as 1024 GB while one byte more shows " > 1 TB".
        assertEquals(Arrays.asList("a | 1023 B", "b | 1 KB", "c | 1024 KB", "d | 1.1 MB", "e | 1 GB", "f | 1024 GB", "g |  > 1 TB"), rows());
    }

    @Test
    public void folderSummariesCountFoldersAndFilesInTheirSingularOrPlural() throws Exception {
        folder("a/x");
        folder("b/x");
        folder("b/y");
        file("c/x", 1);
        file("d/x", 1);
        file("d/y", 1);
        file("d/z", 1);
        folder("e/x");
        file("e/y", 1);
        file("e/z", 1);
        start();
        // A summary counts the folder's direct subfolders and files, singular or plural, and joins
        // the two counts with a comma and two spaces only when both are present.
        assertEquals(Arrays.asList("a | 1 folder", "b | 2 folders", "c | 1 file", "d | 3 files", "e | 1 folder,  2 files"), rows());
    }

    @Test
    public void theExtensionIsTheTextAfterTheLastDotButNeitherALeadingNorATrailingOne() throws Exception {
        file(".mp3", 1);
        file("song.mp3.", 1);
        file("report.mp3.pdf", 1);
        start();
        // A leading dot gives no extension and a trailing dot an empty one, so both get the
        // unknown icon; only the text after the last dot counts, so report.mp3.pdf is a PDF.
        assertEquals(R.drawable.icon_unknown, icon(".mp3"));
        assertEquals(R.drawable.icon_unknown, icon("song.mp3."));
        assertEquals(R.drawable.icon_red, icon("report.mp3.pdf"));
    }

    @Test
    public void mimeTypesFollowTheExtensionAndFallBackToAnyType() {
        // Each case pairs a name with the type the helper must set; the upper-case MP3 shows the
        // extension is matched without regard to case, and zip, a bare name and the dot cases fall
        // back to any type.
        String[][] cases = {{"a.mp3", "audio/mpeg"}, {"a.mpg", "video/mpeg"}, {"a.jpeg", "image/jpeg"},
                {"a.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"a.apk", "application/vnd.android.package-archive"}, {"a.html", "text/html"},
                {"a.MP3", "audio/mpeg"}, {".png", "*/*"}, {"a.png.", "*/*"}, {"png", "*/*"}, {"a.zip", "*/*"}};
        for (String[] c : cases) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(new File(c[0]));
            // The URI is checked as well as the type because Intent.setType on its own clears the
            // data, so the helper must set both.
            new MimeIntentHelper().applyMimeType(uri, new File(c[0]), intent);
            assertEquals(c[0], c[1], intent.getType());
            assertEquals(uri, intent.getData());
        }
    }
}
