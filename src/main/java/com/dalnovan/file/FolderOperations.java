/*
 * Manages one folder at a time for a file browser: it builds the option, rename, create and delete
 * dialogs, records a pending copy or move, and runs copy and delete on background threads. A
 * folder is first picked in the info dialog, which stores its path and an operation code, and
 * later executePending supplies the root path and target folder and starts the copy or move. Copy
 * and delete share the busy flag, which blocks a second copy, move or delete until the running
 * task clears it. Results reach the UI only by posting the caller's Runnables or toasts to the
 * supplied Handler.
 */
package com.dalnovan.file;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

class FolderOperations {
    private String sourcePath = "";
    private String rootPath;
    private String newName;
    /**
     * Pending operation code: -1 before any choice, 0 for copy and 1 for move, as set by the info
     * dialog's Copy and Move items.
     */
    private int operation = -1;
    /**
     * Elapsed-realtime clock value (milliseconds since boot) taken when the pending operation was
     * recorded.
     */
    private long startTime = 0;
    /**
     * Set true before a copy or delete thread starts and false when it finishes or fails; copy,
     * move and delete refuse to start while it is true.
     */
    private volatile boolean busy = false;
    /**
     * Threads are kept in fields so joinTasks can wait for them later.
     */
    private CopyTask copyTask;
    private DeleteTask deleteTask;
    private DecimalFormat sizeFormat;
    private SimpleDateFormat dateFormat;
    private Typeface typeface;
    private Context context;
    private Handler handler;
    private Runnable onDeleteStart;
    private Runnable onDeleteDone;
    private Runnable onRenameDone;
    private Runnable onPasteDone;

