/*
 * Runs a file browser screen that lists the folder at currentPath, sorted by name, in a drawer
 * layout. Tapping a folder enters it and Back climbs toward homePath, while tapping a file hands
 * it to another app. The drawer shows usage bars for phone storage and an optional SD card, and a
 * search walks homePath on a background thread. The file, folder and multi-selection helpers share
 * the activity's Handler and receive Runnables from it that save the list scroll state, restore
 * it, or reload and select a named entry. Every refresh goes through loadFiles, and each toolbar
 * action is refused while any helper reports it is busy.
 */
package com.dalnovan.file;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;

public class MainActivity extends AppCompatActivity
{
    /**
     * Handles a single file: its options dialog, its pending operation and its new name. It is
     * built in onCreate with save, restore and select callbacks.
     */
    private FileOperator fileActions;
    /**
     * Handles a single folder in the same way as fileActions. Its own select callbacks look up the
     * folder's name.
     */
    private FolderOperations folderActions;
    /**
     * Handles multi-selection work. Its only callback reloads the list at the top.
     */
    private FileTransferManager selectionActions;

    /**
     * The latest search thread, replaced on each search. onDestroy interrupts and joins it if it
     * is still alive.
     */
    private SearchTask searchTask;
    private MimeIntentHelper fileOpener;
    private FileListAdapter adapter;

    /**
     * Static because SearchTask reads it as MainActivity.homePath from its own thread. It is the
     * root that Back stops at, and selecting a storage switches it.
     */
    private static String homePath;
    private static String internalPath;
    /**
     * Null when no usable secondary storage was found. The SD card button and the second usage bar
     * check for null before using it.
     */
    private static String sdCardPath;
    /**
     * Folder currently listed. Every navigation step sets it before calling loadFiles.
     */
    private String currentPath;

    /**
     * Backing list of the adapter. loadFiles clears and refills it in place, so the adapter keeps
     * the same list object.
     */
    private ArrayList<File> files;
    private ListView listView;
    /**
     * One list state is pushed each time a folder is entered by tap, and Back pops it to return to
     * the parent's scroll position.
     */
    private Stack<Parcelable> scrollStack;
    /**
     * Filled by the save-state task that the file and folder helpers run, and read back when
     * loadFiles gets -3.
     */
    private Parcelable savedListState;

    private Typeface typeface;
    private DecimalFormat sizeFormat;
    private Context context;
    /**
     * Created in onCreate on the main thread, so anything posted to it, including posts from
     * SearchTask, runs on the UI thread.
     */
    private Handler handler;

    private AdView adView;

