/*
 * Keeps one process-wide wrapper around the Play Asset Delivery AssetPackManager and turns its
 * task and listener results into calls on the IAssetPackManager callback interfaces. Each result
 * is posted through a Handler to the Looper of the thread that created the matching listener, so
 * callbacks run on that thread rather than where Play Core completes. A download request first
 * queries each pack's state. Unfinished packs are fetched and followed through one shared
 * StateUpdateListener, which unregisters itself once pendingPacks empties. The static instance,
 * pendingPacks and downloadListener are shared by these paths, and changes to the latter two are
 * made while holding the instance's lock.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Obtained only through getInstance. The nested listeners also reach the wrapper through the
 * static instance field.
 */
final class AssetPackManagerWrapper implements d {
    
    /**
     * Also serves as the lock guarding pendingPacks and downloadListener.
     */
    private static AssetPackManagerWrapper instance;
    private AssetPackManager packManager;
    /**
     * Names of packs fetched through requestPackDownload that have not yet reached status 0, 4 or
     * 5. When it empties, the shared download listener is unregistered.
     */
    private HashSet<String> pendingPacks;
    /**
     * The single StateUpdateListener registered for fetches started here, or null when none are
     * pending. Later fetches add their callback to it instead of registering another.
     */
    private StateUpdateListener downloadListener;

    /**
     * Handles the state query for one pack. It either reports the pack's state straight away or
     * hands an unfinished pack to requestPackDownload for fetching.
     */
    private static final class DownloadCompleteListener implements OnCompleteListener<AssetPackStates> {
        private IAssetPackManagerDownloadStatusCallback callback;
        private Looper looper;
        private String packName;

        /**
         * Carries one status snapshot to the target thread and delivers it to every callback in
         * the set it was given.
         */
        private static final class StatusUpdateRunnable implements Runnable {
            private Set<IAssetPackManagerDownloadStatusCallback> callbacks;
            private String packName;
            private int status;
            private long totalBytes;
            private long bytesDownloaded;
            private int progressPercent;
            private int errorCode;

            StatusUpdateRunnable(Set<IAssetPackManagerDownloadStatusCallback> callbacks, String packName, int status, long totalBytes, long bytesDownloaded, int progressPercent, int errorCode) {
                this.callbacks = callbacks;
                this.status = status;
                this.packName = packName;
                this.totalBytes = totalBytes;
                this.bytesDownloaded = bytesDownloaded;
                this.progressPercent = progressPercent;
                this.errorCode = errorCode;
            }

            @Override
            public final void run() {
                for (IAssetPackManagerDownloadStatusCallback callback : this.callbacks) {
                    callback.onStatusUpdate(this.packName, this.status, this.totalBytes, this.bytesDownloaded, this.progressPercent, this.errorCode);
                }
            }
        }

        public DownloadCompleteListener(IAssetPackManagerDownloadStatusCallback callback, String packName) {
            this.callback = callback;
            // Captures the creating thread's Looper so results are posted back to that thread.
            this.looper = Looper.myLooper();
            this.packName = packName;
        }

        /**
         * Reports a state that needs no fetching, with progress fixed at 0. For example, status 4
         * with totalBytes 5000 reports 5000 of 5000 bytes, while any other status reports 0 of
         * 5000.
         */
        private void dispatchStatus(String packName, int status, int errorCode, long totalBytes) {
            long bytesDownloaded;
            // only a completed pack reports its full size as downloaded
            switch (status) {
                case 4:
                    bytesDownloaded = totalBytes;
                    break;
                default:
                    bytesDownloaded = 0L;
                    break;
            }
            new Handler(this.looper).post(new StatusUpdateRunnable(Collections.singleton(this.callback), packName, status, totalBytes, bytesDownloaded, 0, errorCode));
        }

