/*
 * Stand-in for the outside reputation engine (see BerylliumEntryPoint): queries run one at a time
 * on a background thread against the server named by setting 1.
 */
package com.lanretro.starmobile.beryllium;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

final class HttpReputationEngine implements Beryllium {
    private final Map<Integer, Object> settings = new ConcurrentHashMap<Integer, Object>();
    private final Map<FileReputationTask, Future<?>> pending = new ConcurrentHashMap<FileReputationTask, Future<?>>();
    final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "reputation-engine");
        thread.setDaemon(true);
        return thread;
    });

    /** Asks the server about one file; the reputation carries the file's id (key 6). */
    FileReputation lookup(FileInfo info) throws BerylliumException {
        String server = (String) settings.get(1);
        if (server == null) {
            throw new BerylliumException("No reputation server set", 1);
        }
        FileReputation reputation = new BerylliumEntryPoint.Values();
        reputation.set(6, info.get(6));
        try {
            StringBuilder digest = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File((String) info.get(1)).toPath()))) {
                digest.append(String.format("%02x", b & 0xff));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(server + (server.endsWith("/") ? "" : "/") + digest).openConnection();
            int status = connection.getResponseCode();
            if (status == 404) {
                reputation.set(1, 2);
            } else if (status == 200) {
                reputation.set(1, 1);
                reputation.set(4, 3);
                reputation.set(5, BerylliumEntryPoint.readAll(connection.getInputStream()));
            } else {
                throw new BerylliumException("The reputation server answered " + status, 2);
            }
            connection.disconnect();
        } catch (IOException e) {
            throw new BerylliumException(e, 2);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new BerylliumException(e, 3);
        }
        return reputation;
    }

    private FileReputationResult query(FileReputationInput input) throws BerylliumException {
        BerylliumEntryPoint.Result result = new BerylliumEntryPoint.Result();
        for (Object info : input.getFileInfos()) {
            result.reputations.add(lookup((FileInfo) info));
        }
        return result;
    }

    @Override
    public void cancelAllRequests() {
        for (FileReputationTask task : new ArrayList<FileReputationTask>(pending.keySet())) {
            cancelRequest(task);
        }
    }

    @Override
    public void cancelRequest(FileReputationTask task) {
        Future<?> future = pending.remove(task);
        if (future != null) {
            future.cancel(true);
        }
    }

    @Override
    public FileReputationResult getFileReputation(FileReputationInput input) {
        try {
            return query(input);
        } catch (BerylliumException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void getFileReputationAsync(final FileReputationTask task, final FileReputationCallback callback) {
        FutureTask<Void> future = new FutureTask<Void>(() -> {
            try {
                callback.onSuccess(task, query(task.getFileReputationInput()));
            } catch (BerylliumException e) {
                callback.onFailure(task, e);
            } finally {
                pending.remove(task);
            }
        }, null);
        pending.put(task, future);
        executor.execute(future);
    }

    @Override
    public Object getProperty(int id) {
        if (id == 1) {
            return new ArrayList();
        }
        return id == 2 ? BerylliumEntryPoint.SEQUENCE : null;
    }

    @Override
    public Object getSetting(int id) {
        return settings.get(id);
    }

    @Override
    public void initialize(File storageDirectory) throws BerylliumException {
        if (storageDirectory == null || !storageDirectory.isDirectory()) {
            throw new BerylliumException("No storage directory", 1);
        }
    }

    /** The engine holds no data packages. */
    @Override
    public void onLiveUpdate(LiveUpdatePackage pkg, File contents) throws BerylliumException {
        throw new BerylliumException("Unknown product " + pkg.getProduct(), 1);
    }

    @Override
    public void setSetting(int id, Object value) {
        if (value == null) {
            settings.remove(id);
        } else {
            settings.put(id, value);
        }
    }

    @Override
    public void shutdown() {
        cancelAllRequests();
    }

    @Override
    public StreamingFileReputationTask startStreamingTask(final StreamingFileReputationCallback callback) {
        return new StreamingFileReputationTask() {
            private volatile boolean cancelled;

            public boolean takeFile(final FileInfo info) {
                if (cancelled) {
                    return false;
                }
                final StreamingFileReputationTask self = this;
                executor.execute(() -> {
                    if (cancelled) {
                        return;
                    }
                    try {
                        callback.onSuccess(self, info, lookup(info));
                    } catch (BerylliumException e) {
                        callback.onFailure(self, info, e);
                    }
                });
                return true;
            }

            /** Files are sent as they are taken. */
            public void flush() {
            }

            public void cancel() {
                cancelled = true;
            }
        };
    }
}
