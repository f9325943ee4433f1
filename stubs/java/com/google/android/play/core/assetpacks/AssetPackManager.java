// Stand-in for Play Core's AssetPackManager, which no registry here serves. The packs it serves
// are the sub-folders of the folder that the system property "assetpacks.dir" names (none when it
// is unset); it installs a pack by copying it into the app's own storage, one file a message on
// the main looper, and tells its listeners each state there, with the library's status and error
// codes.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A concrete class made by the factory here, where the library's AssetPackManager is an interface.
 */
public class AssetPackManager {

    public static final String PACKS_DIR_PROPERTY = "assetpacks.dir";

    private static final int PENDING = 1;
    private static final int DOWNLOADING = 2;
    private static final int COMPLETED = 4;
    private static final int FAILED = 5;
    private static final int CANCELED = 6;
    private static final int NOT_INSTALLED = 8;
    private static final int ERROR_PACK_UNAVAILABLE = -2;
    private static final int ERROR_INTERNAL = -100;

    private final File installDir;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Map<String, Download> downloads = new HashMap<>();

    AssetPackManager(Context context) {
        installDir = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * The state of each pack: downloading, installed or not installed. A pack that is not served
     * fails the whole task with an error that names it.
     */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Task<AssetPackStates> task = new Task<>();
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        long totalBytes = 0;
        for (String name : packNames) {
            File source = source(name);
            if (source == null) {
                task.setException(new RuntimeExecutionException("Asset pack " + name + " is not available", ERROR_PACK_UNAVAILABLE));
                return task;
            }
            Download download = downloads.get(name);
            AssetPackState state;
            if (download != null) {
                state = download.state(DOWNLOADING);
            } else {
                long size = size(files(source, new ArrayList<>()));
                boolean installed = location(name).isDirectory();
                state = new AssetPackState(name, installed ? COMPLETED : NOT_INSTALLED, 0, installed ? size : 0, size);
            }
            states.put(name, state);
            totalBytes += state.totalBytesToDownload();
        }
        task.setResult(new AssetPackStates(totalBytes, states));
        return task;
    }

    /**
     * Starts copying each pack into the app's storage; a pack that is not served is failed.
     */
    public void fetch(List<String> packNames) {
        // The library's fetch returns a Task of the packs' states; this one returns nothing, so
        // callers learn of progress only through registered listeners.
        for (String name : packNames) {
            File source = source(name);
            if (source == null) {
                post(new AssetPackState(name, FAILED, ERROR_PACK_UNAVAILABLE, 0, 0));
            } else if (!downloads.containsKey(name)) {
                Download download = new Download(name, source);
                downloads.put(name, download);
                post(download.state(PENDING));
                handler.post(download);
            }
        }
    }

    /**
     * Stops the packs' downloads, dropping what was copied of them.
     */
    public void cancel(List<String> packNames) {
        // The library's cancel returns the packs' states; this one returns nothing and reports
        // CANCELED only through the listeners.
        for (String name : packNames) {
            Download download = downloads.remove(name);
            if (download != null) {
                delete(download.partial);
                post(download.state(CANCELED));
            }
        }
    }

    public AssetPackLocation getPackLocation(String packName) {
        File location = location(packName);
        return location.isDirectory() ? new AssetPackLocation(location.getPath()) : null;
    }

    /**
     * The library's removePack returns a Task; this one deletes the installed folder at once and
     * returns nothing.
     */
    public void removePack(String packName) {
        delete(location(packName));
    }

    /**
     * Asks whether to download over mobile data; the result is RESULT_OK when confirmed, else
     * RESULT_CANCELED.
     */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        Task<Integer> task = new Task<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download the asset packs over mobile data?")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> task.setResult(Activity.RESULT_OK))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> task.setResult(Activity.RESULT_CANCELED))
                .show();
        return task;
    }

    private File source(String name) {
        String folder = System.getProperty(PACKS_DIR_PROPERTY);
        File source = folder == null ? null : new File(folder, name);
        return source != null && source.isDirectory() ? source : null;
    }

    private File location(String name) {
        return new File(installDir, name);
    }

    private void post(AssetPackState state) {
        handler.post(() -> {
            for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(state);
            }
        });
    }

    private static List<File> files(File folder, List<File> found) {
        File[] children = folder.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                files(child, found);
            } else {
                found.add(child);
            }
        }
        return found;
    }

    private static long size(List<File> files) {
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Copies one file of the pack each time it runs, then posts itself again until the pack is
     * installed, unless the download was canceled in between.
     */
    private final class Download implements Runnable {
        final String name;
        final File source;
        final File partial;
        final List<File> files;
        final long totalBytes;
        int next;
        long bytesCopied;

        Download(String name, File source) {
            this.name = name;
            this.source = source;
            this.partial = new File(installDir, name + ".part");
            this.files = files(source, new ArrayList<>());
            this.totalBytes = size(files);
        }

        AssetPackState state(int status) {
            return new AssetPackState(name, status, 0, bytesCopied, totalBytes);
        }

        @Override
        public void run() {
            if (downloads.get(name) != this) {
                return;
            }
            try {
                if (next == 0) {
                    delete(partial);
                    partial.mkdirs();
                }
                if (next < files.size()) {
                    File file = files.get(next++);
                    File target = new File(partial, source.toPath().relativize(file.toPath()).toString());
                    target.getParentFile().mkdirs();
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    bytesCopied += file.length();
                    post(state(DOWNLOADING));
                    handler.post(this);
                    return;
                }
                delete(location(name));
                if (!partial.renameTo(location(name))) {
                    throw new IOException("Could not install " + partial);
                }
                downloads.remove(name);
                post(state(COMPLETED));
            } catch (IOException e) {
                downloads.remove(name);
                delete(partial);
                post(new AssetPackState(name, FAILED, ERROR_INTERNAL, bytesCopied, totalBytes));
            }
        }
    }
}