        @Override
        public final void onComplete(Task<AssetPackStates> task) {
            AssetPackStates assetPackStates;
            try {
                // getResult throws RuntimeExecutionException when the task failed. That case is
                // reported as status 0 with the exception's error code and zero bytes.
                assetPackStates = task.getResult();
            } catch (RuntimeExecutionException e) {
                dispatchStatus(this.packName, 0, e.getErrorCode(), 0L);
                return;
            }
            Map<String, AssetPackState> packStates = assetPackStates.packStates();
            // An empty result produces no callback at all.
            if (packStates.size() == 0) {
                return;
            }
            for (AssetPackState assetPackState : packStates.values()) {
                if (assetPackState.errorCode() == 0 && assetPackState.status() != 4 && assetPackState.status() != 5 && assetPackState.status() != 0) {
                    // pack is not finished yet: fetch it and report progress through the state listener
                    instance.requestPackDownload(assetPackState.name(), this.callback, this.looper);
                    continue;
                }
                // Reached for packs with a non-zero error code or a status of 0, 4 or 5. The size
                // passed is totalBytes of the whole result set.
                dispatchStatus(assetPackState.name(), assetPackState.status(), assetPackState.errorCode(), assetPackStates.totalBytes());
            }
        }
    }

    /**
     * Turns a multi-pack state query into a single onStatusResult call holding parallel arrays of
     * names, statuses and error codes.
     */
    private static final class StatusQueryListener implements OnCompleteListener<AssetPackStates> {
        private IAssetPackManagerStatusQueryCallback callback;
        private Looper looper;
        private String[] packNames;

        private static final class StatusResultRunnable implements Runnable {
            private IAssetPackManagerStatusQueryCallback callback;
            private int[] errorCodes;
            private String[] packNames;
            private int[] statuses;
            private long totalBytes;

            StatusResultRunnable(IAssetPackManagerStatusQueryCallback callback, long totalBytes, String[] packNames, int[] statuses, int[] errorCodes) {
                this.callback = callback;
                this.totalBytes = totalBytes;
                this.packNames = packNames;
                this.statuses = statuses;
                this.errorCodes = errorCodes;
            }

            @Override
            public final void run() {
                this.callback.onStatusResult(this.totalBytes, this.packNames, this.statuses, this.errorCodes);
            }
        }

        public StatusQueryListener(IAssetPackManagerStatusQueryCallback callback, String[] packNames) {
            this.callback = callback;
            this.looper = Looper.myLooper();
            this.packNames = packNames;
        }

        @Override
        public final void onComplete(Task<AssetPackStates> task) {
            // With a null callback the task result is ignored and nothing is posted.
            if (this.callback != null) {
                AssetPackStates assetPackStates;
                try {
                    assetPackStates = task.getResult();
                } catch (RuntimeExecutionException e) {
                    String message = e.getMessage();
                    // report only the pack named in the error, if any
                    for (String packName : this.packNames) {
                        // The first pack name, in request order, that appears as a substring of
                        // the message is reported alone. For example, packs ["maps", "music"] with
                        // a message mentioning music give names ["music"], statuses [0] and the
                        // one error code.
                        if (message.contains(packName)) {
                            new Handler(this.looper).post(new StatusResultRunnable(this.callback, 0L, new String[]{packName}, new int[]{0}, new int[]{e.getErrorCode()}));
                            return;
                        }
                    }
                    // When no pack is named in the message, every requested pack is reported with
                    // status 0, the same error code and total bytes 0.
                    int[] failedStatuses = new int[this.packNames.length];
                    int[] failedErrorCodes = new int[this.packNames.length];
                    for (int i = 0; i < this.packNames.length; i++) {
                        failedStatuses[i] = 0;
                        failedErrorCodes[i] = e.getErrorCode();
                    }
                    new Handler(this.looper).post(new StatusResultRunnable(this.callback, 0L, this.packNames, failedStatuses, failedErrorCodes));
                    return;
                }
                Map<String, AssetPackState> packStates = assetPackStates.packStates();
                // The three arrays are filled in the map's iteration order and share indexes, so
                // names[i], statuses[i] and errorCodes[i] describe the same pack. That order need
                // not match the request.
                String[] names = new String[packStates.size()];
                int[] statuses = new int[packStates.size()];
                int[] errorCodes = new int[packStates.size()];
                int index = 0;
                for (AssetPackState assetPackState : packStates.values()) {
                    names[index] = assetPackState.name();
                    statuses[index] = assetPackState.status();
                    errorCodes[index] = assetPackState.errorCode();
                    index++;
                }
                new Handler(this.looper).post(new StatusResultRunnable(this.callback, assetPackStates.totalBytes(), names, statuses, errorCodes));
            }
        }
    }

