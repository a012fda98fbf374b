package com.dalnovan.file;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Drives the real MainActivity as a person would: a phone whose storage is a fresh folder, taps and
 * long presses on rows, dialog items and buttons, and time passing between them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File storage;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ListView list;

    @Before
    public void makeStorage() throws IOException {
        useStorage(tmp.newFolder("storage"));
    }

    /** The phone's storage is the folder. */
    protected void useStorage(File folder) {
        storage = folder;
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        registerDisk(storage);
    }

    /** StatFs answers for the folder with the real disk's figures, as a phone's would. */
    static void registerDisk(File folder) {
        ShadowStatFs.registerStats(folder, (int) (folder.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (folder.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    protected File file(String path, int bytes) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] data = new byte[bytes];
            for (int i = 0; i < bytes; i++) {
                data[i] = (byte) (i * 7 + path.length());
            }
            out.write(data);
        }
        return file;
    }

    /** A picture of the given size, in the format that its extension names. */
    protected File picture(String path, int width, int height) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, path.substring(path.lastIndexOf('.') + 1).replace("jpeg", "jpg"), file);
        return file;
    }

    protected File folder(String path) {
        File folder = new File(storage, path);
        folder.mkdirs();
        return folder;
    }

    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.listView);
        later();
    }

    /** A person's pause between two taps: the clock moves on and the screen is drawn. */
    protected void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for the app's worker threads to end, then runs what they posted to the screen. */
    protected void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.dalnovan.file.")) {
                thread.join(20000);
            }
        }
        later();
    }

    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.fileName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.fileSize)).getText());
        }
        return rows;
    }

    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (String row : rows()) {
            names.add(row.substring(0, row.indexOf(" | ")));
        }
        return names;
    }

    protected View rowView(String name) {
        int position = names().indexOf(name);
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            later();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected void tap(String name) {
        View row = rowView(name);
        list.performItemClick(row, list.getPositionForView(row), 0);
        later();
    }

    protected AlertDialog longPress(String name) {
        View row = rowView(name);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        later();
        return latest();
    }

    /** The dialog on top. */
    protected AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void tick(String name) {
        rowView(name).findViewById(R.id.fileCheckBox).performClick();
    }

    /** Ticks the rows, long-presses the last one and picks the action for all of them. */
    protected void pickForAll(String action, String... names) {
        for (String name : names) {
            tick(name);
        }
        pick(longPress(names[names.length - 1]), action);
    }

    /** Taps the button that shows the word. */
    protected void press(String word) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
            }
        }
        later();
    }

    protected String title(AlertDialog dialog) {
        return ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString();
    }

    /** Picks an item of the dialog's list by its label. */
    protected void pick(AlertDialog dialog, String item) {
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        later();
    }

    /** Types the text into the dialog's field. */
    protected AlertDialog type(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        return dialog;
    }

    /** Taps the dialog's Confirm button, then waits for the work it starts. */
    protected void confirm(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
        settle();
    }

    /** Lets the drawer's slide run to its end, frame by frame. */
    protected void slide(DrawerLayout drawer) {
        for (int i = 0; i < 100; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
