package com.dalnovan.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class FileListAdapter extends BaseAdapter {

    private ArrayList<File> files;
    private ArrayList<String> selectedNames;
    private DecimalFormat sizeFormat;
    private HashMap<String, Integer> extensionTypes;
    private HashMap<String, Bitmap> thumbnailCache;
    private ThreadPoolExecutor executor;
    private Context context;
    private Handler handler;

    // Constructor: Create executor, thread pool, thumbnail hash map and data array.
    public FileListAdapter(Context context, ArrayList<File> list) {
        this.context = context;
        files = list;
        selectedNames = new ArrayList<>();
        ThreadFactory factory = Executors.defaultThreadFactory();
        // The pool keeps 20 threads and a queue of one slot; once both are full, further thumbnail
        // jobs go to DropRejectedHandler and are discarded, so a row keeps its placeholder icon
        // until it is redrawn.
        executor = new ThreadPoolExecutor(20, 20, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), factory, new DropRejectedHandler());
        sizeFormat = new DecimalFormat("#.#");
        extensionTypes = new HashMap<>();
        registerExtensionTypes();
        thumbnailCache = new HashMap<>();
    }

    // Format the size of a file based on the number of bytes.
    private String formatSize(long bytes) {
        double d = bytes;
        String value;
        if (d < 1024) {
            value = Long.toString(bytes) + " B";
        } else if (d >= 1024 && d < (1024 * 1024)) {
            value = sizeFormat.format(d / 1024) + " KB";
        } else if (d >= (1024 * 1024) && d < (1024 * 1024 * 1024)) {
            value = sizeFormat.format(d / (1024 * 1024)) + " MB";
        } else if (d >= (1024 * 1024 * 1024) && d <= (1024.0 * 1024 * 1024 * 1024)) {
            value = sizeFormat.format(d / (1024 * 1024 * 1024)) + " GB";
        } else {
            value = " > 1 TB";
        }
        return value;
    }

    // Return a string representing the size of the specified file or directory.
    // The size of a file is human-readable and assume values of B, KB, MB, GB or TB.
    // The fields of a directory contains the number of subdirectories and/or files.
    private String describeFile(File file) {
        String desc = "";
        if (file.isFile()) {
            desc = formatSize(file.length());
        } else if (file.isDirectory()) {
            // listFiles returns null for an unreadable folder, which gets no summary.
            File[] children = file.listFiles();
            if (children != null) {
                desc = summarizeFolder(children);
            }
        }
        return desc;
    }

    // Return the file extension.
    // Empty string is returned if extension does not exist.
    private String getExtension(String fileName) {
        int pos = -1;
        // The loop stops before index 0, so a leading dot as in ".profile" is not an extension and
        // yields an empty string; a trailing dot also yields empty.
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

    /*  Return a summary of the specified folder in a string.
        The returned value will contain the number of folders and files:
        No folders/files: Returns "empty".
        Contains only folders: Returns number of folders.
        Contains only files: Returns number of files.
        Contains both folders and files: Returns number of folders and files.
        Correct singular/plural forms of folder/folders and file/files is considered.
     */
    private String summarizeFolder(File[] children) {
        int numDirs = 0;
        int numFiles = 0;
        // Entries that are neither directory nor file are not counted, so a folder holding only
        // those reads as "empty".
        for (int i = 0; i < children.length; i++) {
            if (children[i].isDirectory()) {
                numDirs++;
            } else if (children[i].isFile()) {
                numFiles++;
            }
        }
        String folders = (numDirs == 1) ? "folder" : "folders";
        String files = (numFiles == 1) ? "file" : "files";
        String summary = "empty";
        if (numDirs > 0 && numFiles > 0) {
            summary = numDirs + " " + folders + ",  " + numFiles + " " + files;
        } else if (numDirs > 0 && numFiles == 0) {
            summary = numDirs + " " + folders;
        } else if (numDirs == 0 && numFiles > 0) {
            summary = numFiles + " " + files;
        }
        return summary;
    }

    // Load the thumbnail into the specified image view for the image file at the specified location.
    // This method is synchronized, as the pool threads fill the cache.
    private synchronized void loadThumbnail(ImageView imageView, String fullPath, ViewGroup listView) {
        // The cache is wiped whole once it holds more than 100 entries, bounding memory at the
        // cost of reloading every visible thumbnail.
        if (thumbnailCache.size() > 100) {
            thumbnailCache.clear();
        }
        if (thumbnailCache.containsKey(fullPath)) {
            imageView.setImageBitmap(getThumbnail(fullPath));
        } else {
            File file = new File(fullPath);
            // The active-count check and the bounded queue together keep fast scrolling from
            // piling up decode jobs.
            if (file.exists() && executor.getActiveCount() < 20) {
                executor.execute(new ThumbnailLoader(fullPath, listView));
            }
            // The placeholder is set right away; the real bitmap arrives later through the
            // handler, so setHandler must be called before any photo row is shown.
            imageView.setImageResource(R.drawable.icon_photo);
        }
    }

    // Put the specified thumbnail into the hash map, consisting of pairs (path, thumbnail).
    // This method is synchronized.
    private synchronized void putThumbnail(String fullPath, Bitmap bitmap) {
        thumbnailCache.put(fullPath, bitmap);
    }

    // Returns an integer representing the file type.
    // 0 is folder, 1 is audio, 2 is video, 3 is photo, 4 is blue file, 5 is green file.
    // 6 is orange file, 7 is red file, 8 is gray file, 9 is android application and
    // 10 is unknown file.
    private int getFileType(File file) {
        int type;
        if (file.isDirectory()) {
            type = 0; // Folders
        } else {
            String ext = getExtension(file.getName()).toLowerCase(Locale.ROOT);
            if (extensionTypes.containsKey(ext)) {
                type = extensionTypes.get(ext);
            } else {
                type = 10; // Unknown file
            }
        }
        return type;
    }

    // Return the thumbnail from the hash map with the specified key. This method is synchronized.
    private synchronized Bitmap getThumbnail(String key) {
        return thumbnailCache.get(key);
    }

    // All extensions must be lower case.
    private void registerExtensionTypes() {
        // Music file extensions.
        extensionTypes.put("mp3", 1);
        extensionTypes.put("wav", 1);
        extensionTypes.put("mid", 1);
        extensionTypes.put("ogg", 1);
        extensionTypes.put("aif", 1);
        extensionTypes.put("flac", 1);
        extensionTypes.put("wma", 1);
        // Video file extensions.
        extensionTypes.put("avi", 2);
        extensionTypes.put("mp4", 2);
        extensionTypes.put("mpeg", 2);
        extensionTypes.put("mpg", 2);
        extensionTypes.put("mov", 2);
        extensionTypes.put("3gp", 2);
        extensionTypes.put("wmv", 2);
        // Photo file extensions.
        extensionTypes.put("png", 3);
        extensionTypes.put("jpg", 3);
        extensionTypes.put("jpeg", 3);
        extensionTypes.put("bmp", 3);
        extensionTypes.put("gif", 3);
        extensionTypes.put("tif", 3);
        // Blue file extensions.
        extensionTypes.put("doc", 4);
        extensionTypes.put("docx", 4);
        extensionTypes.put("rtf", 4);
        // Green file extensions.
        extensionTypes.put("xls", 5);
        extensionTypes.put("xlsx", 5);
        // Orange file extensions.
        extensionTypes.put("ppt", 6);
        extensionTypes.put("pptx", 6);
        // Red file extensions.
        extensionTypes.put("pdf", 7);
        // Gray file extensions.
        extensionTypes.put("txt", 8);
        extensionTypes.put("html", 8);
        extensionTypes.put("xml", 8);
        // Android file extension.
        extensionTypes.put("apk", 9);
    }

    protected void shutdownExecutor() {
        executor.shutdown();
    }

    protected void setHandler(Handler handler) {
        this.handler = handler;
    }

    protected void clearSelection() {
        selectedNames.clear();
    }

    protected int getSelectedCount() {
        return selectedNames.size();
    }

    /**
     * The live list is returned, so changes by the caller alter this adapter's selection directly.
     */
    protected ArrayList<String> getSelectedNames() {
        return selectedNames;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; callers read files through the list passed to the
        // constructor instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ItemViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.file_item_view, parent, false);
            viewHolder = new ItemViewHolder();
            viewHolder.icon = convertView.findViewById(R.id.icon);
            viewHolder.name = convertView.findViewById(R.id.fileName);
            viewHolder.size = convertView.findViewById(R.id.fileSize);
            viewHolder.checkBox = convertView.findViewById(R.id.fileCheckBox);
            convertView.setTag(viewHolder);
            StateListDrawable selectedDrawable = new StateListDrawable();
            selectedDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(211, 211, 211)));
            selectedDrawable.addState(new int[]{}, new ColorDrawable(Color.rgb(238, 238, 238)));
            convertView.setBackground(selectedDrawable);
        } else {
            viewHolder = (ItemViewHolder) convertView.getTag();
        }
        final File file = files.get(position);
        final String fileName = file.getName();
        TextView textView = viewHolder.name;
        textView.setTextColor(Color.rgb(80, 80, 80));
        textView.setText(fileName);
        String fileSize = describeFile(file);
        textView = viewHolder.size;
        textView.setTextColor(Color.rgb(110, 110, 110));
        textView.setText(fileSize);
        final String currentDir = file.getParent();
        int fileType = getFileType(file);
        ImageView icon = viewHolder.icon;
        CheckBox checkBox = viewHolder.checkBox;
        // Reset first because the row view may be recycled from another file; the loop below
        // re-checks it only if its name is selected.
        checkBox.setChecked(false);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean exist = false;
                for (int i = 0; i < selectedNames.size(); i++) {
                    // Selection is kept by base name only, so files with the same name in
                    // different folders share one checked state.
                    if (selectedNames.get(i).equals(fileName)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    selectedNames.add(fileName);
                } else {
                    selectedNames.remove(fileName);
                }
            }
        });
        if (selectedNames.size() > 0) {
            for (int i = 0; i < selectedNames.size(); i++) {
                if (selectedNames.get(i).equals(fileName)) {
                    checkBox.setChecked(true);
                    break;
                }
            }
        }
        String fullPath;
        switch (fileType) {
            // Folder file.
            case 0: {
                icon.setImageResource(R.drawable.icon_folder);
                break;
            }
            // Audio file.
            case 1: {
                icon.setImageResource(R.drawable.icon_audio);
                break;
            }
            // Video file.
            case 2: {
                icon.setImageResource(R.drawable.icon_video);
                break;
            }
            // Photo file.
            case 3: {
                fullPath = currentDir + "/" + fileName;
                String lowerPath = fullPath.toLowerCase(Locale.ROOT);
                // Only these endings, in any case, get thumbnails; gif and tif photos keep the
                // generic icon.
                if (lowerPath.endsWith("jpg") || lowerPath.endsWith("jpeg") || lowerPath.endsWith("png") || lowerPath.endsWith("bmp")) {
                    loadThumbnail(icon, fullPath, parent);
                } else {
                    icon.setImageResource(R.drawable.icon_photo);
                }
                break;
            }
            // Blue file.
            case 4: {
                icon.setImageResource(R.drawable.icon_blue);
                break;
            }
            // Green file.
            case 5: {
                icon.setImageResource(R.drawable.icon_green);
                break;
            }
            // Orange file.
            case 6: {
                icon.setImageResource(R.drawable.icon_orange);
                break;
            }
            // Red file.
            case 7: {
                icon.setImageResource(R.drawable.icon_red);
                break;
            }
            // Gray file.
            case 8: {
                icon.setImageResource(R.drawable.icon_gray);
                break;
            }
            // Android file.
            case 9: {
                icon.setImageResource(R.drawable.icon_apk);
                break;
            }
            // Unknown file.
            case 10: {
                icon.setImageResource(R.drawable.icon_unknown);
                break;
            }
            default: {
                icon.setImageResource(R.drawable.icon_unknown);
            }
        }
        return convertView;
    }

    private static class ItemViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView size;
        public CheckBox checkBox;
    }

    // Used for executor in order to load thumbnails asynchronously.
    private class ThumbnailLoader extends Thread {

        private String path;
        private ViewGroup listViewGroup;

        ThumbnailLoader(String path, ViewGroup listViewGroup) {
            this.path = path; // Specifies the path of the image file.
            this.listViewGroup = listViewGroup; // Specifies the view group relative to the list view.
        }

        // Create runnable thread used to update the image view using a Handler object.
        private Runnable createUpdater(final Bitmap bitmap, final ViewGroup listGroup, final String imagePath) {
            return new Runnable() {
                @Override
                public void run() {
                    int count = listGroup.getChildCount();
                    for (int i = 0; i < count; i++) {
                        ItemViewHolder viewHolder = (ItemViewHolder) listGroup.getChildAt(i).getTag();
                        // Rows are matched by the displayed name, not the full path, so two files
                        // with the same name in the list would both be candidates; only the first
                        // visible match is updated, and recycled rows that now show another file
                        // are skipped.
                        if (viewHolder.name.getText().toString().equals(imagePath.substring(imagePath.lastIndexOf('/') + 1))) {
                            viewHolder.icon.setImageBitmap(bitmap);
                            break;
                        }
                    }
                }
            };
        }

        @Override
        public void run() {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.path, options);
            int height = options.outHeight;
            int width = options.outWidth;
            int divider = 1;
            // Halve until both sides are under 200 so inSampleSize is a power of two; a 1600x1200
            // photo gives divider 8 and a 200x150 thumbnail. If the bounds decode fails both sizes
            // stay 0 or below and divider stays 1.
            while (height >= 200 || width >= 200) {
                height /= 2;
                width /= 2;
                divider *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = divider;
            Bitmap bitmap = BitmapFactory.decodeFile(this.path, options);
            putThumbnail(path, bitmap);
            // The bitmap is cached before posting so a later getView finds it even if the posted
            // update finds no matching visible row.
            handler.post(createUpdater(bitmap, this.listViewGroup, this.path));
        }
    }

    // Silently drops tasks that the executor rejects.
    private class DropRejectedHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        }
    }
}