    /**
     * Receives every state change from the manager and forwards each one to its callbacks on its
     * Looper. As the shared download listener, it also retires finished packs from pendingPacks.
     */
    private final class StateUpdateListener implements AssetPackStateUpdateListener {
        private HashSet<IAssetPackManagerDownloadStatusCallback> callbacks;
        private Looper looper;

        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback) {
            // Uses the calling thread's Looper when none is given.
            this(callback, Looper.myLooper());
        }

        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
            this.callbacks = new HashSet<>();
            this.callbacks.add(callback);
            this.looper = looper;
        }

        /**
         * Takes a snapshot so the runnable iterates its own copy on the Looper thread while
         * addCallback may still change the live set.
         */
        private static Set<IAssetPackManagerDownloadStatusCallback> copyCallbacks(HashSet<IAssetPackManagerDownloadStatusCallback> callbacks) {
            return (Set<IAssetPackManagerDownloadStatusCallback>) callbacks.clone();
        }

        /**
         * Statuses 0, 4 and 5 end a pack's tracking: its name leaves pendingPacks, and when none
         * remain the wrapper's downloadListener is unregistered and cleared so the next fetch
         * registers a fresh one. Every state, final or not, is then forwarded with its byte counts
         * and progress.
         */
        private synchronized void onPackState(AssetPackState assetPackState) {
            switch (assetPackState.status()) {
                case 0:
                case 4:
                case 5:
                    // Holds the wrapper's lock, the same one requestPackDownload takes, so adding
                    // and removing pending packs do not interleave.
                    synchronized (instance) {
                        AssetPackManagerWrapper.this.pendingPacks.remove(assetPackState.name());
                        if (AssetPackManagerWrapper.this.pendingPacks.isEmpty()) {
                            AssetPackManagerWrapper.this.a(AssetPackManagerWrapper.this.downloadListener);
                            AssetPackManagerWrapper.this.downloadListener = null;
                        }
                    }
                    break;
            }
            // With no callbacks, nothing is posted.
            if (this.callbacks.size() == 0) {
                return;
            }
            new Handler(this.looper).post(new DownloadCompleteListener.StatusUpdateRunnable(copyCallbacks(this.callbacks), assetPackState.name(), assetPackState.status(), assetPackState.totalBytesToDownload(), assetPackState.bytesDownloaded(), assetPackState.transferProgressPercentage(), assetPackState.errorCode()));
        }

        public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback) {
            this.callbacks.add(callback);
        }

        @Override
        public final void onStateUpdate(AssetPackState state) {
            onPackState(state);
        }
    }

    private static final class MobileDataConfirmationListener implements OnSuccessListener<Integer> {
        private IAssetPackManagerMobileDataConfirmationCallback callback;
        private Looper looper;

        private static final class MobileDataConfirmationRunnable implements Runnable {
            private IAssetPackManagerMobileDataConfirmationCallback callback;
            private boolean confirmed;

            MobileDataConfirmationRunnable(IAssetPackManagerMobileDataConfirmationCallback callback, boolean confirmed) {
                this.callback = callback;
                this.confirmed = confirmed;
            }

            @Override
            public final void run() {
                this.callback.onMobileDataConfirmationResult(this.confirmed);
            }
        }

        public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback) {
            this.callback = callback;
            // Results are posted to the Looper of the thread that asked for the confirmation.
            this.looper = Looper.myLooper();
        }

        private void notifyResult(Integer resultCode) {
            if (this.callback != null) {
                // Only RESULT_OK counts as confirmed; any other value reports false.
                // With a null callback, nothing is posted.
                new Handler(this.looper).post(new MobileDataConfirmationRunnable(this.callback, resultCode == Activity.RESULT_OK));
            }
        }

        @Override
        public final void onSuccess(Integer result) {
            notifyResult(result);
        }
    }

    /**
     * Throws if an instance already exists, which leaves getInstance as the only route to one.
     */
    private AssetPackManagerWrapper(Context context) {
        if (instance != null) {
            throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
        }
        this.packManager = AssetPackManagerFactory.getInstance(context);
        this.pendingPacks = new HashSet<>();
    }

    /**
     * Creates the wrapper on the first call. Later calls return it and ignore their context
     * argument.
     */
    public static d getInstance(Context context) {
        if (instance == null) {
            instance = new AssetPackManagerWrapper(context);
        }
        return instance;
    }

    /**
     * Adds the callback to the shared download listener, creating and registering that listener
     * for the first pending fetch, then records the pack and fetches it. Doing the registration
     * and the recording before fetch means state updates caused by the fetch find both already in
     * place. The Looper comes from the caller, so progress is posted to the thread that ran the
     * state query.
     */
    private void requestPackDownload(String packName, IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
        synchronized (instance) {
            if (this.downloadListener == null) {
                StateUpdateListener stateUpdateListener = new StateUpdateListener(callback, looper);
                this.packManager.registerListener(stateUpdateListener);
                this.downloadListener = stateUpdateListener;
            } else {
                this.downloadListener.addCallback(callback);
            }
            this.pendingPacks.add(packName);
            this.packManager.fetch(Collections.singletonList(packName));
        }
    }

    @Override
    public final Object a(IAssetPackManagerDownloadStatusCallback callback) {
        // Each call registers a separate listener on the calling thread's Looper and returns it as
        // an opaque handle for a(Object).
        StateUpdateListener stateUpdateListener = new StateUpdateListener(callback);
        this.packManager.registerListener(stateUpdateListener);
        return stateUpdateListener;
    }

    @Override
    public final void a(String[] packNames) {
        this.packManager.cancel(Arrays.asList(packNames));
    }

    @Override
    public final String a(String packName) {
        AssetPackLocation packLocation = this.packManager.getPackLocation(packName);
        // Returns the pack's assetsPath, or an empty string when the manager reports no location
        // for it.
        return packLocation == null ? "" : packLocation.assetsPath();
    }

    @Override
    public final void a(String[] packNames, IAssetPackManagerDownloadStatusCallback callback) {
        // Starts one state query per pack, so each pack's result goes through its own
        // DownloadCompleteListener.
        for (String packName : packNames) {
            this.packManager.getPackStates(Collections.singletonList(packName)).addOnCompleteListener(new DownloadCompleteListener(callback, packName));
        }
    }

    @Override
    public final void a(String[] packNames, IAssetPackManagerStatusQueryCallback callback) {
        // A single query covers all packs, and their results arrive together through
        // StatusQueryListener.
        this.packManager.getPackStates(Arrays.asList(packNames)).addOnCompleteListener(new StatusQueryListener(callback, packNames));
    }

    @Override
    public final void b(String packName) {
        this.packManager.removePack(packName);
    }

    @Override
    public final void a(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback) {
        // Shows the cellular data confirmation and reports through MobileDataConfirmationListener
        // whether the user confirmed.
        this.packManager.showCellularDataConfirmation(activity).addOnSuccessListener(new MobileDataConfirmationListener(callback));
    }

    @Override
    public final void a(Object listener) {
        // Ignores anything that is not a StateUpdateListener, null included, so only handles from
        // a(callback) or the shared download listener get unregistered.
        if (!(listener instanceof StateUpdateListener)) {
            return;
        }
        this.packManager.unregisterListener((StateUpdateListener) listener);
    }
}
