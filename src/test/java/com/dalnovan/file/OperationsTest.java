/*
 * Checks each file operation through the real activity: add, copy, move, delete and rename on
 * files, folders and multiple selections. An operation is picked from a long-press dialog, then
 * the user opens the target folder and presses Complete; the work runs on a worker thread under a
 * progress dialog, so complete() and confirm() wait for it with settle before the disk, rows or
 * toast are read. The tests also pin which pending operation Complete runs, what happens while one
 * is busy, the free-space margin kept on copies and the refusal to put a folder under itself.
 */
package com.dalnovan.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class OperationsTest extends AppDriver {

    /**
     * Reads a text field of the options dialog's custom view by its id.
     */
    private String info(AlertDialog dialog, int id) {
        return ((TextView) shadowOf(dialog).getView().findViewById(id)).getText().toString();
    }

    /** Completes the pending operation here and waits for its work. */
    private void complete() throws InterruptedException {
        press("Complete");
        settle();
    }

    private String progressTitle() {
        // The progress dialog is a plain Dialog, not an AlertDialog, so it is fetched as the
        // latest dialog of any kind.
        return shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    private void assertSameBytes(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    /** The disk has room for the bytes on top of the 64 MB margin, and not one block more. */
    private void freeSpace(long bytes) {
        // Integer division rounds the block count down: for 4095 bytes, (4095 + 67108864) / 4096
        // is 16384 blocks, exactly the 64 MB margin with no room for the copy, while 4096 bytes
        // gives 16385 blocks, one block over it. The total is four times the free blocks.
        int blocks = (int) ((bytes + 64 * 1024 * 1024) / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(storage, blocks * 4, blocks, blocks);
    }

    private void manyFiles() throws Exception {
        // Forty one-byte files, a10 to a29 and z10 to z29, so the list can scroll and a name
        // sorting between the two groups lands at row 20.
        for (int i = 10; i < 30; i++) {
            file("a" + i, 1);
            file("z" + i, 1);
        }
    }

    @Test
    public void addMakesTheFolderAndSelectsItsRow() throws Exception {
        manyFiles();
        start();
        press("Add");
        assertEquals("Add Folder", title(latest()));
        confirm(type(latest(), "new"));
        assertTrue(new File(storage, "new").isDirectory());
        // "new" sorts after a29 and before z10, so it is row 20, and the list scrolls to put it at
        // the top.
        assertEquals(20, names().indexOf("new"));
        assertEquals(20, list.getFirstVisiblePosition());

        // Adding a folder whose name is taken toasts a failure.
        press("Add");
        confirm(type(latest(), "new"));
        assertEquals("Operation failed", toast());
    }

    @Test
    public void fileOptionsShowTheFileAndCopyPutsItInAnotherFolder() throws Exception {
        File source = file("a.txt", 1536);
        folder("dest");
        start();
        AlertDialog options = longPress("a.txt");
        assertEquals("File Options", title(options));
        assertEquals("a.txt", info(options, R.id.nameValueView));
        // The path is the containing folder with a trailing slash, and the size here is raw bytes,
        // not 1.5 KB.
        assertEquals(storage.getPath() + "/", info(options, R.id.pathValueView));
        assertEquals("1536", info(options, R.id.sizeValueView));
        // The expected date uses the same pattern in a US locale, with two spaces before the time.
        assertEquals(new SimpleDateFormat("d MMMM yyyy  HH:mm", Locale.US).format(new Date(source.lastModified())),
                info(options, R.id.dateValueView));
        pick(options, "Copy");
        tap("dest");
        press("Complete");
        assertEquals("Copying File", progressTitle());
        settle();
        assertSameBytes(source, new File(storage, "dest/a.txt"));
        assertTrue(source.exists());

        // The copy stays pending after it runs, so each further Complete copies again, and each
        // clash gets a numbered prefix: (2)a.txt, then (3)a.txt.
        complete();
        complete();
        assertSameBytes(source, new File(storage, "dest/(2)a.txt"));
        assertSameBytes(source, new File(storage, "dest/(3)a.txt"));
    }

    @Test
    public void aFileMovesIntoAnotherFolderUnlessItsNameIsTaken() throws Exception {
        file("a.txt", 10);
        file("b.txt", 10);
        file("dest/b.txt", 20);
        start();
        pick(longPress("a.txt"), "Move");
        tap("dest");
        complete();
        assertFalse(new File(storage, "a.txt").exists());
        assertEquals(10, new File(storage, "dest/a.txt").length());
        // The list now shows dest, which holds the moved a.txt and its own b.txt.
        assertEquals(Arrays.asList("a.txt", "b.txt"), names());

        press("Home");
        pick(longPress("b.txt"), "Move");
        tap("dest");
        complete();
        // Moving onto a taken name touches neither file: they keep their 10 and 20 bytes.
        assertEquals("File already exists", toast());
        assertEquals(10, new File(storage, "b.txt").length());
        assertEquals(20, new File(storage, "dest/b.txt").length());
    }

    @Test
    public void deletingAFileRemovesItsRowAndKeepsTheScroll() throws Exception {
        manyFiles();
        start();
        list.setSelection(15);
        later();
        pick(longPress("a27"), "Delete");
        assertEquals("Delete File", title(latest()));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
        assertEquals("Deleting File", progressTitle());
        settle();
        assertFalse(new File(storage, "a27").exists());
        assertEquals(39, names().size());
        assertFalse(names().contains("a27"));
        // After the delete the list reloads to 39 rows but stays scrolled at row 15.
        assertEquals(15, list.getFirstVisiblePosition());
    }

    @Test
    public void renamingAFileKeepsItsExtensionAndSelectsTheNewName() throws Exception {
        manyFiles();
        file("m.txt", 1);
        file("taken.txt", 1);
        file("my.docs/README", 1);
        start();
        AlertDialog rename = pickRename("m.txt");
        assertEquals("Rename File", title(rename));
        confirm(type(rename, "n.txt"));
        assertTrue(new File(storage, "n.txt").exists());
        // n.txt is row 21: a10 to a29 fill rows 0 to 19 and my.docs sorts before n.txt at row 20.
        assertEquals(21, list.getFirstVisiblePosition());

        // The extension has to stay the same, so n.pdf is refused, and so is a name already taken,
        // leaving n.txt in place.
        confirm(type(pickRename("n.txt"), "n.pdf"));
        assertEquals("Invalid file name", toast());
        confirm(type(pickRename("n.txt"), "taken.txt"));
        assertEquals("File already exists", toast());
        assertTrue(new File(storage, "n.txt").exists());

        tap("my.docs");
        // README has no extension, and the dot in its folder's name does not count as one, so it
        // can be renamed to NOTES.
        confirm(type(pickRename("README"), "NOTES"));
        assertTrue(new File(storage, "my.docs/NOTES").exists());
    }

    private AlertDialog pickRename(String name) {
        pick(longPress(name), "Rename");
        return latest();
    }

    @Test
    public void folderOptionsCountTheTreeAndCopyCopiesItWhole() throws Exception {
        file("a/x.txt", 1000);
        file("a/b/y.txt", 536);
        folder("a/b/c");
        folder("dest");
        start();
        AlertDialog options = longPress("a");
        assertEquals("Folder Options", title(options));
        assertEquals("a", info(options, R.id.nameValueView));
        // 1000 + 536 bytes is 1536, shown as 1.5 KB; the counts cover everything below a, so x.txt
        // and y.txt are the files and b and c the folders.
        assertEquals("1.5 KB   ( 2 files,  2 folders )", info(options, R.id.sizeValueView));
        pick(options, "Copy");
        tap("dest");
        press("Complete");
        assertEquals("Copying Folder", progressTitle());
        settle();
        assertSameBytes(new File(storage, "a/x.txt"), new File(storage, "dest/a/x.txt"));
        assertSameBytes(new File(storage, "a/b/y.txt"), new File(storage, "dest/a/b/y.txt"));
        // The empty folder c is copied too.
        assertTrue(new File(storage, "dest/a/b/c").isDirectory());
        assertEquals(Arrays.asList("a"), names());

        // A second copy of a folder into the same place is refused, whereas a file copy gets a
        // numbered prefix.
        complete();
        assertEquals("Folder already exists", toast());
    }

    @Test
    public void aFolderMovesWithItsTreeUnlessTheNameIsTaken() throws Exception {
        file("a/b/x.txt", 5);
        folder("b");
        folder("dest/b");
        start();
        pick(longPress("a"), "Move");
        tap("dest");
        complete();
        assertFalse(new File(storage, "a").exists());
        assertEquals(5, new File(storage, "dest/a/b/x.txt").length());

        press("Home");
        pick(longPress("b"), "Move");
        tap("dest");
        complete();
        assertEquals("Folder already exists", toast());
        assertTrue(new File(storage, "b").exists());
    }

    @Test
    public void deletingAFolderRemovesItsWholeTree() throws Exception {
        file("a/x.txt", 5);
        file("a/b/c/y.txt", 5);
        folder("a/d");
        file("keep.txt", 1);
        start();
        pick(longPress("a"), "Delete");
        assertEquals("Delete Folder", title(latest()));
        confirm(latest());
        assertFalse(new File(storage, "a").exists());
        assertEquals(Arrays.asList("keep.txt"), names());
    }

    @Test
    public void renamingAFolderSelectsTheNewNameUnlessItIsTaken() throws Exception {
        manyFiles();
        file("m/x.txt", 1);
        folder("taken");
        start();
        pick(longPress("m"), "Rename");
        assertEquals("Rename Folder", title(latest()));
        confirm(type(latest(), "n"));
        assertTrue(new File(storage, "n/x.txt").exists());
        assertEquals(20, list.getFirstVisiblePosition());

        pick(longPress("n"), "Rename");
        confirm(type(latest(), "taken"));
        assertEquals("Folder already exists", toast());
        assertTrue(new File(storage, "n").exists());
    }

    @Test
    public void severalItemsAreCopiedThenMovedTogether() throws Exception {
        file("a.txt", 7);
        file("b/x.txt", 9);
        folder("dest");
        folder("dest2");
        start();
        tick("a.txt");
        tick("b");
        // With rows ticked, the long press opens a Multiple Items dialog for the ticked rows
        // rather than options for the pressed row.
        AlertDialog options = longPress("b");
        assertEquals("Multiple Items", title(options));
        pick(options, "Copy");
        tap("dest");
        press("Complete");
        assertEquals("Copying Items", progressTitle());
        settle();
        assertEquals("2 / 2 items copied", toast());
        assertSameBytes(new File(storage, "a.txt"), new File(storage, "dest/a.txt"));
        assertSameBytes(new File(storage, "b/x.txt"), new File(storage, "dest/b/x.txt"));

        press("Home");
        pickForAll("Move", "a.txt", "b");
        tap("dest2");
        complete();
        assertEquals("2 / 2 items moved", toast());
        // The list shows dest2, where a.txt and b now are.
        assertEquals(Arrays.asList("a.txt", "b"), names());
        assertEquals(9, new File(storage, "dest2/b/x.txt").length());
        assertFalse(new File(storage, "a.txt").exists());
    }

    @Test
    public void severalItemsAreDeletedTogetherAfterTheirCountIsShown() throws Exception {
        file("a.txt", 7);
        file("b/c/x.txt", 9);
        file("keep.txt", 1);
        start();
        pickForAll("Delete", "a.txt", "b");
        assertEquals("Delete Items", title(latest()));
        // The delete dialog's view is a single text giving the count.
        assertEquals("2 items selected", ((TextView) shadowOf(latest()).getView()).getText().toString());
        confirm(latest());
        assertEquals("2 / 2 items deleted", toast());
        assertEquals(Arrays.asList("keep.txt"), names());
    }

    @Test
    public void completeRunsTheNewestPendingOperationOnly() throws Exception {
        file("a.txt", 1);
        file("b/x.txt", 1);
        file("c.txt", 1);
        folder("dest");
        start();
        // With nothing picked, Complete only toasts.
        press("Complete");
        assertEquals("Select file/folder", toast());

        pick(longPress("a.txt"), "Copy");
        pick(longPress("b"), "Move");
        tap("dest");
        // Picking Move after Copy replaces the pending copy, so only b moves and a.txt is not
        // copied.
        complete();
        assertTrue(new File(storage, "dest/b").exists());
        assertFalse(new File(storage, "dest/a.txt").exists());

        press("Home");
        pickForAll("Copy", "a.txt", "c.txt");
        press("Home");
        pick(longPress("a.txt"), "Copy");
        tap("dest");
        // Likewise the single copy of a.txt replaces the pending multiple copy, so c.txt is not
        // copied.
        complete();
        assertTrue(new File(storage, "dest/a.txt").exists());
        assertFalse(new File(storage, "dest/c.txt").exists());
    }

    @Test
    public void whileAnOperationIsBusyAddCompleteHomeAndSearchDoNothing() throws Exception {
        file("a.txt", 1);
        folder("dest");
        start();
        pick(longPress("a.txt"), "Copy");
        tap("dest");
        // Holding the helper's lock keeps its copy from ever clearing busy until the lock is let go.
        synchronized (ReflectionHelpers.getField(activity, "fileActions")) {
            // Complete starts the copy, which then blocks on the held lock; every press after it
            // falls while the operation is busy.
            press("Complete");
            Dialog copying = ShadowDialog.getLatestDialog();
            int toasts = ShadowToast.shownToastCount();
            press("Add");
            press("Search");
            press("Home");
            press("Complete");
            // The progress dialog is still the latest, no toast appeared and the rows are
            // unchanged, so none of the four presses did anything.
            assertEquals(copying, ShadowDialog.getLatestDialog());
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals(Arrays.asList(), names());
        }
        settle();
        // Once the lock is let go the copy finishes; no (2)a.txt shows that the Complete pressed
        // while busy queued no second copy.
        assertFalse(new File(storage, "dest/(2)a.txt").exists());
    }

    @Test
    public void copiesKeepA64MegabyteMarginOfFreeSpace() throws Exception {
        file("a.txt", 4096);
        folder("b/c");
        long folderBytes = 8192;
        // x.txt is sized so that it and the length File reports for folder c add to 8192, the
        // amount the folder copy is expected to need.
        file("b/x.txt", (int) (folderBytes - new File(storage, "b/c").length()));
        folder("dest");
        folder("dest2");
        start();
        pick(longPress("a.txt"), "Copy");
        tap("dest");
        freeSpace(4095);
        complete();
        // A copy is refused unless free space holds its bytes on top of 64 MB; one byte short
        // gives the toast and nothing is written.
        assertEquals("Low storage space", toast());
        assertFalse(new File(storage, "dest/a.txt").exists());
        freeSpace(4096);
        complete();
        assertTrue(new File(storage, "dest/a.txt").exists());

        press("Home");
        pick(longPress("b"), "Copy");
        tap("dest");
        freeSpace(folderBytes - 1);
        complete();
        assertEquals("Low storage space", toast());
        assertFalse(new File(storage, "dest/b").exists());
        freeSpace(folderBytes);
        complete();
        assertTrue(new File(storage, "dest/b/c").exists());

        press("Home");
        pickForAll("Copy", "a.txt", "b");
        tap("dest2");
        // For a multiple copy the sizes are summed: a.txt's 4096 plus the folder's 8192.
        freeSpace(4096 + folderBytes - 1);
        complete();
        assertEquals("Low storage space", toast());
        freeSpace(4096 + folderBytes);
        complete();
        assertEquals("2 / 2 items copied", toast());
    }

    @Test
    public void aFolderIsNeverCopiedOrMovedIntoItselfOrBelowIt() throws Exception {
        folder("a/b/c");
        folder("ab");
        start();
        pick(longPress("a"), "Copy");
        // Copying a into itself, and further down into a/b/c, is refused, and a/b/c is left empty.
        tap("a");
        complete();
        assertEquals("Cannot copy to sub-folder", toast());
        tap("b");
        tap("c");
        complete();
        assertEquals("Cannot copy to sub-folder", toast());
        assertEquals(0, new File(storage, "a/b/c").list().length);

        press("Home");
        pick(longPress("a"), "Move");
        tap("a");
        tap("b");
        complete();
        assertEquals("Cannot move to sub-folder", toast());

        press("Home");
        // One folder below the target in a multiple selection is enough to refuse the whole copy
        // or move, and neither ab nor a is touched.
        pickForAll("Copy", "ab", "a");
        tap("a");
        complete();
        assertEquals("Cannot copy to sub-folder", toast());
        press("Home");
        pickForAll("Move", "ab", "a");
        tap("a");
        complete();
        assertEquals("Cannot move to sub-folder", toast());
        assertTrue(new File(storage, "a").exists() && new File(storage, "ab").exists());

        press("Home");
        // ab only shares a prefix with a and is not below it, so a can move into ab with its whole
        // tree.
        pick(longPress("a"), "Move");
        tap("ab");
        complete();
        assertTrue(new File(storage, "ab/a/b/c").isDirectory());
    }
}
