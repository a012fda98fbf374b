/*
 * Runs copy, move and delete actions on a selection of names inside one folder, with results
 * reported back through a Handler. Copy and move are two-step: the action dialog only records the
 * selection, and resumeOperation later runs it against a destination folder. Delete runs right
 * after its confirmation dialog. Copies and deletes run on their own worker threads and show a
 * ProgressDialog; moves are renames done on the calling thread. The shared busy flag is set before
 * a worker starts and cleared when it ends, so a second copy or delete request only posts an error
 * toast.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Stack;

public class FileTransferManager {

	/**
	 * Folder the pending selection was taken from; resumeOperation requires it to still exist
	 * before running anything.
	 */
	private String sourceDir = "";
	/**
	 * Pending action set by setOperation: -1 none yet, 0 copy, 1 move.
	 */
	private int operation = -1;
	private long startTime = 0;
	/**
	 * Read by the UI thread and cleared by worker threads, so it is volatile; writes go through
	 * the synchronized setBusy.
	 */
	private volatile boolean busy = false;

	/**
	 * Names relative to sourceDir; setOperation copies them in, so the pending selection keeps its
	 * own list.
	 */
	private ArrayList<String> selectedItems;
	private Context context;
	private Runnable onFinished;
	private Handler handler;
	private Typeface typeface;
	/**
	 * The most recently started workers, kept so waitForTasks can join them.
	 */
	private DeleteTask deleteTask;
	private CopyTask copyTask;
	/**
	 * Set by resumeOperation. Moves may not cross it, isSubFolder stops its upward walk at it, and
	 * CopyTask checks free space on its volume.
	 */
	private String basePath;

	public FileTransferManager (Context context, Handler handler, Runnable onFinished) {
		this.context = context;
		this.handler = handler;
		this.onFinished = onFinished;
		this.selectedItems = new ArrayList<String> ();
		this.typeface = Typeface.create ("sans-serif", Typeface.NORMAL);
	}

	/**
	 * Counts everything below root, but not root itself, using an explicit stack instead of
	 * recursion. Example: root holding folder a, which holds files of 10 and 5 bytes, gives
	 * folderCount 1, fileCount 2 and fileBytes 15. A missing root gives all zeros.
	 */
	private FolderStats measureFolder (File root) {
		FolderStats stats = new FolderStats ();

		if (root.exists ()) {
			Stack <File> stack = new Stack <File> ();
			stack.push (root);

			while (! stack.isEmpty ()) {
				root = stack.pop ();
				File [] files = root.listFiles ();

				// an unreadable folder lists as null and counts nothing
				if (files == null) {
					continue;
				}

				// iterate files & folders
				for (int i = 0; i < files.length; i ++) {
					// The loop reuses root for each child because the popped folder is no longer
					// needed.
					root = files [i];

					// determine folder
					if (root.isDirectory ()) {
						stack.push (root);
						stats.dirBytes += root.length ();
						stats.folderCount ++;
					}

					// determine file type
					if (root.isFile ()) {
						stats.fileBytes += root.length ();
						stats.fileCount ++;
					}
				}
			}
		}

		return stats;
	}

	/**
	 * Wraps the toast in a Runnable so worker threads can post it to handler, which shows it on
	 * the handler's thread.
	 */
	private Runnable makeToast (String message) {
		return new Runnable () {
			public void run () {
				Toast.makeText (context, message, Toast.LENGTH_SHORT).show ();
			}
		};
	}

	/**
	 * Close errors are swallowed, so the copy loop's own result decides success.
	 */
	private void closeStreams (InputStream input, OutputStream output) {
		if (output != null) {
			try {
				output.close ();
			} catch (IOException e) {}
		}

		if (input != null) {
			try {
				input.close ();
			} catch (IOException e) {}
		}
	}

	/**
	 * Blocks until target ends, retrying the join after each interrupt so the wait is never cut
	 * short; a null or finished thread returns at once.
	 */
	private void joinThread (Thread target) {
		if (target != null) {
			if (target.isAlive ()) {
				boolean retry = true;
				while (retry) {
					try {
						target.join ();
						retry = false;
					} catch (InterruptedException e) {}
				}
			}
		}
	}

	/**
	 * Only records the selection and its time; nothing is touched on disk until resumeOperation.
	 */
	private void setOperation (ArrayList <String> files, String path, int mode) {
		sourceDir = path;
		operation = mode;
		startTime = SystemClock.elapsedRealtime ();

		selectedItems.clear ();

		for (int i = 0; i < files.size (); i ++) {
			selectedItems.add (files.get (i));
		}
	}

	/**
	 * Rejects the move when exactly one of source and target lies under basePath. With basePath
	 * "/a", moving "/a/x" to "/b" is refused, while "/a/x" to "/a/y" is allowed. All folders are
	 * checked for the sub-folder case before any rename, so a refused move leaves every item in
	 * place.
	 */
	private void moveItems (ArrayList <String> files, final String source, final String target) {
		if (busy) {
			handler.post (makeToast ("Error occurred"));
		} else if (
				source.startsWith (basePath) && ! target.startsWith (basePath) ||
				! source.startsWith (basePath) && target.startsWith (basePath)
			) {
			handler.post (makeToast ("Move not allowed (use Copy)"));
		} else {
			File file = null;
			String name = "";

			// check sub-folder targets
			for (int i = 0; i < files.size (); i ++) {
				file = new File (source + "/" + files.get (i));

				// check sub-folder
				if (file.exists ()) {
					if (file.isDirectory ()) {
						if (isSubFolder (file.getAbsolutePath (), target)) {
							handler.post (makeToast ("Cannot move to sub-folder"));
							return;
						}
					}
				}
			}

			// move items
			int movedFiles = 0;

			for (int i = 0; i < files.size (); i ++) {
				file = new File (source + "/" + files.get (i));

				// check file exists
				if (file.exists ()) {
					name = file.getName ();
					File targetFile = new File (target + "/" + name);

					// Names already present in target are skipped and not counted; the count
					// includes every rename that succeeded on a free name.
					if (! targetFile.exists () && file.renameTo (targetFile)) {
						movedFiles ++;
					}
				}
			}

			// trigger update
			handler.post (onFinished);
			handler.post (makeToast (movedFiles + " / " + files.size () + " items moved"));
		}
	}

	/**
	 * One counter shared across every copyFile and copyFolder call of a task, so the bar keeps
	 * rising across all items.
	 */
	private class CopyProgress {
		public long copiedBytes = 0;
	}

	private synchronized void setBusy (boolean mode) {
		busy = mode;
	}

	/**
	 * Totals filled by measureFolder; dirBytes holds the lengths reported for the directory
	 * entries themselves.
	 */
	private class FolderStats {
		protected long dirBytes = 0;
		protected long fileBytes = 0;
		protected int fileCount = 0;
		protected int folderCount = 0;
	}

	/**
	 * Used on CopyTask's early exits; callers dismiss their dialog first, then this clears busy so
	 * new work can start.
	 */
	private void finishWithMessage (String message) {
		handler.post (makeToast (message));
		setBusy (false);
	}

	/**
	 * Sizes the bar from file bytes only, shown in whole MiB, then hands the selection to a
	 * CopyTask. The task repeats its own checks before copying.
	 */
	private void startCopy (ArrayList <String> files, final String source, final String target) {
		if (busy) {
			handler.post (makeToast ("Error occurred"));
		} else if (new File (source).exists ()) {
			File file = null;
			long totalBytes = 0;

			// count total size
			for (int i = 0; i < files.size (); i ++) {
				file = new File (source + "/" + files.get (i));

				if (file.exists ()) {
					if (file.isFile ()) {
						totalBytes += file.length ();
					} else if (file.isDirectory ()) {
						totalBytes += measureFolder (file).fileBytes;
					}
				}
			}

			// setup progress dialog
			final ProgressDialog progressDialog = new ProgressDialog (context);

			// set progress dialog style
			progressDialog.setCanceledOnTouchOutside (false);
			progressDialog.setCancelable (false);
			progressDialog.setTitle ("Copying Items");
			progressDialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
			// Integer division truncates: 5,500,000 bytes gives 5. Anything under 1 MiB gives 0,
			// so the max is forced to 1 below.
			final int max = (int) (totalBytes / (1024 * 1024));
			progressDialog.setProgressNumberFormat (" %1d / %2d MB");
			progressDialog.setMax (max);

			if (max < 1) {
				progressDialog.setMax (1);
			}

			progressDialog.show ();

			copyTask =
				new CopyTask (
					files,
					source,
					target,
					progressDialog
				);

			// Set before start so a request arriving while the thread spins up is already
			// rejected.
			setBusy (true);
			copyTask.start ();
		}
	}

	/**
	 * Returns false when the file already exists or creation throws, so copies never overwrite an
	 * existing file.
	 */
	private boolean createNewFile (File target) {
		boolean result = false;

		try {
			if (target.createNewFile ()) {
				result = true;
			}
		} catch (IOException e) {}

		return result;
	}

	/**
	 * Worker thread for one copy request. run validates, measures, checks free space, then copies
	 * item by item.
	 */
	private class CopyTask extends Thread {

		private ArrayList <String> items;
		private String sourceDir;
		private String targetDir;
		private ProgressDialog progressDialog;

		CopyTask (
			ArrayList <String> items,
			String sourceDir,
			String targetDir,
			ProgressDialog progressDialog
		) {
			this.items = items;
			this.sourceDir = sourceDir;
			this.targetDir = targetDir;
			this.progressDialog = progressDialog;
		}

		/**
		 * Rebuilds sourceRoot under targetPath with two stacks pushed in step: each source
		 * folder's copy is pushed with it, so popping both gives a matching pair. It returns false
		 * at the first mkdir, create or I/O failure, and whatever was already copied stays.
		 */
		private boolean copyFolder (File sourceRoot, String targetPath, CopyProgress progress) {
			String folder = sourceRoot.getName ();
			File targetRoot = new File (targetPath + "/" + folder);
			boolean result = false;

			// mkdir fails if the folder already exists, so an existing folder is never merged
			// into.
			if (! targetRoot.mkdir ()) {
				return result;
			}

			String name = "";
			Stack <File> sourceStack = new Stack <File> ();
			Stack <File> targetStack = new Stack <File> ();
			sourceStack.push (sourceRoot);
			targetStack.push (targetRoot);

			// 4 MiB read buffer, allocated once for each file copied.
			int bufferLength = 4096 * 1024;

			while (! sourceStack.isEmpty ()) {
				sourceRoot = sourceStack.pop ();
				File [] files = sourceRoot.listFiles ();
				targetRoot = targetStack.pop ();

				// an unreadable folder cannot be copied
				if (files == null) {
					return result;
				}

				// iterate files & folders
				for (int i = 0; i < files.length; i ++) {
					sourceRoot = files [i];

					// process folder
					if (sourceRoot.isDirectory ()) {
						sourceStack.push (sourceRoot);
						folder = sourceRoot.getName ();
						File targetFolder = new File (targetRoot.getAbsolutePath () + "/" + folder);
						if (! targetFolder.mkdir ()) {
							return result;
						}

						targetStack.push (targetFolder);
					}

					// process file
					if (sourceRoot.isFile ()) {
						name = sourceRoot.getName ();
						File file = new File (targetRoot.getAbsolutePath () + "/" + name);
						int byteCount = 0;

						if (! createNewFile (file)) {
							return result;
						}

						InputStream input = null;
						OutputStream output = null;

						try {
							input = new FileInputStream (sourceRoot);
							output = new FileOutputStream (file);

							// load buffer & write file
							long inputBytes = 0;
							long fileLength = sourceRoot.length ();
							byte [] buffer = new byte [bufferLength];
							final int length = buffer.length;

							// Reads until the bytes read reach the length measured before the copy
							// started, updating the bar after each chunk.
							while (inputBytes < fileLength) {
								byteCount = input.read (buffer, 0, length);
								inputBytes += byteCount;
								output.write (buffer, 0, byteCount);
								output.flush ();

								progress.copiedBytes += byteCount;
								// The bar counts whole MiB: 3,145,728 copied bytes shows as 3.
								progressDialog.setProgress ((int) (progress.copiedBytes / (1024 * 1024)));
							}
						} catch (Exception e) {
							closeStreams (input, output);
							return result;
						}

						// close streams
						closeStreams (input, output);
					}
				}
			}

			result = true;
			return result;
		}

		/**
		 * Copies one file into target under its own name, using the same chunked loop as
		 * copyFolder.
		 */
		private boolean copyFile (File source, String target, CopyProgress progress) {
			boolean result = false;
			String name = source.getName ();

			File targetFile = new File (target + "/" + name);
			int byteCount = 0;

			if (! createNewFile (targetFile)) {
				return result;
			}

			InputStream inputFile = null;
			OutputStream outputFile = null;

			try {
				inputFile = new FileInputStream (source);
				outputFile = new FileOutputStream (targetFile);

				// load buffer
				long inputBytes = 0;
				long fileLength = source.length ();
				int bufferLength = 4096 * 1024;
				byte [] buffer = new byte [bufferLength];
				final int length = buffer.length;

				while (inputBytes < fileLength) {
					byteCount = inputFile.read (buffer, 0, length);
					inputBytes += byteCount;
					outputFile.write (buffer, 0, byteCount);
					outputFile.flush ();

					progress.copiedBytes += byteCount;
					progressDialog.setProgress ((int) (progress.copiedBytes / (1024 * 1024)));
				}
			} catch (Exception e) {
				closeStreams (inputFile, outputFile);
				return result;
			}

			// close streams
			closeStreams (inputFile, outputFile);

			result = true;
			return result;
		}

		/**
		 * Refuses the whole request if any selected folder is the target or one of its ancestors.
		 * It then measures files plus directory entries and requires that total plus 64 MiB to fit
		 * in the available space. Items are copied in order, and the task stops at the first
		 * failure or name clash, leaving earlier items copied. Each exit path dismisses the dialog
		 * and clears busy.
		 */
		@Override
		public void run () {
			for (int i = 0; i < items.size (); i ++) {
				File file = new File (sourceDir + "/" + items.get (i));

				// check sub-folder
				if (file.exists ()) {
					if (file.isDirectory ()) {
						if (isSubFolder (file.getAbsolutePath (), targetDir)) {
							progressDialog.dismiss ();
							finishWithMessage ("Cannot copy to sub-folder");
							return;
						}
					}
				}
			}

			// measure items
			File file = null;
			long totalBytes = 0;
			String item = "";

			for (int i = 0; i < items.size (); i ++) {
				item = items.get (i);
				file = new File (sourceDir + "/" + item);

				if (file.exists ()) {
					if (file.isFile ()) {
						totalBytes += file.length ();
					} else if (file.isDirectory ()) {
						FolderStats stats = measureFolder (file);
						totalBytes += (stats.fileBytes + stats.dirBytes);
					}
				}
			}

			// check free space
			StatFs stats = new StatFs (basePath);
			long blockSize = stats.getBlockSizeLong ();
			long blockCount = stats.getAvailableBlocksLong ();
			long margin = 64 * 1024 * 1024;

			// Example: 100 MiB of items needs at least 164 MiB available, computed as block size
			// times available blocks.
			if ((totalBytes + margin) > (blockSize * blockCount)) {
				progressDialog.dismiss ();
				finishWithMessage ("Low storage space");
				return;
			}

			// copy items
			int copiedFiles = 0;
			CopyProgress progress = new CopyProgress ();

			for (int i = 0; i < items.size (); i ++) {
				item = items.get (i);
				file = new File (sourceDir + "/" + item);

				if (file.exists ()) {
					// process file
					if (file.isFile ()) {
						File targetFile = new File (targetDir + "/" + item);

						// check file exists
						if (! targetFile.exists ()) {
							if (copyFile (file, targetDir, progress)) {
								copiedFiles ++;
							} else {
								progressDialog.dismiss ();
								finishWithMessage ("Copy failed");
								return;
							}
						} else {
							progressDialog.dismiss ();
							finishWithMessage ("File already exists");
							return;
						}
					}

					// process folder
					else if (file.isDirectory ()) {
						File targetFolder = new File (targetDir + "/" + item);

						// check folder exists
						if (! targetFolder.exists ()) {
							if (copyFolder (file, targetDir, progress)) {
								copiedFiles ++;
							} else {
								progressDialog.dismiss ();
								finishWithMessage ("Copy failed");
								return;
							}
						} else {
							progressDialog.dismiss ();
							finishWithMessage ("Folder already exists");
							return;
						}
					}
				}
			}

			// Cleared before the pause, so a new operation may start while the full bar is still
			// shown.
			setBusy (false);

			// wait
			progressDialog.setProgress (progressDialog.getMax ());
			try { Thread.sleep (800); } catch (InterruptedException e) {}

			// trigger update
			progressDialog.dismiss ();
			handler.post (onFinished);
			handler.post (makeToast (copiedFiles + " / " + items.size () + " items copied"));
		}

	}

	/**
	 * Walks from target up through its parents until it reaches basePath, or the filesystem root
	 * for a target outside it, returning true if any path on the way, target included, equals
	 * parent. Example: with basePath "/s", parent "/s/a" and target "/s/a/b", it checks "/s/a/b"
	 * and then "/s/a", so the result is true.
	 */
	private boolean isSubFolder (String parent, String target) {
		boolean result = false;
		File file = new File (target);
		String targetPath = "";

		while (file != null && ! file.getAbsolutePath ().equals (basePath)) {
			targetPath = file.getAbsolutePath ();
			file = file.getParentFile ();

			if (targetPath.equals (parent)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Builds the dialog title: 28dp centred white text on blue, with 10dp padding converted to
	 * pixels through the display density.
	 */
	private TextView makeHeaderView (String title) {
		final float density = context.getResources ().getDisplayMetrics ().density;

		TextView label = new TextView (context);
		label.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 28f);
		label.setGravity (Gravity.CENTER);

		// setup theme
		label.setBackgroundColor (Color.rgb (2, 136, 209));
		label.setTextColor (Color.WHITE);

		// setup padding
		final int padding = (int) (density * 10);
		label.setPadding (padding, padding, padding, padding);

		// set typeface & text
		label.setTypeface (typeface);
		label.setText (title);
		return label;
	}

	/**
	 * Shows an indeterminate, non-cancelable dialog, sets busy, then starts a DeleteTask over the
	 * selection in path.
	 */
	private void startDelete (ArrayList <String> files, final String path) {
		if (busy) {
			handler.post (makeToast ("Error occurred"));
		} else if (new File (path).exists ()) {
			final ProgressDialog progressDialog =
				ProgressDialog.show (
					context,
					"Deleting Items",
					"",
					true
				);

			// set progress style
			progressDialog.setCanceledOnTouchOutside (false);
			progressDialog.setCancelable (false);

			deleteTask =
				new DeleteTask (
					files,
					path,
					progressDialog
				);

			setBusy (true);
			deleteTask.start ();
		}
	}

	/**
	 * Copy and Move only record the selection with modes 0 and 1, which resumeOperation reads
	 * later; Delete opens a confirmation instead.
	 */
	protected AlertDialog buildActionDialog (final ArrayList <String> files, final String path) {
		final CharSequence [] options =
			new CharSequence [] {
				"Copy",
				"Delete",
				"Move"
			};

		AlertDialog.Builder optionBuilder = new AlertDialog.Builder (context);

		optionBuilder.setItems (options, new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int index) {
				// Dispatches on the option label, so any change to the options array must match
				// these case strings.
				switch (options [index].toString ()) {
					case "Move":
						dialog.dismiss ();
						setOperation (files, path, 1);
						break;
					case "Copy":
						dialog.dismiss ();
						setOperation (files, path, 0);
						break;
					case "Delete":
						dialog.dismiss ();
						final AlertDialog deleteDialog = buildDeleteDialog (files, path);
						deleteDialog.show ();
						break;
					default:
						dialog.dismiss ();
						break;
				}
			}
		});

		optionBuilder.setOnCancelListener (new DialogInterface.OnCancelListener () {
			@Override
			public void onCancel (DialogInterface dialog) {
				dialog.dismiss ();
			}
		});

		final AlertDialog optionDialog = optionBuilder.create ();
		optionDialog.setCustomTitle (makeHeaderView ("Multiple Items"));
		optionDialog.setCanceledOnTouchOutside (false);

		return optionDialog;
	}

	/**
	 * Its basePath field is the folder holding the items and hides the outer basePath inside this
	 * class.
	 */
	private class DeleteTask extends Thread {
		private String basePath;
		private ProgressDialog progressDialog;
		private ArrayList <String> items;

		public DeleteTask (
			ArrayList <String> files,
			String basePath,
			ProgressDialog progressDialog
		) {
			this.basePath = basePath;
			this.progressDialog = progressDialog;
			this.items = files;
		}

		/**
		 * Deletes bottom-up without recursion. A folder that has sub-folders is pushed back
		 * beneath them, so it is revisited only after they are gone. Example: root/a/f pushes
		 * root, then a; popping a deletes f and a; root comes up again with no sub-folders and is
		 * deleted. It returns false at the first failed delete.
		 */
		private boolean deleteFolder (File targetRoot) {
			boolean result = false;
			boolean hasMore = false;
			Stack <File> stack = new Stack <File> ();
			stack.push (targetRoot);

			while (! stack.isEmpty ()) {
				targetRoot = stack.pop ();
				File [] files = targetRoot.listFiles ();
				hasMore = false;

				// an unreadable folder cannot be emptied
				if (files == null) {
					return result;
				}

				// look for sub-folders
				for (int i = 0; i < files.length; i ++) {
					if (files [i].isDirectory ()) {
						hasMore = true;
						break;
					}
				}

				// delete files & folders
				if (hasMore) {
					stack.push (targetRoot);
					for (int i = 0; i < files.length; i ++) {
						File child = files [i];

						if (child.isDirectory ()) {
							stack.push (child);
						}
					}
				} else {
					for (int i = 0; i < files.length; i ++) {
						File child = files [i];
						if (child.exists ()) {
							if (! child.delete ()) {
								return result;
							}
						}
					}

					if (targetRoot.exists ()) {
						if (! targetRoot.delete ()) {
							return result;
						}
					}
				}
			}

			result = true;
			return result;
		}

		/**
		 * Deletes the items in order and stops at the first failure, so the toast's count covers
		 * only the items removed before it.
		 */
		@Override
		public void run () {
			int deletedFiles = 0;
			File file = null;

			for (int i = 0; i < items.size (); i ++) {
				// get items for delete
				file = new File (basePath + "/" + items.get (i));

				if (file.exists ()) {
					// process file
					if (file.isFile ()) {
						if (file.delete ()) {
							deletedFiles ++;
						} else {
							break;
						}
					}

					// process folder
					if (file.isDirectory ()) {
						if (deleteFolder (file)) {
							deletedFiles ++;
						} else {
							break;
						}
					}
				}
			}

			// busy is cleared before the pause so new operations are not held up by the 800 ms
			// display delay.
			setBusy (false);

			// wait
			try { Thread.sleep (800); } catch (InterruptedException e) {}

			// trigger update
			progressDialog.dismiss ();
			handler.post (onFinished);
			handler.post (makeToast (deletedFiles + " / " + items.size () + " items deleted"));
		}
	}

	/**
	 * Sets basePath before dispatching, because startCopy, moveItems and isSubFolder all read it.
	 * With no pending operation (-1), nothing runs.
	 */
	protected void resumeOperation (String basePath, String path) {
		if (new File (sourceDir).exists ()) {
			this.basePath = basePath;

			if (operation == 0) {
				startCopy (selectedItems, sourceDir, path);
			} else if (operation == 1) {
				moveItems (selectedItems, sourceDir, path);
			}
		} else {
			handler.post (makeToast ("Items not found"));
		}
	}

	protected synchronized boolean isBusy () {
		return busy;
	}

	protected long getStartTime () {
		return startTime;
	}

	/**
	 * Confirmation dialog showing the selection count; only Confirm calls startDelete, and Cancel
	 * or back just closes it.
	 */
	protected AlertDialog buildDeleteDialog (
			final ArrayList <String> files,
			final String path
		) {
		AlertDialog.Builder builder = new AlertDialog.Builder (context);
		// 10dp converted to pixels; the message gets double top padding.
		final int padding = (int) (context.getResources ().getDisplayMetrics ().density * 10);

		// setup message view
		TextView label = new TextView (context);
		label.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 18f);
		label.setLines (1);
		label.setText (files.size () + " items selected");
		label.setPadding (padding, 2 * padding, padding, padding);
		label.setGravity (Gravity.CENTER);
		label.setTextColor (Color.rgb (95, 95, 95));
		builder.setView (label);

		// setup listeners
		builder.setPositiveButton ("Confirm", new DialogInterface.OnClickListener () {
			public void onClick (DialogInterface dialog, int which) {
				dialog.dismiss ();
				startDelete (files, path);
			}
		});
		builder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener () {
			public void onClick (DialogInterface dialog, int which) {
				dialog.dismiss ();
			}
		});
		builder.setOnCancelListener (new DialogInterface.OnCancelListener () {
			public void onCancel (DialogInterface dialog) {
				dialog.dismiss ();
			}
		});

		// configure final dialog
		final AlertDialog dialog = builder.create ();
		dialog.setCustomTitle (makeHeaderView ("Delete Items"));
		dialog.setCanceledOnTouchOutside (false);

		return dialog;
	}

	/**
	 * Blocks the caller until the most recently started delete and copy threads have both
	 * finished.
	 */
	public void waitForTasks () {
		joinThread (deleteTask);
		joinThread (copyTask);
	}

}
