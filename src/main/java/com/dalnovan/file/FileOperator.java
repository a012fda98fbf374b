/*
 * Runs copy, move, delete and rename of single files from an options dialog, with the results
 * reported on the UI thread. createOptionsDialog shows a file's details and four choices: Copy and
 * Move only record the path and the operation type via selectSource, and a later performPending
 * call carries them out at a destination, while Delete and Rename open confirm dialogs. Delete and
 * copy run on worker threads (DeleteTask, CopyTask) guarded by the busy flag; move and rename run
 * on the calling thread. Outcomes go back through the handler as the caller's Runnables or as
 * toasts, and waitForTasks joins the worker threads.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class FileOperator {
    private Context context;
    private Handler handler;
    /**
     * Hold the most recently started worker threads; they stay null until the first delete or
     * copy, and waitForTasks joins them.
     */
    private DeleteTask deleteTask;
    private CopyTask copyTask;
    /**
     * The four callbacks are never run directly; each one is posted to handler when its operation
     * starts or succeeds.
     */
    private Runnable onDeleteStart;
    private Runnable onDeleteDone;
    private Runnable onRenameDone;
    private Runnable onPasteDone;
    /**
     * Set true just before a delete or copy thread starts and cleared by that task; while it is
     * true, deleteFile, startCopy and moveFile refuse to run and show an error toast.
     */
    private boolean busy;
    private String sourcePath;
    /**
     * Set only by performPending, which must therefore run before moveFile reads it.
     */
    private String rootDir;
    /**
     * Records the last name typed into the rename dialog, whether or not the rename succeeds.
     */
    private String newName;
    /**
     * -1 until something is picked, 0 for copy, 1 for move; performPending acts only on 0 and 1.
     */
    private int operationType;
    /**
     * SystemClock.elapsedRealtime() at the last successful selectSource, or 0 before any.
     */
    private long lastOpTime;
    private SimpleDateFormat dateFormat;
    private Typeface typeface;

    public FileOperator(Context context, Handler handler, Runnable onDeleteStart, Runnable onDeleteDone, Runnable onRenameDone, Runnable onPasteDone) {
        busy = false;
        sourcePath = "";
        operationType = -1;
        lastOpTime = 0L;
        this.context = context;
        this.handler = handler;
        this.onDeleteStart = onDeleteStart;
        this.onDeleteDone = onDeleteDone;
        this.onRenameDone = onRenameDone;
        this.onPasteDone = onPasteDone;
        // Day without a leading zero, full English month name, year, two spaces, then 24-hour
        // time.
        dateFormat = new SimpleDateFormat("d MMMM yyyy  HH:mm", Locale.US);
        typeface = Typeface.create("sans-serif", Typeface.NORMAL);
    }

    // Close the specified input and output streams using try/catch.
    private void closeStreams(InputStream in, OutputStream out) {
        // Each close has its own try, so a failure closing the output stream still lets the input
        // stream close.
        try {
            if (out != null)
                out.close();
        } catch (IOException ignored) {
        }
        try {
            if (in != null)
                in.close();
        } catch (IOException ignored) {
        }
    }

    // Make the specified file path to the new source path.
    // Set the operation type, either 0 for copy or 1 for move.
    private void selectSource(String path, int type) {
        // A path that no longer exists is ignored, so the previous source, its type and its time
        // stay as they were.
        if (new File(path).exists()) {
            sourcePath = path;
            operationType = type;
            lastOpTime = SystemClock.elapsedRealtime();
        }
    }

    // Wait for the specified thread to die.
    private void waitForThread(Thread thread) {
        // The join is retried after each interrupt, so the method returns only once the thread has
        // finished; the interrupt itself is dropped.
        if (thread != null && thread.isAlive()) {
            boolean retry = true;
            while (retry) {
                try {
                    thread.join();
                    retry = false;
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    // This method is synchronized.
    private synchronized void setBusy(boolean state) {
        // Synchronized so writes from the worker threads and reads through isBusy use the same
        // monitor.
        busy = state;
    }

    // Return true if successfully created a new file at the specified location.
    // Return false if an I/O exception occurs or file already exists.
    private boolean createFile(File file) {
        boolean success = false;
        try {
            // createNewFile returns false when the file already exists, which is reported as
            // failure.
            if (file.createNewFile()) {
                success = true;
            }
        } catch (IOException e) {
            success = false;
        }
        return success;
    }

    // Delete the file represented by the specified file path.
    private void deleteFile(String fileName) {
        if (busy) {
            handler.post(createToastMessage("Error occurred"));
        } else {
            if (new File(fileName).exists()) {
                // Indeterminate and not cancelable, so the user cannot dismiss it while the file
                // is deleted; DeleteTask dismisses it.
                ProgressDialog progressDialog = ProgressDialog.show(context, "Deleting File", "", true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                deleteTask = new DeleteTask(fileName, progressDialog);
                // Busy is set before start, so the task's own setBusy(false) cannot run first and
                // then be overwritten with true.
                setBusy(true);
                deleteTask.start();
            }
        }
    }

    // Start the copy task by specifying source and destination path.
    private void startCopy(String source, String destination) {
        if (busy) {
            handler.post(createToastMessage("Error occurred"));
        } else {
            File file = new File(source);
            if (file.exists()) {
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Copying File");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Maximum in whole megabytes, truncated: a 2.5 MB file gives 2, and anything under
                // 1 MB gives 0, which the check below raises to 1.
                int max = (int) (file.length() / (1024 * 1024));
                progressDialog.setProgressNumberFormat(" %1d / %2d MB");
                progressDialog.setMax(max);
                if (max < 1) {
                    progressDialog.setMax(1);
                }
                progressDialog.show();
                copyTask = new CopyTask(source, destination, progressDialog);
                setBusy(true);
                copyTask.start();
            }
        }
    }

    // Create a builder used to confirm and perform a delete operation.
    // The builder is used to build and return a dialog.
    private AlertDialog createDeleteDialog(final String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Ten density-independent pixels in pixels; at density 2.0 this is 20 px, and the top
        // padding doubles it to 40 px.
        int padding = (int) (10 * density);
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setText(getBaseName(fileName));
        textView.setPadding(padding, padding * 2, padding, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.rgb(95, 95, 95));
        builder.setView(textView);
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The confirm dialog is closed first, and deleteFile then opens its own progress
                // dialog.
                deleteFile(fileName);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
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
        AlertDialog dialog = builder.create();
        dialog.setCustomTitle(createTitleView("Delete File"));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    // Move the specified file from source to destination path if possible.
    private void moveFile(String source, String destination) {
        if (busy) {
            handler.post(createToastMessage("Error occurred"));
        } else {
            // A move that crosses the rootDir prefix in either direction is refused; only source
            // and destination both under rootDir, or both outside it, go on.
            if ((source.startsWith(rootDir) && !destination.startsWith(rootDir)) || (!source.startsWith(rootDir) && destination.startsWith(rootDir))) {
                handler.post(createToastMessage("Move not allowed (use Copy)"));
            } else {
                File file = new File(source);
                if (file.exists()) {
                    // The destination directory plus the source's base name is the target; an
                    // existing target is never overwritten.
                    destination = destination + "/" + file.getName();
                    file = new File(destination);
                    if (!file.exists()) {
                        // renameTo's result decides between onPasteDone and a failure toast; a
                        // missing source posts nothing.
                        if (new File(source).renameTo(new File(destination))) {
                            handler.post(onPasteDone);
                        } else {
                            handler.post(createToastMessage("Operation failed"));
                        }
                    } else {
                        handler.post(createToastMessage("File already exists"));
                    }
                }
            }
        }
    }

    // Create a builder used to confirm and perform a rename operation.
    // The builder is used to build and return a dialog.
    private AlertDialog createRenameDialog(final String oldName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        float density = context.getResources().getDisplayMetrics().density;
        final EditText editText = new EditText(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        int padding = (int) (10 * density);
        editText.setPadding(padding, padding, padding, padding);
        editText.setGravity(Gravity.CENTER);
        String name = getBaseName(oldName);
        editText.setText(name);
        String extension = getExtension(name);
        // Index of the dot before the extension, so the cursor lands before it: for "photo.jpg"
        // this is 9 - 3 - 1 = 5, just after "photo"; with no extension it is length - 1.
        int position = name.length() - extension.length() - 1;
        editText.setSelection(position);
        // Deferred through the view's queue rather than run now, while the EditText is not yet
        // inside a shown dialog, to focus it and raise the soft keyboard.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.setFocusableInTouchMode(true);
                editText.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        });
        builder.setView(editText);
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The rename runs here on the UI thread and finishes before the dialog is
                // dismissed.
                String newName = editText.getText().toString();
                renameFile(oldName, newName);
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
        AlertDialog dialog = builder.create();
        dialog.setCustomTitle(createTitleView("Rename File"));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    // Rename the file at the specified path to the specified name, which must keep the same extension.
    private void renameFile(String oldPath, String newName) {
        // Stored before any check, so getNewName returns the attempted name even after a failed
        // rename.
        this.newName = newName;
        String newExt = getExtension(newName);
        File file = new File(oldPath);
        if (file.exists()) {
            String oldExt = getExtension(file.getName());
            // Extensions must match exactly, case included: "a.JPG" to "b.jpg" is refused, while
            // "a" to "b" passes because both are empty; a missing file posts nothing.
            if (oldExt.equals(newExt)) {
                // The new path keeps the old parent directory, taken as everything before the last
                // '/'.
                newName = oldPath.substring(0, oldPath.lastIndexOf('/')) + "/" + newName;
                File newFile = new File(newName);
                if (!newFile.exists()) {
                    if (file.renameTo(newFile)) {
                        handler.post(onRenameDone);
                    } else {
                        handler.post(createToastMessage("Invalid file name"));
                    }
                } else {
                    handler.post(createToastMessage("File already exists"));
                }
            } else {
                handler.post(createToastMessage("Invalid file name"));
            }
        }
    }

    // Return a runnable thread used to show a toast using a handler.
    private Runnable createToastMessage(final String message) {
        // The toast is built when the handler runs the Runnable, which lets worker threads show
        // messages through the handler.
        return new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        };
    }

    // Report an error using a toast message with the specified message.
    private void reportError(String message) {
        // Clears busy as well, so every CopyTask failure path leaves the operator free for the
        // next operation.
        handler.post(createToastMessage(message));
        setBusy(false);
    }

    // Return the base name of the specified path.
    private String getBaseName(String path) {
        // With no '/' in the path, lastIndexOf gives -1 and the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // Return the file extension.
    // Empty string is returned if extension does not exist.
    private String getExtension(String fileName) {
        int pos = -1;
        // The scan stops before index 0, so a leading dot is not an extension: ".bashrc" gives "",
        // "a.tar.gz" gives "gz", and "a." gives "" because nothing follows the dot.
        for (int i = fileName.length() - 1; i > 0; i--) {
            if (fileName.charAt(i) == '.') {
                pos = i;
                break;
            }
        }
        String ext = "";
        if (pos != -1 && pos + 1 < fileName.length()) {
            ext = fileName.substring(pos + 1);
        }
        return ext;
    }

    // Create TextView containing the specified title text.
    // The TextView object is used as a custom title.
    private TextView createTitleView(String titleText) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.rgb(2, 136, 209));
        textView.setTextColor(Color.WHITE);
        int padding = (int) (10 * density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTypeface(typeface);
        textView.setText(titleText);
        return textView;
    }

    // Create a builder to create and return an alert dialog which contains a summary
    // of the file/folder and different options such as copy, delete, move and rename.
    protected AlertDialog createOptionsDialog(final String filePath) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent, since it becomes the dialog's content view.
        View dialogView = inflater.inflate(R.layout.info_view, null);
        File file = new File(filePath);
        final String baseName = file.getName();
        String path = file.getParent() + "/";
        // The raw byte count as a plain number, unlike the formatted sizes in the list.
        String fileSize = Long.toString(file.length());
        Date date = new Date(file.lastModified());
        String modifiedDate = dateFormat.format(date);
        TextView textView = dialogView.findViewById(R.id.nameValueView);
        textView.setText(baseName);
        textView = dialogView.findViewById(R.id.pathValueView);
        textView.setText(path);
        textView = dialogView.findViewById(R.id.sizeValueView);
        textView.setText(fileSize);
        textView = dialogView.findViewById(R.id.dateValueView);
        textView.setText(modifiedDate);
        final CharSequence items[] = {"Copy", "Delete", "Move", "Rename"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int num) {
                // Chosen by label text, so each case string must match its entry in items exactly.
                switch (items[num].toString()) {
                    // Copy file.
                    case "Copy": {
                        dialog.dismiss();
                        // Copy and Move only record the source here; nothing is written until
                        // performPending runs.
                        selectSource(filePath, 0);
                        break;
                    }
                    // Delete file.
                    case "Delete": {
                        dialog.dismiss();
                        AlertDialog alertDialog = createDeleteDialog(filePath);
                        alertDialog.show();
                        break;
                    }
                    // Move file.
                    case "Move": {
                        dialog.dismiss();
                        selectSource(filePath, 1);
                        break;
                    }
                    // Rename file.
                    case "Rename": {
                        dialog.dismiss();
                        AlertDialog alertDialog = createRenameDialog(filePath);
                        alertDialog.show();
                        break;
                    }
                    default: {
                        dialog.dismiss();
                    }
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCustomTitle(createTitleView("File Options"));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    // Perform a pending operation such as copy or move at the specified directory.
    protected void performPending(String root, String destination) {
        File file = new File(sourcePath);
        if (!file.exists()) {
            handler.post(createToastMessage("File not found"));
        } else {
            // rootDir is updated on every call, before the copy or move reads it.
            rootDir = root;
            // Copy file.
            if (operationType == 0) {
                StatFs stat = new StatFs(rootDir);
                // Free space on the file system holding rootDir is block size times available
                // blocks.
                long spaceAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                long margin = 64 * 1024 * 1024;
                // A copy needs the file's size plus a 64 MB margin: a 100 MB file needs at least
                // 164 MB free.
                if (spaceAvailable < file.length() + margin) {
                    handler.post(createToastMessage("Low storage space"));
                } else {
                    startCopy(sourcePath, destination);
                }
            } else if (operationType == 1) {
                // Moves skip the space check; the pending source is not cleared afterwards, so
                // another call repeats the same operation.
                moveFile(sourcePath, destination);
            }
        }
    }

    // This method is synchronized.
    protected synchronized boolean isBusy() {
        return busy;
    }

    protected long getLastOpTime() {
        return lastOpTime;
    }

    protected String getSourcePath() {
        return sourcePath;
    }

    protected String getNewName() {
        return newName;
    }

    // Wait for all operation threads to die.
    protected void waitForTasks() {
        // Joins the delete task and then the copy task; a task that was never started is null and
        // is skipped.
        waitForThread(deleteTask);
        waitForThread(copyTask);
    }

    // Used to perform a delete operation and update a progress dialog on the corresponding UI-thread.
    private class DeleteTask extends Thread {
        private String path;
        private ProgressDialog progressDialog;

        DeleteTask(String path, ProgressDialog progressDialog) {
            this.path = path;
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            // onDeleteStart is posted before any file work, so the UI reacts first.
            handler.post(onDeleteStart);
            File file = new File(path);
            // A missing file and a failed delete give the same toast.
            if (!file.exists() || !file.delete()) {
                handler.post(createToastMessage("Operation failed"));
            }
            // Busy is cleared before the pause, so a new operation may begin while the dialog is
            // still showing.
            setBusy(false);
            try {
                // The 800 ms pause keeps the progress dialog visible briefly even when the delete
                // is instant.
                Thread.sleep(800);
            } catch (InterruptedException ignored) {
            }
            progressDialog.dismiss();
            // onDeleteDone is posted after the dialog is dismissed, whether or not the delete
            // succeeded.
            handler.post(onDeleteDone);
        }
    }

    // Used to perform a copy operation and update a progress dialog on the corresponding UI-thread.
    private class CopyTask extends Thread {
        private String sourcePath;
        private String destination;
        private ProgressDialog progressDialog;

        CopyTask(String source, String destination, ProgressDialog progressDialog) {
            this.sourcePath = source;
            this.destination = destination;
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            File file = new File(sourcePath);
            String baseName = file.getName();
            File copy = new File(destination + "/" + baseName);
            // Name clashes are avoided with a numeric prefix: if "x.txt" exists the copy becomes
            // "(2)x.txt", then "(3)x.txt", and so on.
            int num = 2;
            while (copy.exists()) {
                copy = new File(destination + "/(" + num + ")" + baseName);
                num++;
            }
            // An empty target is created first; if that fails the dialog closes and reportError
            // clears busy.
            boolean created = createFile(copy);
            if (!created) {
                progressDialog.dismiss();
                reportError("File error");
            } else {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(file);
                    out = new FileOutputStream(copy);
                    long totalSize = file.length();
                    long bytesRead = 0;
                    // Reads and writes go in 4 MB chunks, while progress is counted in 1 MB units.
                    int chunkSize = 4 * 1024 * 1024;
                    int divisor = 1024 * 1024;
                    byte[] buffer = new byte[chunkSize];
                    int read;
                    // The loop runs until the byte count reaches the size read at the start, or
                    // the file ends first; progress is shown in whole megabytes to match the
                    // dialog's maximum.
                    while (bytesRead < totalSize) {
                        read = in.read(buffer, 0, buffer.length);
                        if (read < 0) {
                            break;
                        }
                        bytesRead += read;
                        out.write(buffer, 0, read);
                        // Each chunk is flushed before progress is updated.
                        out.flush();
                        int progress = (int) (bytesRead / divisor);
                        progressDialog.setProgress(progress);
                    }
                } catch (IOException ex) {
                    // On a read or write error the streams close and busy is cleared via
                    // reportError; the partly written copy remains on disk.
                    closeStreams(in, out);
                    progressDialog.dismiss();
                    reportError("IO error");
                    return;
                }
                closeStreams(in, out);
                // Busy is cleared before the final progress update and pause, as in DeleteTask.
                setBusy(false);
                // Forces the bar to full, since truncated megabytes can fall short: a 0.5 MB file
                // ends at progress 0 against a maximum of 1.
                progressDialog.setProgress(progressDialog.getMax());
                try {
                    Thread.sleep(800);
                } catch (InterruptedException ignored) {
                }
                progressDialog.dismiss();
                // onPasteDone follows the dismissal, so the list can refresh to show the new copy.
                handler.post(onPasteDone);
            }
        }
    }
}
