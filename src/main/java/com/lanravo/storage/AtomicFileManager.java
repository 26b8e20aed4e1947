/*
 * Rewrites one file through a sibling ".tmp" file. updateFile writes and syncs the temp file, can
 * move the current file to ".bak", and then renames the temp file over the target. close removes a
 * temp file left behind by an update that threw, so callers wrap updateFile in try-with-resources.
 */
package com.lanravo.storage;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Replaces a file atomically: the data is written to a file beside it, synced, then renamed over
 * it, so readers see either the old or the new content. A relative path is taken inside the app's
 * files directory.
 */
public class AtomicFileManager implements Closeable {

    private final File mFile;
    private final File mTempFile;
    private final boolean mKeepBackup;

    /**
     * @param path       the file to replace
     * @param keepBackup keep the replaced content beside the file as "&lt;name&gt;.bak"
     * @param context    resolves a relative path
     */
    public AtomicFileManager(String path, boolean keepBackup, Context context) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("No file path");
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
            // A relative path such as "ota/config.json" resolves under getFilesDir(). The context
            // is only needed in that case.
            file = new File(context.getFilesDir(), path);
        }
        mFile = file;
        // The temp file sits in the target's directory, so the final rename stays within one file
        // system.
        mTempFile = new File(file.getPath() + ".tmp");
        mKeepBackup = keepBackup;
    }

    /**
     * Replaces the file's content with data.
     */
    public void updateFile(byte[] data) throws IOException {
        File parent = mFile.getParentFile();
        // Missing parent directories are created, and an existing directory passes this check.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory " + parent);
        }
        try (FileOutputStream out = new FileOutputStream(mTempFile)) {
            out.write(data);
            // Syncing before the rename makes the new bytes durable before the target name points
            // at them.
            out.getFD().sync();
        }
        if (mKeepBackup && mFile.exists()) {
            File backup = new File(mFile.getPath() + ".bak");
            // Any older backup is removed first, so the rename below starts from a free name.
            if (backup.exists() && !backup.delete()) {
                throw new IOException("Cannot replace " + backup);
            }
            if (!mFile.renameTo(backup)) {
                throw new IOException("Cannot keep a backup of " + mFile);
            }
        }
        // Without a backup, this single rename moves the target name from the old content to the
        // new.
        if (!mTempFile.renameTo(mFile)) {
            throw new IOException("Cannot rename " + mTempFile + " to " + mFile);
        }
    }

    /**
     * Removes the aside file left by a failed update.
     */
    @Override
    public void close() throws IOException {
        if (mTempFile.exists() && !mTempFile.delete()) {
            throw new IOException("Cannot delete " + mTempFile);
        }
    }
}
