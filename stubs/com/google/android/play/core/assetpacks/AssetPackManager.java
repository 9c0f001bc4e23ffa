// Stand-in for Play Asset Delivery (a Play Store service, not served). The store is the folder
// named by the system property assetpacks.store, one sub-folder a pack; fetch copies a pack into
// the app's files (assetpacks/<name>) on the main looper, reporting its states to the listeners.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssetPackManager {
    public static final String STORE_PROPERTY = "assetpacks.store";

    static final int PENDING = 1, DOWNLOADING = 2, TRANSFERRING = 3, COMPLETED = 4, FAILED = 5,
            CANCELED = 6, NOT_INSTALLED = 8;
    static final int NO_ERROR = 0, INTERNAL_ERROR = -100;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Set<String> pending = new HashSet<>();

    AssetPackManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public Task<AssetPackStates> fetch(List<String> names) {
        for (String name : names) {
            if (!storeDir(name).isDirectory()) {
                return Tasks.forException(new AssetPackException(AssetPackException.PACK_UNAVAILABLE));
            }
        }
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : names) {
            long size = sizeOf(storeDir(name));
            states.put(name, new AssetPackState(name, PENDING, NO_ERROR, 0, size));
            pending.add(name);
            handler.post(() -> download(name, size));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    private void download(String name, long size) {
        if (!pending.remove(name)) {
            return;
        }
        report(name, DOWNLOADING, NO_ERROR, 0, size);
        try {
            copy(storeDir(name), packDir(name));
            report(name, TRANSFERRING, NO_ERROR, size, size);
            report(name, COMPLETED, NO_ERROR, size, size);
        } catch (IOException e) {
            report(name, FAILED, INTERNAL_ERROR, 0, size);
        }
    }

    private void report(String name, int status, int errorCode, long done, long size) {
        AssetPackState state = new AssetPackState(name, status, errorCode, done, size);
        for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }

    public Task<AssetPackStates> getPackStates(List<String> names) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : names) {
            if (!storeDir(name).isDirectory()) {
                return Tasks.forException(new AssetPackException(AssetPackException.PACK_UNAVAILABLE));
            }
            states.put(name, stateOf(name));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    /** Cancels fetches that have not started; returns the packs' states. */
    public AssetPackStates cancel(List<String> names) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : names) {
            states.put(name, pending.remove(name)
                    ? new AssetPackState(name, CANCELED, NO_ERROR, 0, sizeOf(storeDir(name))) : stateOf(name));
        }
        return new AssetPackStates(states);
    }

    public Task<Void> removePack(String name) {
        delete(packDir(name));
        return Tasks.forResult(null);
    }

    public AssetPackLocation getPackLocation(String name) {
        File dir = packDir(name);
        return dir.isDirectory() ? new AssetPackLocation(dir.getAbsolutePath()) : null;
    }

    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Tasks.forResult(Activity.RESULT_OK);
    }

    private AssetPackState stateOf(String name) {
        long size = sizeOf(storeDir(name));
        if (pending.contains(name)) {
            return new AssetPackState(name, PENDING, NO_ERROR, 0, size);
        }
        boolean installed = packDir(name).isDirectory();
        return new AssetPackState(name, installed ? COMPLETED : NOT_INSTALLED, NO_ERROR, installed ? size : 0, size);
    }

    private File storeDir(String name) {
        return new File(System.getProperty(STORE_PROPERTY, ""), name);
    }

    private File packDir(String name) {
        return new File(new File(context.getFilesDir(), "assetpacks"), name);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void copy(File from, File to) throws IOException {
        File[] children = from.listFiles();
        if (children == null) {
            Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        if (!to.isDirectory() && !to.mkdirs()) {
            throw new IOException("cannot create " + to);
        }
        for (File child : children) {
            copy(child, new File(to, child.getName()));
        }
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
}
