/*
 * The cleanup runs only when the mark is absent, and the mark is written only after deletion, so
 * an interrupted cleanup runs again on the next call. Deletion walks the parent of the files
 * directory, removing each entry except lib. Directories are removed depth-first.
 */
package com.calnetia;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Deletes the app's data directories (except lib) once, then leaves a mark
 * so that later runs skip the cleanup.
 */

class ReactNativeDataCleaner {
    private static final String TAG = "ReactNativeDataCleaner";
    private static final String MARK_DIR_NAME = "react_native_data_cleaner";
    private static final String MARK_FILE_NAME = "mark";

    public void clear(Context context) {
        if (markExists(context)) {
            Log.i(TAG, "createMark, mark file already exists");
            return;
        }

        // This order means a crash during deletion leaves no mark, so the next run repeats the
        // cleanup.
        deleteFiles(context);
        createMark(context);
    }

    private void deleteFiles(Context context) {
        final File filesDir = context.getFilesDir();
        // The parent of the files directory is the app's data directory, so the files directory
        // itself is among the entries removed.
        final File reactNativeDataDir = filesDir == null ? null : filesDir.getParentFile();
        if (reactNativeDataDir == null || !reactNativeDataDir.exists()) {
            return;
        }

        final File[] files = reactNativeDataDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only an entry named exactly lib is kept.
                return !name.equals("lib");
            }
        });

        // listFiles returns null when the directory cannot be read, and then nothing is deleted.
        if (files == null) {
            return;
        }

        for (File file : files) {
            deleteDirOrFile(file);
        }
    }

    private void createMark(Context context) {
        final File filesDir = context.getFilesDir();
        if (filesDir == null) {
            return;
        }

        final File markDir = new File(filesDir, MARK_DIR_NAME);
        if (!markDir.exists()) {
            // mkdirs also recreates the files directory that deleteFiles removed.
            final boolean markDirCreated = markDir.mkdirs();
            if (!markDirCreated) {
                Log.e(TAG, "createMark, could not create dir: " + markDir.getAbsolutePath());
                return;
            }
        }

        // The mark file sits directly in the files directory, next to the mark directory rather
        // than inside it.
        final File markFile = new File(filesDir, MARK_FILE_NAME);
        try {
            // This returns false when the file already exists, and that case is logged as an
            // error.
            final boolean markFileCreated = markFile.createNewFile();
            if (markFileCreated) {
                Log.i(TAG, "createMark, mark file created");
            } else {
                Log.e(TAG, "createMark, could not create mark file: " + markFile.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e(TAG, "createMark, could not create mark file: " + markFile.getAbsolutePath(), e);
        }
    }

    private boolean markExists(Context context) {
        final File filesDir = context.getFilesDir();
        if (filesDir == null || !filesDir.exists()) {
            return false;
        }

        final File markDir = new File(filesDir, MARK_DIR_NAME);
        if (!markDir.exists()) {
            return false;
        }

        // The mark counts only when both the mark directory and the mark file exist.
        final File markFile = new File(filesDir, MARK_FILE_NAME);
        return markFile.exists();
    }

    private boolean deleteDirOrFile(File file) {
        if (file.isDirectory()) {
            return deleteDir(file);
        } else {
            return deleteFile(file);
        }
    }

    private boolean deleteFile(File file) {
        Log.i(TAG, "deleteFile, file: " + file.getAbsolutePath());
        return file.delete();
    }

    /**
     * Each child is removed first, because File.delete() succeeds on a directory only once it is
     * empty.
     */
    private boolean deleteDir(File dir) {
        if (!dir.exists()) {
            Log.e(TAG, "deleteDir, dir not found: " + dir.getAbsolutePath());
            return false;
        }

        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                boolean deleted = deleteDirOrFile(file);
                if (!deleted) {
                    // The first failure stops the walk and leaves the remaining entries in place.
                    return false;
                }
            }
        }

        Log.i(TAG, "deleteDir, dir: " + dir.getAbsolutePath());
        // The directory is removed last, once all its children are gone.
        return dir.delete();
    }
}