    /**
     * Passed to FileTransferManager, which gets a plain reload at the top of the list.
     */
    private Runnable createReloadTask()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                loadFiles(0);
            }
        };
    }

    /**
     * Builds the search-results picker. Picking an entry jumps to its parent folder and selects
     * the entry's row there.
     */
    private AlertDialog buildResultsDialog(ArrayList<File> matches)
    {
        File[] sorted = new File[matches.size()];

        for (int i = 0; i < matches.size(); i++)
        {
            sorted[i] = matches.get(i);
        }

        // Sorts by file name only, not by path. Object sorts in Arrays.sort are stable, so files
        // with the same name from different folders keep the order the walk found them in.
        Arrays.sort(sorted, new Comparator<File>()
        {
            @Override
            public int compare(File a, File b)
            {
                return compareByName(a, b);
            }

            public int compareByName(File a, File b)
            {
                return a.getName().compareTo(b.getName());
            }
        });

        CharSequence[] labels = new CharSequence[matches.size()];

        for (int j = 0; j < matches.size(); j++)
        {
            labels[j] = sorted[j].getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setItems(labels, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // sorted is indexed with the same order the labels were built in, so which maps
                // straight back to the chosen file.
                File selected = sorted[which];
                dialog.dismiss();

                // currentPath is set before indexOfFile because that method lists currentPath to
                // find the row.
                currentPath = selected.getParent();
                int position = indexOfFile(selected.getName());
                loadFiles(position);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // Converts 10 dp into pixels for the title padding. For example, at density 2.0 pad is 20
        // px.
        float density = context.getResources().getDisplayMetrics().density;
        TextView header = new TextView(context);
        int pad = (int) (10 * density);

        header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        header.setGravity(Gravity.CENTER);
        header.setBackgroundColor(Color.rgb(2, 136, 209));
        header.setTextColor(Color.WHITE);
        header.setPadding(pad, pad, pad, pad);
        header.setText("Search Results");
        header.setTypeface(typeface);

        dialog.setCustomTitle(header);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Picks the unit from binary thresholds and shows at most one decimal through sizeFormat
     * "#.#". For example, 1536 bytes gives 1536 / 1024 = 1.5 KB, and 5368709120 gives 5 GB. Values
     * below 1024, negatives included, print as raw bytes. A value of exactly 1099511627776 still
     * takes the GB branch and reads "1024 GB". Anything larger returns the fixed " > 1 TB" text.
     */
    private String formatSize(long bytes)
    {
        if (bytes < 1024)
        {
            return Long.toString(bytes) + " B";
        }

        if (bytes >= 1024 && bytes < 1048576)
        {
            return sizeFormat.format(bytes / 1024d) + " KB";
        }

        if (bytes >= 1048576 && bytes < 1073741824)
        {
            return sizeFormat.format(bytes / 1048576d) + " MB";
        }

        if (bytes >= 1073741824 && bytes <= 1099511627776L)
        {
            return sizeFormat.format(bytes / 1073741824d) + " GB";
        }

        return " > 1 TB";
    }

    /**
     * Lets the search thread show a toast by posting this to handler, which runs it on the UI
     * thread.
     */
    private Runnable createToastTask(final String message)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Posted by the search thread so that the dialog is created and shown on the UI thread.
     */
    private Runnable createShowResultsTask(final ArrayList<File> matches)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                buildResultsDialog(matches).show();
            }
        };
    }

    /**
     * Mode 1 colours the phone storage row as active and the SD card row as plain, and mode 2 does
     * the reverse. Any other value changes nothing.
     */
    private void highlightStorage(int mode)
    {
        int highlight = getResources().getColor(R.color.colorMenu1);
        int plain = getResources().getColor(R.color.colorMenu2);

        if (mode == 1)
        {
            findViewById(R.id.storage1).setBackgroundColor(highlight);
            findViewById(R.id.image1).setBackgroundColor(highlight);
            findViewById(R.id.storage1_title).setBackgroundColor(highlight);
            findViewById(R.id.seekbar1).setBackgroundColor(highlight);
            findViewById(R.id.storage1_stats1).setBackgroundColor(highlight);
            findViewById(R.id.storage1_stats2).setBackgroundColor(highlight);
            findViewById(R.id.storage2).setBackgroundColor(plain);
            findViewById(R.id.image2).setBackgroundColor(plain);
            findViewById(R.id.storage2_title).setBackgroundColor(plain);
            findViewById(R.id.seekbar2).setBackgroundColor(plain);
            findViewById(R.id.storage2_stats1).setBackgroundColor(plain);
            findViewById(R.id.storage2_stats2).setBackgroundColor(plain);
        }
        else if (mode == 2)
        {
            findViewById(R.id.storage1).setBackgroundColor(plain);
            findViewById(R.id.image1).setBackgroundColor(plain);
            findViewById(R.id.storage1_title).setBackgroundColor(plain);
            findViewById(R.id.seekbar1).setBackgroundColor(plain);
            findViewById(R.id.storage1_stats1).setBackgroundColor(plain);
            findViewById(R.id.storage1_stats2).setBackgroundColor(plain);
            findViewById(R.id.storage2).setBackgroundColor(highlight);
            findViewById(R.id.image2).setBackgroundColor(highlight);
            findViewById(R.id.storage2_title).setBackgroundColor(highlight);
            findViewById(R.id.seekbar2).setBackgroundColor(highlight);
            findViewById(R.id.storage2_stats1).setBackgroundColor(highlight);
            findViewById(R.id.storage2_stats2).setBackgroundColor(highlight);
        }
    }

    /**
     * Returns the position of name in currentPath using the same name sort as loadFiles, so the
     * index matches the list row. Returns 0 when the name is missing or the folder is unreadable.
     */
    private int indexOfFile(String name)
    {
        // Lists the folder fresh from disk rather than using files. This is why callers set
        // currentPath first.
        File root = new File(currentPath);
        File[] sorted = root.listFiles();

        // unreadable folders list as null
        if (sorted == null)
        {
            return 0;
        }

        Arrays.sort(sorted, new Comparator<File>()
        {
            @Override
            public int compare(File f1, File f2)
            {
                return compareByName(f1, f2);
            }

            public int compareByName(File f1, File f2)
            {
                return f1.getName().compareTo(f2.getName());
            }
        });

        for (int i = 0; i < sorted.length; i++)
        {
            if (sorted[i].getName().equals(name))
                return i;
        }

        return 0;
    }

    // target: list position to select, -1 restores the state pushed when entering a folder,
    // -3 restores the state saved before a file operation
    private void loadFiles(int target)
    {
        // Cleared first and shown, so the list is empty whenever the folder is missing or an
        // exception occurs.
        files.clear();
        adapter.notifyDataSetChanged();
        File dir = new File(currentPath);

        try
        {
            if (dir.exists())
            {
                File[] children = dir.listFiles();

                if (children.length == 0)
                {
                    String name = dir.getName();
                    Toast.makeText(context, name, Toast.LENGTH_SHORT).show();

                    adapter.clearSelection();
                    adapter.notifyDataSetChanged();
                    listView.setSelection(0);
                }
                else
                {
                    // String.compareTo orders by character value, so upper case comes before lower
                    // case. For example, "Zeta" is listed above "alpha". indexOfFile uses the same
                    // order so its positions match these rows.
                    Arrays.sort(children, new Comparator<File>()
                    {
                        @Override
                        public int compare(File f1, File f2)
                        {
                            return compareByName(f1, f2);
                        }

                        public int compareByName(File f1, File f2)
                        {
                            return f1.getName().compareTo(f2.getName());
                        }
                    });

                    for (int i = 0; i < children.length; i++)
                    {
                        files.add(children[i]);
                    }

                    // Selection is cleared on every reload, so marks never carry across folders or
                    // operations.
                    adapter.clearSelection();
                    adapter.notifyDataSetChanged();

                    // When -1 arrives with an empty stack, or -3 arrives with no saved state,
                    // control reaches setSelection with the negative value itself.
                    if (target == -1 && !scrollStack.isEmpty())
                    {
                        listView.onRestoreInstanceState(scrollStack.pop());
                    }
                    else if (target == -3 && savedListState != null)
                    {
                        listView.onRestoreInstanceState(savedListState);
                    }
                    else
                    {
                        listView.setSelection(target);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Toast.makeText(this, "error occurred", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run after detectSecondaryStorage, because the highlight choice and updateStorageStats
     * both read sdCardPath.
     */
    private void setupStorageWidgets()
    {
        SeekBar seek1 = findViewById(R.id.seekbar1);
        // The seek bars serve only as usage meters. With no thumb, and with onTouch returning true
        // to consume every touch, the user cannot drag them.
        seek1.setThumb(null);
        seek1.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        SeekBar seek2 = findViewById(R.id.seekbar2);
        seek2.setThumb(null);
        seek2.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        // A null sdCardPath makes equals return false, so with no SD card only the phone row can
        // be highlighted.
        if (homePath.equals(internalPath))
        {
            highlightStorage(1);
        }
        else if (homePath.equals(sdCardPath))
        {
            highlightStorage(2);
        }

        updateStorageStats();
        LinearLayout storage1Btn = findViewById(R.id.storage1);
        LinearLayout storage2Btn = findViewById(R.id.storage2);

        storage1Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectInternalStorage();
            }
        });

        storage2Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectSdCardStorage();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Only the opened event is used. It recomputes usage each time the drawer opens, so the
        // figures follow file operations.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View view, float offset)
            {
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                updateStorageStats();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
            }

            @Override
            public void onDrawerStateChanged(int status)
            {
            }
        });
    }

    /**
     * Used bytes are total minus available blocks times block size. For example, 64 GB total with
     * 16 GB available gives 48 GB used and (int)(0.75 * 100) = 75 %. If total is 0 the division
     * yields NaN, which casts to 0 %. The cast truncates, so 99.9 % shows as 99.
     */
    private void updateStorageStats()
    {
        StatFs fs1 = new StatFs(internalPath);
        long total1 = fs1.getTotalBytes();
        long blockBytes1 = fs1.getBlockSizeLong();
        long available1 = fs1.getAvailableBlocksLong();
        long used1 = total1 - available1 * blockBytes1;
        int usagePercent1 = (int) ((double) used1 / total1 * 100);

        TextView storage1Stats1 = findViewById(R.id.storage1_stats1);
        TextView storage1Stats2 = findViewById(R.id.storage1_stats2);
        storage1Stats1.setText("Total : " + formatSize(total1));
        storage1Stats2.setText("Used : " + formatSize(used1) + "  (" + usagePercent1 + " %)");

        SeekBar progress1 = findViewById(R.id.seekbar1);
        progress1.setProgress(usagePercent1);

        if (sdCardPath != null)
        {
            StatFs fs2 = new StatFs(sdCardPath);
            long total2 = fs2.getTotalBytes();
            long blockBytes2 = fs2.getBlockSizeLong();
            long available2 = fs2.getAvailableBlocksLong();
            long used2 = total2 - available2 * blockBytes2;
            int usagePercent2 = (int) ((double) used2 / total2 * 100);

            TextView storage2Stats1 = findViewById(R.id.storage2_stats1);
            TextView storage2Stats2 = findViewById(R.id.storage2_stats2);
            storage2Stats1.setText("Total : " + formatSize(total2));
            storage2Stats2.setText("Used : " + formatSize(used2) + "  (" + usagePercent2 + " %)");

            SeekBar progress2 = findViewById(R.id.seekbar2);
            progress2.setProgress(usagePercent2);
        }
    }

    /**
     * Both listeners rebuild the path from the row's displayed name instead of position, so the
     * fileName view must hold the exact file name.
     */
    private void setupListeners()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                TextView label = view.findViewById(R.id.fileName);
                String name = label.getText().toString();
                String fullPath = currentPath + "/" + name;
                File target = new File(fullPath);

                if (target.exists())
                {
                    if (target.isFile())
                    {
                        Uri fileUri = Uri.fromFile(target);
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                        fileOpener.applyMimeType(fileUri, target, launchIntent);

                        try
                        {
                            startActivity(launchIntent);
                        }
                        catch (ActivityNotFoundException e1)
                        {
                            launchIntent.setDataAndType(fileUri, "*/*");

                            try
                            {
                                startActivity(launchIntent);
                            }
                            catch (ActivityNotFoundException e2)
                            {
                                Toast.makeText(context, "No app found", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else if (target.isDirectory())
                    {
                        // Saves the parent's scroll state before leaving, so Back can restore it
                        // through loadFiles(-1).
                        scrollStack.push(listView.onSaveInstanceState());
                        currentPath = fullPath;
                        loadFiles(0);
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                TextView label = view.findViewById(R.id.fileName);
                String name = label.getText().toString();
                String fullPath = currentPath + "/" + name;
                File target = new File(fullPath);

                if (target.exists())
                {
                    // With more than one entry selected, a long press on any row opens the batch
                    // dialog for the whole selection, whatever row was pressed.
                    if (adapter.getSelectedCount() > 1)
                    {
                        selectionActions.buildActionDialog(adapter.getSelectedNames(), currentPath).show();
                    }
                    else if (target.isFile())
                    {
                        fileActions.createOptionsDialog(fullPath).show();
                    }
                    else if (target.isDirectory())
                    {
                        folderActions.buildInfoDialog(fullPath).show();
                    }
                }

                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });
    }

    /**
     * Reads the SECONDARY_STORAGE environment variable and keeps it only if it exists, is readable
     * and writable, and differs from internalPath. Every other outcome, including an exception,
     * leaves sdCardPath null.
     */
    private void detectSecondaryStorage()
    {
        try
        {
            String secPath = System.getenv("SECONDARY_STORAGE");

            if (secPath != null)
            {
                File secDir = new File(secPath);

                if (secDir.exists() && secDir.canRead() && secDir.canWrite())
                {
                    if (secPath.equals(internalPath))
                    {
                        clearSecondaryStorage();
                    }
                    else
                    {
                        sdCardPath = secPath;
                    }
                }
                else
                {
                    clearSecondaryStorage();
                }
            }
            else
            {
                clearSecondaryStorage();
            }
        }
        catch (Exception e)
        {
            clearSecondaryStorage();
        }
    }

    private void clearSecondaryStorage()
    {
        sdCardPath = null;
    }

    /**
     * True while any of the three helpers has work running. The toolbar buttons do nothing in that
     * case.
     */
    private boolean isAnyOperationBusy()
    {
        if (fileActions.isBusy() || folderActions.isBusy() || selectionActions.isBusy())
        {
            return true;
        }

        return false;
    }

    /**
     * Builds the query dialog. Confirm starts a search only for a non-empty query, and both
     * buttons dismiss the dialog.
     */
    private AlertDialog buildSearchDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (10 * density);
        final EditText input = new EditText(context);

        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        input.setPadding(pad, pad, pad, pad);
        input.setGravity(Gravity.CENTER);

        // Posted so focus and the soft keyboard are requested after the EditText is attached to
        // the shown dialog.
        input.post(new Runnable()
        {
            @Override
            public void run()
            {
                input.setFocusableInTouchMode(true);
                input.requestFocusFromTouch();

                InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        });

        builder.setView(input);

        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String query = input.getText().toString();

                if (!query.equals(""))
                {
                    startSearch(query);
                }

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        TextView header = new TextView(context);

        header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        header.setGravity(Gravity.CENTER);
        header.setBackgroundColor(Color.rgb(2, 136, 209));
        header.setTextColor(Color.WHITE);
        header.setPadding(pad, pad, pad, pad);
        header.setText("Search");
        header.setTypeface(typeface);

        dialog.setCustomTitle(header);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Handed to both the file and folder helpers, which both share savedListState through it.
     */
    private Runnable createSaveStateTask()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                savedListState = listView.onSaveInstanceState();
            }
        };
    }

    private Runnable createRestoreStateTask()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                loadFiles(-3);
            }
        };
    }

    /**
     * Looks up the name the file helper reports as new in currentPath, then reloads with that row
     * selected. A name that is not found falls back to position 0.
     */
    private Runnable createSelectFileTask()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                String newFileName = fileActions.getNewName();
                int index = indexOfFile(newFileName);
                loadFiles(index);
            }
        };
    }

    private Runnable createSelectFolderTask()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                String newFolderName = folderActions.getNewName();
                int index = indexOfFile(newFolderName);
                loadFiles(index);
            }
        };
    }

    /**
     * Keeps only the last path segment. For example, "/storage/emulated/0/Docs/a.txt" yields
     * "a.txt", which is then looked for in currentPath, not in the source folder.
     */
    private Runnable createSelectFilePathTask()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                String filePath = fileActions.getSourcePath();
                String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                int index = indexOfFile(fileName);
                loadFiles(index);
            }
        };
    }

    private Runnable createSelectFolderPathTask()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                String folderPath = folderActions.getSourcePath();
                String folderName = folderPath.substring(folderPath.lastIndexOf('/') + 1);
                int index = indexOfFile(folderName);
                loadFiles(index);
            }
        };
    }

    public void OnAddButton(View view)
    {
        if (isAnyOperationBusy() == false)
        {
            folderActions.showCreateFolderDialog(currentPath);
        }
    }

    /**
     * Finishes whichever pending operation started most recently. A start time of 0 is treated as
     * nothing pending, and when all three are 0 the user is asked to pick something.
     */
    public void OnCompleteButton(View view)
    {
        if (isAnyOperationBusy() == false)
        {
            long fileTime = fileActions.getLastOpTime();
            long folderTime = folderActions.getStartTime();
            long selectionTime = selectionActions.getStartTime();

            if (fileTime == 0 && folderTime == 0 && selectionTime == 0)
            {
                Toast.makeText(this, "Select file/folder", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // the most recently started pending operation is completed
                long fileAge = SystemClock.elapsedRealtime() - fileTime;
                long folderAge = SystemClock.elapsedRealtime() - folderTime;
                long selectionAge = SystemClock.elapsedRealtime() - selectionTime;

                if (fileAge < folderAge && fileAge < selectionAge)
                {
                    fileActions.performPending(homePath, currentPath);
                }
                else if (folderAge < fileAge && folderAge < selectionAge)
                {
                    folderActions.executePending(homePath, currentPath);
                }
                else if (selectionAge < fileAge && selectionAge < folderAge)
                {
                    selectionActions.resumeOperation(homePath, currentPath);
                }
            }
        }
    }

    public void OnHomeButton(View view)
    {
        if (isAnyOperationBusy() == false)
        {
            currentPath = homePath;
            loadFiles(0);
        }
    }

    public void OnSearchButton(View view)
    {
        if (isAnyOperationBusy() == false)
        {
            AlertDialog searchDialog = buildSearchDialog();
            searchDialog.show();
        }
    }

    /**
     * The dialog cannot be cancelled by the user, and SearchTask dismisses it when the walk is
     * done.
     */
    public void startSearch(String query)
    {
        ProgressDialog progress = ProgressDialog.show(context, "Searching", "", true);
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);
        searchTask = new SearchTask(query, progress);
        searchTask.start();
    }

    /**
     * The switch of homePath and currentPath is skipped while any helper is busy. The drawer still
     * closes and the list reloads in the current folder.
     */
    public void selectInternalStorage()
    {
        if (fileActions.isBusy() == false && folderActions.isBusy() == false && selectionActions.isBusy() == false)
        {
            homePath = internalPath;
            currentPath = internalPath;
            Toast.makeText(this, "Phone", Toast.LENGTH_SHORT).show();
            highlightStorage(1);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        loadFiles(0);
    }

    /**
     * Shows a toast when no SD card was detected. Otherwise it mirrors selectInternalStorage,
     * including closing the drawer and reloading either way.
     */
    public void selectSdCardStorage()
    {
        if (sdCardPath == null)
        {
            Toast.makeText(context, "SD Card not found", Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (fileActions.isBusy() == false && folderActions.isBusy() == false && selectionActions.isBusy() == false)
            {
                homePath = sdCardPath;
                currentPath = sdCardPath;
                Toast.makeText(this, "SD Card", Toast.LENGTH_SHORT).show();
                highlightStorage(2);
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        loadFiles(0);
    }

    /**
     * The first Back closes an open drawer. Below homePath it climbs one level and restores the
     * state saved when that level was entered. At homePath it leaves the activity as usual.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(Gravity.START))
        {
            drawer.closeDrawer(Gravity.START);
            return;
        }

        if (!currentPath.equals(homePath))
        {
            File current = new File(currentPath);
            currentPath = current.getParent();
            loadFiles(-1);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here. sdCardPath is detected before the storage widgets read it, and
     * currentPath is set before the first loadFiles. The listeners are attached before the adapter
     * exists, but they only touch it when clicked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        context = this;
        listView = findViewById(R.id.listView);
        setupListeners();

        files = new ArrayList<File>();
        adapter = new FileListAdapter(this, files);
        listView.setAdapter(adapter);

        scrollStack = new Stack<Parcelable>();
        fileOpener = new MimeIntentHelper();

        handler = new Handler();
        adapter.setHandler(handler);

        sizeFormat = new DecimalFormat("#.#");
        typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        // homePath and internalPath both start as primary external storage, so the phone row is
        // highlighted first.
        homePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        detectSecondaryStorage();
        setupStorageWidgets();

        // Each helper gets its own save and restore Runnable instances, but all of them act on the
        // same savedListState and list.
        fileActions = new FileOperator(this, handler, createSaveStateTask(), createRestoreStateTask(), createSelectFileTask(), createSelectFilePathTask());
        folderActions = new FolderOperations(this, handler, createSaveStateTask(), createRestoreStateTask(), createSelectFolderTask(), createSelectFolderPathTask());
        selectionActions = new FileTransferManager(this, handler, createReloadTask());

        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        loadFiles(0);

        adView = findViewById(R.id.adView);
        AdRequest ad = new AdRequest.Builder().build();
        adView.loadAd(ad);
    }

    @Override
    public void onDestroy()
    {
        if (adView != null)
        {
            adView.destroy();
        }

        // A running search is stopped here, not at pause, so leaving the app never waits for the
        // walk; what it posts on its way out is dropped with the activity.
        if (searchTask != null && searchTask.isAlive())
        {
            searchTask.interrupt();
            boolean waiting = true;

            // join is retried on interrupt; the destroy only continues once the search thread has
            // really ended.
            while (waiting)
            {
                try
                {
                    searchTask.join();
                    waiting = false;
                }
                catch (InterruptedException e)
                {
                }
            }

            handler.removeCallbacksAndMessages(null);
        }

        adapter.shutdownExecutor();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if (adView != null)
        {
            adView.pause();
        }

        // Blocks the UI thread until pending file, folder and paste work finish, so none of them
        // post back to a paused activity. A running search goes on and shows its results.
        fileActions.waitForTasks();
        folderActions.joinTasks();
        selectionActions.waitForTasks();

        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        loadFiles(0);
    }

    /**
     * Walks homePath depth-first with an explicit stack and collects every file and folder whose
     * lower-cased name contains the lower-cased query. It then posts a count toast and the results
     * dialog to the UI thread.
     */
    private class SearchTask extends Thread
    {
        private ArrayList<File> results;
        private String query;
        private ProgressDialog progressDialog;

        public SearchTask(String query, ProgressDialog progressDialog)
        {
            this.query = query;
            this.progressDialog = progressDialog;
        }

        @Override
        public void run()
        {
            results = new ArrayList<File>();
            String needle = query.toLowerCase();
            int matchCount = 0;

            // Read once at start, so switching storage during a walk does not change what is
            // searched.
            File haystack = new File(MainActivity.homePath);

            if (haystack.exists())
            {
                Stack<File> dirStack = new Stack<File>();
                dirStack.add(haystack);

                // An interrupt from onDestroy ends the walk early.
                while (!dirStack.isEmpty() && !isInterrupted())
                {
                    File dir = dirStack.pop();
                    File[] children = dir.listFiles();

                    // unreadable folders list as null
                    if (children == null)
                    {
                        continue;
                    }

                    for (int i = 0; i < children.length; i++)
                    {
                        File child = children[i];

                        // A folder is both checked as a match and pushed to be walked, so matches
                        // inside a matching folder are also found.
                        if (child.isDirectory())
                        {
                            String childName = child.getName();

                            if (childName.toLowerCase().contains(needle))
                            {
                                results.add(child);
                                matchCount++;
                            }

                            dirStack.push(child);
                        }
                        else if (child.isFile())
                        {
                            String childName = child.getName();

                            if (childName.toLowerCase().contains(needle))
                            {
                                results.add(child);
                                matchCount++;
                            }
                        }
                    }
                }
            }

            try
            {
                // Waits 800 ms after the walk, which keeps the progress dialog on screen even for
                // quick searches. An interrupt cuts the wait short.
                Thread.sleep(800);
            }
            catch (InterruptedException e)
            {
            }

            progressDialog.dismiss();

            // matchCount always equals results.size(). The branches only pick the wording, for
            // example "1 item found" or "7 items found".
            if (matchCount == 0)
            {
                handler.post(createToastTask("No items found"));
            }
            else if (matchCount == 1)
            {
                handler.post(createToastTask("1 item found"));
            }
            else if (matchCount > 1)
            {
                handler.post(createToastTask(matchCount + " items found"));
            }

            // Posted even when there are no matches, which then shows a results dialog with no
            // entries.
            handler.post(createShowResultsTask(results));
        }
    }
}