    public FolderOperations(Context context, Handler handler,
                            Runnable onDeleteStart,
                            Runnable onDeleteDone,
                            Runnable onRenameDone,
                            Runnable onPasteDone) {
        this.context = context;
        this.handler = handler;
        this.onDeleteStart = onDeleteStart;
        this.onDeleteDone = onDeleteDone;
        this.onPasteDone = onPasteDone;
        this.onRenameDone = onRenameDone;

        // Pattern "#.#" gives at most one decimal place, so 1.25 KB prints as "1.2" and 2.0 prints
        // as "2".
        sizeFormat = new DecimalFormat("#.#");
        dateFormat = new SimpleDateFormat("d MMMM yyyy  HH:mm", Locale.US);
        typeface = Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /**
     * Copies sourcePath into targetPath as a new folder with the same name, walking the tree
     * depth-first without recursion and updating the progress dialog in MiB.
     */
    private class CopyTask extends Thread {

        private String sourcePath;
        private String targetPath;
        private ProgressDialog progressDialog;

        CopyTask(String sourcePath, String targetPath, ProgressDialog progressDialog) {
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            File source = new File(sourcePath);
            String name = source.getName();

            // Copying into the source itself or any folder below it is refused before anything is
            // created.
            if (isSubFolder(sourcePath, targetPath)) {
                progressDialog.dismiss();
                finishWithError("Cannot copy to sub-folder");
                return;
            }

            File target = new File(targetPath + "/" + name);

            if (target.exists()) {
                progressDialog.dismiss();
                finishWithError("Folder already exists");
                return;
            }

            // Free space must cover all file bytes, the reported directory sizes and a 64 MiB
            // margin; for 100 MiB of files and 8192 directory bytes, at least 100 MiB + 64 MiB +
            // 8192 bytes must be available.
            FolderStats stats = measureFolder(source);
            StatFs stat = new StatFs(rootPath);
            long available = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

            if (available < (stats.fileBytes + (64 * 1024 * 1024) + stats.directoryBytes)) {
                progressDialog.dismiss();
                finishWithError("Low storage space");
                return;
            }

            // The top-level target folder is created after the space check, so a copy refused for
            // low space leaves nothing behind.
            if (!target.mkdir()) {
                progressDialog.dismiss();
                finishWithError("File error");
                return;
            }

            // Running total of bytes copied, shown in the dialog as whole MiB.
            long progress = 0;
            // The two stacks stay paired: each source folder popped from dirs is copied into the
            // destination folder popped from paths at the same time.
            Stack<File> dirs = new Stack<>();
            Stack<File> paths = new Stack<>();
            dirs.push(source);
            paths.push(target);

            // One 4 MiB buffer is reused for every file.
            int buffSize = 4 * 1024 * 1024;
            byte[] buff = new byte[buffSize];

            while (!dirs.isEmpty()) {
                File[] files = dirs.pop().listFiles();
                File path = paths.pop();
                InputStream in;
                OutputStream out;

                // An unreadable folder lists as null and cannot be copied.
                if (files == null) {
                    progressDialog.dismiss();
                    finishWithError("File error");
                    return;
                }

                for (int i = 0; i < files.length; i++) {
                    File f = files[i];

                    // Each subfolder's destination is created immediately and pushed alongside its
                    // source, so its contents are copied when that pair is popped.
                    if (f.isDirectory()) {
                        dirs.push(f);
                        File newDir = new File(path.getAbsolutePath() + "/" + f.getName());

                        if (!newDir.mkdir()) {
                            progressDialog.dismiss();
                            finishWithError("File error");
                            return;
                        }

                        paths.push(newDir);
                    }

                    // Entries that are neither directory nor regular file are not copied.
                    if (f.isFile()) {
                        String fileName = f.getName();
                        File newFile = new File(path.getAbsolutePath() + "/" + fileName);

                        // createFile returns false if the destination already exists, which stops
                        // the copy.
                        if (!createFile(newFile)) {
                            progressDialog.dismiss();
                            finishWithError("File error");
                            return;
                        }

                        in = null;
                        out = null;

                        try {
                            in = new FileInputStream(f);
                            out = new FileOutputStream(newFile);
                            long fileLen = f.length();
                            long n = 0;

                            // Reads until the byte count reaches the length taken before copying
                            // began.
                            while (n < fileLen) {
                                int count = in.read(buff, 0, buffSize);
                                n += count;
                                out.write(buff, 0, count);
                                out.flush();
                                progress += count;
                                // Progress is floored to whole MiB; after 3.5 MiB copied the bar
                                // shows 3.
                                progressDialog.setProgress((int) (progress / (1024 * 1024)));
                            }

                        } catch (Exception e) {
                            // On any exception both streams are closed before the error toast, and
                            // the partial copy is left in place.
                            closeStreams(in, out);
                            progressDialog.dismiss();
                            finishWithError("IO error");
                            return;
                        }

                        closeStreams(in, out);
                    }
                }
            }

            // Busy is cleared before the final delay, so a new operation may start while the
            // completed dialog is still showing.
            setBusy(false);
            progressDialog.setProgress(progressDialog.getMax());

            try {
                // Keeps the full bar visible for 800 ms before the dialog closes; an interrupt
                // only shortens the pause.
                Thread.sleep(800);
            } catch (InterruptedException e) {}

            progressDialog.dismiss();
            handler.post(onPasteDone);
        }
    }

    /**
     * Deletes the folder at targetPath and everything in it, bottom-up, using a stack instead of
     * recursion.
     */
    private class DeleteTask extends Thread {
        private String targetPath;
        private ProgressDialog progressDialog;

        DeleteTask(String targetPath, ProgressDialog progressDialog) {
            this.targetPath = targetPath;
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            // Posted before any deletion so the UI hears of the start first.
            handler.post(onDeleteStart);
            File file = new File(targetPath);
            if (file.exists()) {
                Stack<File> stack = new Stack<>();
                stack.push(file);
                // A folder with subfolders is pushed back under its children and revisited once
                // they are gone; for A holding folder B (file x) and file y: pop A, push A then B;
                // pop B, delete x and B; pop A, delete y and A.
                while (!stack.isEmpty()) {
                    boolean subFolder = false;
                    File currentDir = stack.pop();
                    File[] files = currentDir.listFiles();

                    // An unreadable folder lists as null and cannot be emptied.
                    if (files == null) {
                        progressDialog.dismiss();
                        finishWithError("File error");
                        return;
                    }

                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            subFolder = true;
                            break;
                        }
                    }

                    // Re-pushing currentDir before its children makes it pop only after every
                    // child folder has been removed.
                    if (subFolder) {
                        stack.push(currentDir);

                        for (int i = 0; i < files.length; i++) {
                            File f = files[i];
                            if (f.isDirectory()) stack.push(f);
                        }
                    } else {
                        // Only reached when the folder has no subfolders, so every entry here is a
                        // file.
                        for (int i = 0; i < files.length; i++) {
                            File f = files[i];
                            if (f.exists()) {
                                if (!f.delete()) {
                                    progressDialog.dismiss();
                                    finishWithError("File error");
                                    return;
                                }
                            }
                        }

                        if (currentDir.exists()) {
                            if (!currentDir.delete()) {
                                progressDialog.dismiss();
                                finishWithError("File error");
                                return;
                            }
                        }
                    }
                }
            }

            // Busy is cleared before the 800 ms pause that precedes dismissing the dialog.
            setBusy(false);

            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {}

            progressDialog.dismiss();
            handler.post(onDeleteDone);
        }
    }

    /**
     * Totals gathered by measureFolder; directoryBytes is the sum of the length values the
     * filesystem reports for folders.
     */
    private class FolderStats {
        protected long directoryBytes = 0L;
        protected long fileBytes = 0L;
        protected int fileCount = 0;
        protected int folderCount = 0;
    }

    /**
     * Counts every file and folder below the given folder, excluding the folder itself, with a
     * stack-based walk; a missing folder yields all zeros.
     */
    private FolderStats measureFolder(File folder) {
        FolderStats stats = new FolderStats();

        int fileCount = 0;
        int folderCount = 0;
        long folderBytes = 0L;
        long fileBytes = 0L;

        if (folder.exists()) {
            Stack<File> stack = new Stack<>();
            stack.push(folder);

            while (!stack.isEmpty()) {
                File currentDir = stack.pop();
                File[] files = currentDir.listFiles();

                // An unreadable folder lists as null and counts nothing.
                if (files == null) {
                    continue;
                }

                for (int i = 0; i < files.length; i++) {
                    File file = files[i];

                    if (file.isDirectory()) {
                        stack.push(file);
                        // A folder's own length is added to directoryBytes, separate from the
                        // bytes of the files it holds.
                        folderBytes += file.length();
                        folderCount++;

                    } else if (file.isFile()) {
                        fileBytes += file.length();
                        fileCount++;
                    }
                }
            }
        }

        stats.directoryBytes = folderBytes;
        stats.fileBytes = fileBytes;
        stats.fileCount = fileCount;
        stats.folderCount = folderCount;

        return stats;
    }

    /**
     * Picks the unit by binary thresholds: 500 gives "500 B", 1536 gives "1.5 KB" and 2621440
     * gives "2.5 MB".
     */
    private String formatSize(long size) {
        String sizeStr;
        double fileSize = size;

        if (fileSize < 1024) {
            sizeStr = Long.toString(size) + " B";

        } else if (fileSize >= 1024 && fileSize < 1024 * 1024) {
            sizeStr = sizeFormat.format(fileSize / 1024) + " KB";

        } else if (fileSize >= 1024 * 1024 && fileSize < 1024 * 1024 * 1024) {
            sizeStr = sizeFormat.format(fileSize / (1024 * 1024)) + " MB";

        } else if (fileSize >= 1024 * 1024 * 1024 && fileSize <= 1024L * 1024 * 1024 * 1024) {
            sizeStr = sizeFormat.format(fileSize / (1024 * 1024 * 1024)) + " GB";

        } else {
            sizeStr = " > 1 TB";
        }

        return sizeStr;
    }

    /**
     * Closes output before input and ignores close failures; either stream may be null.
     */
    private void closeStreams(InputStream in, OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {}
        }

        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Only records the choice and its time; nothing is copied or moved until executePending runs.
     */
    private void setPendingOperation(String path, int pendingOperation) {
        sourcePath = path;
        operation = pendingOperation;
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Blocks until the thread ends, retrying the join after every interrupt; a null or finished
     * thread returns at once.
     */
    private void joinThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            boolean retry = true;

            while (retry) {
                try {
                    thread.join();
                    retry = false;
                } catch (InterruptedException e) {}
            }
        }
    }

    private synchronized void setBusy(boolean status) {
        busy = status;
    }

    /**
     * Moves by renaming the folder into targetFolderPath on the calling thread, with no progress
     * dialog.
     */
    private void moveFolder(String sourcePath, String targetFolderPath) {

        if (busy) {
            handler.post(makeToast("Error occurred"));
            return;
        }

        // Refused when exactly one of the two paths begins with rootPath.
        if ((sourcePath.startsWith(rootPath) && !targetFolderPath.startsWith(rootPath)) ||
            (!sourcePath.startsWith(rootPath) && targetFolderPath.startsWith(rootPath))) {
            handler.post(makeToast("Move not allowed (use Copy)"));
            return;
        }

        if (isSubFolder(sourcePath, targetFolderPath)) {
            handler.post(makeToast("Cannot move to sub-folder"));
            return;
        }

        File file = new File(sourcePath);

        // A source that vanished returns silently with no toast.
        if (!file.exists()) return;

        String newPath = targetFolderPath + "/" + file.getName();
        File newFile = new File(newPath);

        if (newFile.exists()) {
            handler.post(makeToast("Folder already exists"));
            return;
        }

        if (file.renameTo(newFile)) {
            handler.post(onPasteDone);

        } else {
            handler.post(makeToast("Operation failed"));
        }
    }

    /**
     * Returns true only when a new empty file was created; an existing file or an IOException
     * gives false.
     */
    private boolean createFile(File newFile) {
        boolean status = false;
        try {
            if (newFile.createNewFile()) {
                status = true;
            }
        } catch (IOException e) {}

        return status;
    }

    /**
     * Starts a DeleteTask for an existing folder; a missing folder returns silently.
     */
    private void deleteFolder(final String path) {

        if (busy) {
            handler.post(makeToast("Error occurred"));
            return;
        }

        File folder = new File(path);
        if (!folder.exists()) return;

        // Indeterminate spinner dialog; it cannot be dismissed by touch or back while the task
        // runs.
        ProgressDialog progressDialog = ProgressDialog.show(context, "Deleting Folder", "", true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        deleteTask = new DeleteTask(path, progressDialog);
        // Busy is set before the thread starts, so the flag is already true once deletion is
        // underway.
        setBusy(true);
        deleteTask.start();
    }

    /**
     * Renames within the same parent folder; path must contain '/' for the parent to be found.
     */
    private void renameFolder(String path, String newName) {
        this.newName = newName;
        File folder = new File(path);
        if (!folder.exists()) return;
        // For "/r/docs/old" and newName "new" the result is "/r/docs/new".
        String parentPath = path.substring(0, path.lastIndexOf('/'));
        String newFolderPath = parentPath + "/" + this.newName;
        File newFolder = new File(newFolderPath);

        if (newFolder.exists()) {
            handler.post(makeToast("Folder already exists"));

        } else if (folder.renameTo(newFolder)) {
            handler.post(onRenameDone);

        } else {
            handler.post(makeToast("Invalid folder name"));
        }
    }

    /**
     * The entered name is created as a new folder under parentPath; on success onRenameDone is
     * posted and getNewName returns that name.
     */
    private AlertDialog createFolderDialog(final String parentPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        final EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        input.setPadding(padding, padding, padding, padding);
        input.setGravity(Gravity.CENTER);

        // Posted to the view's queue so focus and the soft keyboard are requested after the input
        // view is running in the dialog.
        input.post(new Runnable() {
            @Override
            public void run() {
                input.setFocusableInTouchMode(true);
                input.requestFocusFromTouch();
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(input, 0);
            }
        });

        builder.setView(input);
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String name = input.getText().toString();
                newName = name;
                File file = new File(parentPath + "/" + newName);

                // mkdir fails for an existing name, a missing parent or an invalid name, all
                // reported with the same toast.
                if (!file.mkdir()) {
                    handler.post(makeToast("Operation failed"));

                } else {
                    handler.post(onRenameDone);
                }

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCustomTitle(buildTitleView("Add Folder"));
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    /**
     * Measures the source first to size the progress bar, then starts a CopyTask on its own
     * thread.
     */
    private void copyFolder(String sourcePath, String targetPath) {
        if (busy) {
            handler.post(makeToast("Error occurred"));
            return;
        }

        if (!(new File(sourcePath)).exists()) {
            return;
        }

        FolderStats stats = measureFolder(new File(sourcePath));
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Copying Folder");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Max is the file total in whole MiB, raised to 1 for small folders; a 500 KB folder gives
        // 0, so max becomes 1 and the bar fills only at the end.
        int max = (int) (stats.fileBytes / (1024 * 1024));
        progressDialog.setProgressNumberFormat(" %1d / %2d MB");
        progressDialog.setMax(max);

        if (max < 1) {
            progressDialog.setMax(1);
        }

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        copyTask = new CopyTask(sourcePath, targetPath, progressDialog);
        setBusy(true);
        copyTask.start();
    }

    /**
     * Confirmation dialog showing the folder's base name; Confirm hands the path to deleteFolder.
     */
    private AlertDialog deleteFolderDialog(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setText(baseName(path));
        textView.setPadding(padding, 2 * padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.rgb(95, 95, 95));

        builder.setView(textView);
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                deleteFolder(path);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCustomTitle(buildTitleView("Delete Folder"));
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    /**
     * Walks from the target up through its parents until it reaches rootPath, or the filesystem
     * root for a target outside it. It returns true when
     * the source equals the target or any ancestor of it.
     */
    private boolean isSubFolder(String sourcePath, String targetPath) {
        boolean status = false;
        File folder = new File(targetPath);

        // With rootPath "/r" and source "/r/a", target "/r/a/b" checks "/r/a/b" then matches
        // "/r/a"; target "/r/c" checks "/r/c" and stops at "/r", returning false.
        while (folder != null && !folder.getAbsolutePath().equals(rootPath)) {
            String folderPath = folder.getAbsolutePath();
            if (folderPath.equals(sourcePath)) {
                status = true;
                break;
            }

            folder = folder.getParentFile();
        }

        return status;
    }

    /**
     * Pre-fills the current name with the cursor at its end; Confirm passes the edited name to
     * renameFolder.
     */
    private AlertDialog renameFolderDialog(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        final EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        input.setPadding(padding, padding, padding, padding);
        input.setGravity(Gravity.CENTER);
        String text = baseName(path);
        input.setText(text);
        input.setSelection(text.length());

        input.post(new Runnable() {
            @Override
            public void run() {
                input.setFocusableInTouchMode(true);
                input.requestFocusFromTouch();
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(input, 0);
            }
        });

        builder.setView(input);
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String name = input.getText().toString();
                renameFolder(path, name);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCustomTitle(buildTitleView("Rename Folder"));
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    /**
     * Wraps a toast in a Runnable so background threads can have it shown via the handler.
     */
    private Runnable makeToast(final String msg) {
        return new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Used by both tasks on failure: queues the toast and clears busy so later operations can
     * start.
     */
    private void finishWithError(String message) {
        handler.post(makeToast(message));
        setBusy(false);
    }

    /**
     * Text after the last '/', so "/r/docs/old" gives "old" and a path without '/' is returned
     * whole.
     */
    private String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Shared dialog header: 28 dp centred white text on a blue background with 10 dp padding.
     */
    private TextView buildTitleView(String text) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(2, 136, 209));
        view.setTextColor(Color.WHITE);
        int padding = (int) (10 * density);
        view.setPadding(padding, padding, padding, padding);
        view.setTypeface(typeface);
        view.setText(text);
        return view;
    }

    protected void showCreateFolderDialog(String path) {
        AlertDialog alertDialog = createFolderDialog(path);
        alertDialog.show();
    }

    /**
     * Runs the operation recorded by setPendingOperation against targetFolderPath; a code other
     * than 0 or 1 does nothing.
     */
    protected void executePending(String rootPath, String targetFolderPath) {
        if (!(new File(sourcePath)).exists()) {
            handler.post(makeToast("Folder not found"));
            return;
        }

        // rootPath must be stored before copy or move run, since isSubFolder, the storage check
        // and the move rule all read it.
        this.rootPath = rootPath;

        if (operation == 0) {
            copyFolder(sourcePath, targetFolderPath);

        } else if (operation == 1) {
            moveFolder(sourcePath, targetFolderPath);
        }
    }

    protected synchronized boolean isBusy() {
        return busy;
    }

    protected long getStartTime() {
        return startTime;
    }

    /**
     * Shows the folder's name, parent path, total file size, item counts and last-modified time,
     * with action items below.
     */
    protected AlertDialog buildInfoDialog(final String path) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoView = inflater.inflate(R.layout.info_view, null);
        File file = new File(path);
        String name = file.getName();
        String itemCountLabel;
        String pathLabel = file.getParent() + "/";

        FolderStats stats = measureFolder(file);
        String filesLabel = stats.fileCount + " files,";
        String foldersLabel = stats.folderCount + " folders";

        if (stats.folderCount == 1) {
            foldersLabel = stats.folderCount + " folder";
        }

        if (stats.fileCount == 1) {
            filesLabel = stats.fileCount + " file,";
        }

        itemCountLabel = filesLabel + "  " + foldersLabel;
        // Size covers files only, producing for example "1.5 KB   ( 3 files,  1 folder )".
        String sizeLabel = formatSize(stats.fileBytes) + "   ( " + itemCountLabel + " )";
        Date date = new Date(file.lastModified());
        String modifiedLabel = dateFormat.format(date);

        TextView nameValueView = infoView.findViewById(R.id.nameValueView);
        TextView pathValueView = infoView.findViewById(R.id.pathValueView);
        TextView sizeValueView = infoView.findViewById(R.id.sizeValueView);
        TextView dateValueView = infoView.findViewById(R.id.dateValueView);
        nameValueView.setText(name);
        pathValueView.setText(pathLabel);
        sizeValueView.setText(sizeLabel);
        dateValueView.setText(modifiedLabel);

        // Items are dispatched by label text, so renaming an entry also requires changing its case
        // below.
        final CharSequence[] items = {"Copy", "Delete", "Move", "Rename"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(infoView);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(items[which].toString()) {
                    case "Copy":
                        dialog.dismiss();
                        // Copy and Move only record the path and operation; executePending
                        // performs them later.
                        setPendingOperation(path, 0);
                        break;

                    case "Delete":
                        dialog.dismiss();
                        AlertDialog alertDialog = deleteFolderDialog(path);
                        alertDialog.show();
                        break;

                    case "Move":
                        dialog.dismiss();
                        setPendingOperation(path, 1);
                        break;

                    case "Rename":
                        dialog.dismiss();
                        AlertDialog renameDialog = renameFolderDialog(path);
                        renameDialog.show();
                        break;

                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCustomTitle(buildTitleView("Folder Options"));
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    protected String getSourcePath() {
        return sourcePath;
    }

    protected String getNewName() {
        return newName;
    }

    /**
     * Blocks the caller until any running delete and copy threads have ended.
     */
    protected void joinTasks() {
        joinThread(deleteTask);
        joinThread(copyTask);
    }
}
