/*
 * Binds three engines into one reputation service: Beryllium, the MSE scanner and the MUD
 * detector, plus a MudScoreUpdater built from the last two. A read-write lock splits the public
 * methods in two. Query, cancel and getter calls share the read lock. Lifecycle, setting,
 * live-update and stream-start calls hold the write lock, so they wait for any query already in
 * progress. initialize must succeed before any method that calls checkInitialized. shutdown clears
 * the initialized flag and releases Beryllium, and initialize may then run again. Live updates and
 * the performance preference both act through the static ThresholdGuard, which limits how many
 * streamed files can be in flight.
 */
package com.lanretro.starmobile.stapler.core;

import android.content.Context;

import com.lanretro.starmobile.beryllium.Beryllium;
import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.BerylliumFactory;
import com.lanretro.starmobile.engine.LiveUpdatePackage;
import com.lanretro.starmobile.engine.MobileSecurityEngineException;
import com.lanretro.starmobile.engine.MobileSecurityEngineFactory;
import com.lanretro.starmobile.engine.MobileSecurityScanner;
import com.lanretro.starmobile.mud.MudDetector;
import com.lanretro.starmobile.mud.MudException;
import com.lanretro.starmobile.stapler.FileReputationCallback;
import com.lanretro.starmobile.stapler.FileReputationInput;
import com.lanretro.starmobile.stapler.FileReputationResult;
import com.lanretro.starmobile.stapler.FileReputationTask;
import com.lanretro.starmobile.stapler.Stapler;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.StreamingFileReputationCallback;
import com.lanretro.starmobile.stapler.StreamingFileReputationTask;
import com.lanretro.starmobile.stapler.jarjar.beryllium.proxy.BerylliumFactoryProxy;
import com.lanretro.starmobile.stapler.jarjar.mse.proxy.MseFactoryProxy;
import com.lanretro.starmobile.stapler.storage.StorageDirectories;
import com.lanretro.starmobile.stapler.util.TaskManager;
import com.lanretro.starmobile.stapler.util.StaplerLogger;
import com.lanretro.starmobile.stapler.util.StreamingTaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Java binding class of Stapler solution
 * Thread safe for query functions, single thread for all other functions
 */
public final class StaplerImpl implements Stapler {

    /**
     * Because the read lock is shared, many queries can run at once. Taking the write lock waits
     * for all of them to finish and blocks new ones until it is released.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private Lock readLock = rwLock.readLock();
    private Lock writeLock = rwLock.writeLock();

    /**
     * The factory is kept after initialize because onLiveUpdate and StreamingTaskImpl build
     * Beryllium objects from it.
     */
    private BerylliumFactory berylliumFactory;
    private Beryllium beryllium;

    private StorageDirectories storage;
    private MobileSecurityEngineFactory engineFactory;
    private MobileSecurityScanner scanner;
    private MudDetector mudDetector;
    /**
     * This helper is built once the MUD detector is initialized, and setSetting(6) passes the
     * performance preference to it through setFlags.
     */
    private MudScoreUpdater reputationHelper;
    /**
     * The flag is set only after every engine has been created and configured. A failed initialize
     * therefore leaves it false even though some engine fields may already be filled.
     */
    private boolean initialized;
    private Context context;
    /**
     * The value starts at 0 and changes only through setSetting(6); getPerformancePreference
     * unboxes it.
     */
    private Integer performancePreference;

    /**
     * The counter is static, so ids are unique across every StaplerImpl in the process, starting
     * at 10001. Being atomic, it also gives distinct ids to queries that run in parallel under the
     * shared read lock.
     */
    private static final AtomicInteger requestIdCounter = new AtomicInteger(10001);

    /**
     * Both managers start out null. queryManager is created in initialize, while streamManager is
     * created by the first startStreamingTask call and dropped again at shutdown.
     */
    private TaskManager queryManager = null;
    private StreamingTaskExecutor streamManager = null;

    public StaplerImpl(Context context) {
        this.context = context;
        this.performancePreference = 0;
    }

    /**
     * This check runs after each public method takes its lock. Because shutdown clears the flag
     * and nulls beryllium, calls made after shutdown are rejected here too.
     */
    private void checkInitialized() {
        if (!initialized || scanner == null || reputationHelper == null || beryllium == null) {
            throw new IllegalStateException("Stapler has not been intialized properly");
        }
    }

    private static int nextRequestId() {
        return requestIdCounter.getAndIncrement();
    }

    /**
     * Cancel a running task
     *
     * @param task running task to cancel
     */
    public void cancelTask(FileReputationTask task) {

        try {
            // The Beryllium request is cancelled first and then detached from the input, so a
            // repeated cancel does not forward it to Beryllium again. Only after that does
            // queryManager cancel its own tracking of the task.
            readLock.lock();
            checkInitialized();
            FileReputationInputImpl input = (FileReputationInputImpl) task.getFileReputationInput();
            com.lanretro.starmobile.beryllium.FileReputationTask berylliumTask = input.getTask();
            if (berylliumTask != null) {
                beryllium.cancelRequest(berylliumTask);
                input.setTask(null);
            }

            queryManager.cancelTask(task);
        } catch (StaplerException e) {
            StaplerLogger.getInstance().warn("Exception happened when cancel a query: " + e.getMessage());
            throw new IllegalStateException(e);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Cancel all running queries
     */
    @Override
    public void cancelAllRequests() {

        try {
            readLock.lock();
            checkInitialized();
            queryManager.cancelAll();
        } catch (StaplerException e) {
            StaplerLogger.getInstance().warn("Exception happened when cancel all queries: " + e.getMessage());
            throw new IllegalStateException(e);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get stapler file reputation result synchronously, this function will be blocked unless return
     * the reputation result
     *
     * @param input FileReputation input object created via Stapler interface
     * @return FileReputationResult Reputation result
     *
     * @throws StaplerException in case of function fails
     */
    @Override
    public FileReputationResult getFileReputation(FileReputationInput input)
            throws StaplerException {
        FileReputationInputImpl taskInput;

        try {
            readLock.lock();
            checkInitialized();

            // Only inputs created through the Stapler interface carry the impl state needed here.
            // A foreign implementation is turned into an IllegalArgumentException instead of a
            // ClassCastException.
            try {
                taskInput = (FileReputationInputImpl) input;
            } catch (ClassCastException e) {
                throw new IllegalArgumentException(
                        "The task object should be created via Stapler interface");
            }
            // Each query gets a fresh id from nextRequestId, stored through setRequestId.
            taskInput.setRequestId(nextRequestId());

            // This call blocks while the read lock is held, so onLiveUpdate, setSetting and
            // shutdown wait until the query returns.
            return ReputationQuery.queryReputationSync(taskInput, this);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Query reputation request, return the query task which can be used to cancel query request along
     * with a callback which will be invoked asynchronously when result is received
     *
     * @param task     task it file reputation task object created via Stapler interface
     * @param callback indicate to the caller that a reputation result is obtained
     * @throws StaplerException in case of function fails
     */
    @Override
    public void getFileReputationAsync(FileReputationTask task, FileReputationCallback callback)
            throws StaplerException {

        try {
            readLock.lock();
            checkInitialized();

            FileReputationTaskImpl taskTmp;
            FileReputationInputImpl taskInput;

            try {
                // Both the task and its input must be impl classes. A failure in either cast is
                // reported the same way.
                taskTmp = (FileReputationTaskImpl) task;
                taskInput = (FileReputationInputImpl) task.getFileReputationInput();
            } catch (ClassCastException e) {
                throw new IllegalArgumentException(
                        "The task object should be created via Stapler interface");
            }
            taskInput.setRequestId(nextRequestId());
            // The task is linked back to this Stapler before it is submitted, so the query
            // machinery can reach the engines through it.
            taskTmp.setOwner(this);

            // The call returns once the query is submitted, and the callback receives the result
            // later.
            ReputationQuery.queryReputationAsync(taskTmp, callback, this);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get the localized string for the MSE behavior id
     *
     * @param locale the locale string
     * @param behaviorId MSE behavior id in the scan result
     * @return the localized string
     */
    @Override
    public String getLocalizedString(String locale, String behaviorId) {
        try {
            readLock.lock();
            checkInitialized();

            // The scanner is asked for a details map, and the string is read from key 2. If the
            // map is missing the method logs a warning and returns null; if the key is absent, the
            // map's get also yields null.
            Map greywareDetails = scanner.getGreywareDetails(locale, behaviorId);
            if (greywareDetails == null) {
                StaplerLogger.getInstance().warn(
                        "No localized string found, behaviorId: " + behaviorId + ", locale: "
                                + locale);
                return null;
            }

            return (String) greywareDetails.get(2);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get stapler property
     *
     * @param id property id
     * @return property value
     */
    @Override
    public Object getProperty(int id) {
        try {
            readLock.lock();
            checkInitialized();

            Object result;
            switch (id) {
                // Id 1 merges the live-update package lists of all three engines into stapler
                // package objects: Beryllium first, then scanner property 5, then MUD property 1.
                // A null list from any engine is logged and skipped, so the result may be partial
                // but is never null.
                case 1:
                    List<com.lanretro.starmobile.stapler.LiveUpdatePackage> packages = new ArrayList<com.lanretro.starmobile.stapler.LiveUpdatePackage>();
                    List<com.lanretro.starmobile.beryllium.LiveUpdatePackage> berylliumPackages = (List<com.lanretro.starmobile.beryllium.LiveUpdatePackage>) beryllium
                            .getProperty(1);
                    if (berylliumPackages == null) {
                        StaplerLogger.getInstance().warn("Beryllium return null for property LiveUpdatePackage");
                    } else {
                        for (com.lanretro.starmobile.beryllium.LiveUpdatePackage pkg : berylliumPackages) {
                            com.lanretro.starmobile.stapler.LiveUpdatePackage lp = new LiveUpdatePackageImpl();
                            lp.setLanguage(pkg.getLanguage());
                            lp.setProduct(pkg.getProduct());
                            lp.setSequenceNumber(pkg.getSequenceNumber());
                            lp.setVersion(pkg.getVersion());
                            packages.add(lp);
                        }
                    }
                    List<LiveUpdatePackage> mseResultPackages = (List<LiveUpdatePackage>) scanner
                            .getProperty(5);
                    packages.addAll(convertPackages(mseResultPackages));

                    List<LiveUpdatePackage> mudResultPackages = (List<LiveUpdatePackage>) mudDetector
                            .getProperty(1);
                    packages.addAll(convertPackages(mudResultPackages));

                    result = packages;
                    break;
                // Id 2 is scanner property 4, passed through unchanged.
                case 2:
                    result = scanner.getProperty(4);
                    break;
                default:
                    throw new IllegalArgumentException("The property is not supported: " + id);
            }
            return result;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get stapler setting value
     *
     * @param id setting id
     * @return setting value
     */
    @Override
    public Object getSetting(int id) {
        try {
            readLock.lock();
            checkInitialized();

            Object value;
            switch (id) {
                // Stapler setting ids map onto engine ids as follows: 1 becomes scanner 2; 2, 4
                // and 5 become Beryllium 1, 3 and 4; 6 is held locally; 7 is read from Beryllium
                // 6. Id 3 and any other id fall to the default branch.
                case 1:
                    value = scanner.getSetting(2);
                    break;
                case 2:
                    value = beryllium.getSetting(1);
                    break;
                case 4:
                    value = beryllium.getSetting(3);
                    break;
                case 5:
                    value = beryllium.getSetting(4);
                    break;
                case 6:
                    value = performancePreference;
                    break;
                case 7:
                    // Setting 7 accepts only the values 1 to 3 from Beryllium. A null or
                    // out-of-range value raises IllegalArgumentException rather than being
                    // returned.
                    Object beryliumPerformancePreference = beryllium
                            .getSetting(6);
                    if (beryliumPerformancePreference != null) {
                        switch (((Integer) beryliumPerformancePreference)) {
                            case 1:
                                value = 1;
                                break;
                            case 2:
                                value = 2;
                                break;
                            case 3:
                                value = 3;
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Unsupported PerformancePreference enum value "
                                                + beryliumPerformancePreference);
                        }
                    } else {
                        throw new IllegalArgumentException(
                                "The setting value get from Beryllium is null");
                    }
                    break;
                default:
                    throw new IllegalArgumentException("The setting id is not supported: " + id);
            }

            return value;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * This getter takes no lock. StreamingTaskImpl calls it from its constructor while
     * startStreamingTask already holds the write lock.
     */
    public Beryllium getBeryllium() {
        return beryllium;
    }

    /**
     * Initialize the stapler object
     *
     * @param dir storage directories passed by user
     * @throws StaplerException in case of function fails
     */
    @Override
    public void initialize(File dir) throws StaplerException {
        try {
            writeLock.lock();
            // Only a second call without an intervening shutdown is rejected, since shutdown
            // resets the flag.
            if (initialized) {
                throw new IllegalStateException("stapler has already been initialized");
            }

            StaplerLogger.getInstance().info("stapler sequence: 2015073101, version: 5.1.0.6");

            // The directory is validated before any engine is created, so a bad path leaves every
            // engine field untouched.
            if (dir == null || dir.isDirectory() == false) {
                String msg = "The input storage directory is not an valid directory: "
                        + (dir == null ? null : dir.getAbsolutePath());
                throw new StaplerException(msg, 5);
            }

            // StorageDirectories derives the separate Beryllium and MSE directories from the
            // caller's directory.
            storage = new StorageDirectories(dir);
            queryManager = new TaskManager();

            StaplerLogger.getInstance().debug("initialize started for beryllium");
            try {
                // Beryllium is created by its factory, initialized on its own directory and then
                // given one fixed setting. Any BerylliumException is reported with code 3.
                berylliumFactory = new BerylliumFactoryProxy(context, storage.getBerylliumDir());
                beryllium = berylliumFactory.createBeryllium();
                beryllium.initialize(storage.getBerylliumDir());
                beryllium.setSetting(5, 3);
            } catch (BerylliumException e) {
                throw new StaplerException("Exeption while create beryllium factory proxy", e,
                        3);
            }

            StaplerLogger.getInstance().debug("initialize mse started");
            try {
                // The scanner and the MUD detector are built by the same factory and initialized
                // on the same directory. MudScoreUpdater is created only after the MUD detector is
                // initialized.
                File mseDir = storage.getMseDir();

                engineFactory = new MseFactoryProxy(context, mseDir);
                scanner = engineFactory.createScanner();
                mudDetector = engineFactory.createMud();
                scanner.initialize(mseDir);
                mudDetector.initialize(mseDir);

                reputationHelper = new MudScoreUpdater(mudDetector, engineFactory);

                // Three fixed scanner settings are switched on as part of every initialize.
                scanner.setSetting(1, true);
                scanner.setSetting(3, true);
                scanner.setSetting(4, true);

            } catch (MobileSecurityEngineException e) {
                throw new StaplerException("Exeption while create MSE factory proxy", e,
                        3);
            } catch (MudException e) {
                throw new StaplerException("Exeption while initialize MUD", e,
                        3);
            }
            // The ThresholdGuard limit is derived from Beryllium's stored preference before the
            // service is marked ready, so streams never start with the limit unset.
            applyPerformancePreference();

            initialized = true;
            StaplerLogger.getInstance().debug("initialize done");
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Update reputation data packages, once the signature update is finished the update package
     * should be ready to be accepted
     *
     * @param pkg      Information of the package
     * @param contents The update contents are put in this object
     * @throws StaplerException in case of function fails
     */
    @Override
    public void onLiveUpdate(com.lanretro.starmobile.stapler.LiveUpdatePackage pkg, File contents)
            throws StaplerException {

        // This flag records whether acquireAll succeeded, so the finally block resets the guard
        // only when this call holds it.
        boolean gotThresholdLock = false;
        try {
            writeLock.lock();
            checkInitialized();

            // Any input registered by cookie in queryManager means a non-streaming query is still
            // pending. The update is refused and each cookie is logged.
            Map<?, ?> runningRequests = queryManager.getInputsByCookie();
            if (runningRequests.size() > 0) {
                for (Map.Entry<?, ?> item : runningRequests.entrySet()) {
                    StaplerLogger.getInstance().warn("Try LiveUpdate but there are running queries/tasks cookie: " + item.getKey());
                }
                throw new StaplerException("Can NOT do LiveUpdate as there are runing/pengding chunk query requests",
                        1);
            }

            // acquireAll fails while any streaming slot is in use. Once it succeeds, takeFile
            // cannot acquire a slot until the guard is reset in the finally block.
            if (!ThresholdGuard.acquireAll()) {
                throw new StaplerException(
                        "Can NOT do LiveUpdate as there are runing/pengding streaming query requests",
                        1);
            }

            gotThresholdLock = true;

            // The contents directory is checked after the guard is taken, and the finally block
            // still resets the guard if the check fails.
            if (contents == null || !contents.isDirectory()) {
                throw new IllegalArgumentException(
                        "The input contents directory is not a valid directory: "
                                + (contents == null ? "null" : contents.getPath()));
            }
            // The package is routed to the first engine whose current package list contains its
            // product name, ignoring case, checking Beryllium, then MSE, then MUD. For example, a
            // product listed only by the scanner fails the Beryllium check and goes to
            // scanner.onLiveUpdate.
            if (isBerylliumProduct(pkg)) {
                try {
                    com.lanretro.starmobile.beryllium.LiveUpdatePackage tmpPkg = berylliumFactory
                            .createLiveUpdatePackage();
                    tmpPkg.setLanguage(pkg.getLanguage());
                    tmpPkg.setProduct(pkg.getProduct());
                    tmpPkg.setSequenceNumber(pkg.getSequenceNumber());
                    tmpPkg.setVersion(pkg.getVersion());
                    beryllium.onLiveUpdate(tmpPkg, contents);
                } catch (BerylliumException e) {
                    throw new StaplerException("Exceptioned to update " + pkg.getProduct() + ": "
                            + e.getMessage(), e, 4);
                }
            } else if (isMseProduct(pkg)) {
                try {
                    scanner.onLiveUpdate(toEnginePackage(pkg), contents);
                } catch (MobileSecurityEngineException e) {
                    throw new StaplerException("Exceptioned to update " + pkg.getProduct() + ": "
                            + e.getMessage(), e, 4);
                }
            } else if (isMudProduct(pkg)) {
                try {
                    mudDetector.onLiveUpdate(toEnginePackage(pkg), contents);
                } catch (MudException e) {
                    throw new StaplerException("Exceptioned to update " + pkg.getProduct() + ": "
                            + e.getMessage(), e, 4);
                }
            } else {
                // A product that no engine lists is rejected with code 5.
                throw new StaplerException("Not support live update for product "
                        + pkg.getProduct(), 5);
            }
        } finally {
            if (gotThresholdLock) {
                // The nested finally releases the write lock even if the guard reset throws.
                try {
                    ThresholdGuard.reset();
                } finally {
                    writeLock.unlock();
                }
            } else {
                writeLock.unlock();
            }
        }
    }

    /**
     * Set stapler setting
     *
     * @param id    setting id
     * @param value setting value
     */
    @Override
    public void setSetting(int id, Object value) {
        try {
            writeLock.lock();
            checkInitialized();

            // Setting ids map to engine ids the same way as in getSetting. Writes take the write
            // lock, so a change never overlaps a running query.
            switch (id) {
                case 1:
                    scanner.setSetting(2, value);
                    break;
                case 2:
                    beryllium.setSetting(1, value);
                    break;
                case 4:
                    beryllium.setSetting(3, value);
                    break;
                case 5:
                    beryllium.setSetting(4, value);
                    break;
                case 6:
                    // A value that is not an Integer fails this cast, and the catch below turns it
                    // into an IllegalArgumentException.
                    performancePreference = (Integer) value;
                    reputationHelper.setFlags(performancePreference);
                    break;
                case 7:
                    if (value == null) {
                        throw new IllegalArgumentException(
                                "Unsupported PerformancePreference enum value: null");
                    }
                    // Only the values 1 to 3 are forwarded to Beryllium setting 6. The
                    // ThresholdGuard limit is then recomputed so it follows the new preference.
                    int beryliumPerformancePreference = 0;
                    switch ((Integer) value) {
                        case 1:
                            beryliumPerformancePreference = 1;
                            break;
                        case 2:
                            beryliumPerformancePreference = 2;
                            break;
                        case 3:
                            beryliumPerformancePreference = 3;
                            break;
                        default:
                            throw new IllegalArgumentException(
                                    "Unsupported PerformancePreference enum value: "
                                            + value);
                    }
                    beryllium.setSetting(6,
                            beryliumPerformancePreference);
                    applyPerformancePreference();
                    break;
                default:
                    throw new IllegalArgumentException(
                            "property is not supported, id is " + id + ", value is " + value);
            }
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("invalid value, " + ex.toString());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The slot limit is derived from Beryllium setting 6: a null value or 1 gives 70 slots, and
     * any other value gives 35. For example, setSetting(7, 2) stores 2 and then limits the stream
     * to 35 files.
     */
    private void applyPerformancePreference() {
        Integer berylliumPerformancePreference = (Integer) beryllium
                .getSetting(6);
        if (berylliumPerformancePreference != null && berylliumPerformancePreference.intValue() != 1) {
            ThresholdGuard.setMaxCount(35);
        } else {
            ThresholdGuard.setMaxCount(70);
        }
    }

    /**
     * Shutdown stapler
     */
    @Override
    public void shutdown() {

        try {
            // Teardown order is queryManager, then the shared stream executor, then the flag and
            // Beryllium. If queryManager throws, Beryllium is still shut down before the error is
            // rethrown unchecked.
            writeLock.lock();
            queryManager.shutdown();

            if (streamManager != null) {
                streamManager.stop();
                streamManager = null;
            }

            initialized = false;
            shutdownBeryllium();
        } catch (StaplerException e) {
            String msg = "Exception while shutdown Stapler: " + e.getMessage();
            shutdownBeryllium();
            throw new IllegalStateException(msg, e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Nulling the field makes repeat calls do nothing and makes checkInitialized reject any later
     * use.
     */
    private void shutdownBeryllium() {
        if (beryllium != null) {
            StaplerLogger.getInstance().debug("going to shutdown beryllium");
            beryllium.shutdown();
            beryllium = null;
        }
    }

    /**
     * Get the scanner of Mobile Security Engine (MSE)
     *
     * @return the scanner associated with this stapler object
     */
    public MobileSecurityScanner getScanner() {
        return scanner;
    }

    /**
     * Get the factory of Beryllium for build Beryllium related object
     *
     * @return the factory associated with this stapler object
     */
    public BerylliumFactory getBerylliumFactory() {
        return berylliumFactory;
    }

    /**
     * Get the MUD reputation helper object
     *
     * @return the MUD reputation helper associated with this stapler object
     */
    public com.lanretro.starmobile.stapler.core.MudScoreUpdater getReputationHelper() {
        return reputationHelper;
    }

    /**
     * @return performance preference level
     */
    public int getPerformancePreference() {
        // The field is a boxed Integer, unboxed here.
        return performancePreference;
    }

    /**
     * @return the manager and executor for stream queries
     */
    public StreamingTaskExecutor getStreamManager() {
        // This returns null before the first streaming task is started or after shutdown.
        return streamManager;
    }

    /**
     * @return the manager for chunck queries
     */
    public TaskManager getQueryManager() {
        return queryManager;
    }

    /**
     * Prepare for stream query submittion
     * @param callback the callback binding for the stream
     * @return the stream object
     */
    @Override
    public StreamingFileReputationTask startStreamingTask(StreamingFileReputationCallback callback) {
        // The callback is checked before the lock is taken, so a bad argument never waits on
        // running queries.
        if (callback == null) {
            throw new IllegalArgumentException("The callback parameter should not be null");
        }
        try {
            writeLock.lock();
            checkInitialized();
            // One StreamingTaskExecutor is shared by all streaming tasks. It is created on the first
            // stream and stopped and dropped at shutdown.
            if (streamManager == null) {
                this.streamManager = new StreamingTaskExecutor();
            }
            // Each call returns a new stream object, and its constructor starts a separate
            // Beryllium streaming task.
            return new com.lanretro.starmobile.stapler.core.StreamingTaskImpl(callback, this);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The four package fields are copied into stapler package objects. A null input yields an
     * empty list with a warning, so the addAll calls in getProperty always receive a list.
     */
    private static List<com.lanretro.starmobile.stapler.LiveUpdatePackage> convertPackages(
            List<LiveUpdatePackage> resultPackages) {
        List<com.lanretro.starmobile.stapler.LiveUpdatePackage> packages = new ArrayList<com.lanretro.starmobile.stapler.LiveUpdatePackage>();
        if (resultPackages == null) {
            StaplerLogger.getInstance().warn(
                    "MSE/MUD return null for property " + LiveUpdatePackage.class.getSimpleName());
        } else {
            for (LiveUpdatePackage pkg : resultPackages) {
                com.lanretro.starmobile.stapler.LiveUpdatePackage lp = new LiveUpdatePackageImpl();
                lp.setLanguage(pkg.getLanguage());
                lp.setProduct(pkg.getProduct());
                lp.setSequenceNumber(pkg.getSequenceNumber());
                lp.setVersion(pkg.getVersion());
                packages.add(lp);
            }
        }
        return packages;
    }

    /**
     * The product name is matched, ignoring case, against the packages Beryllium reports right
     * now; the search stops at the first match.
     */
    private boolean isBerylliumProduct(com.lanretro.starmobile.stapler.LiveUpdatePackage pkg) {
        String product = pkg.getProduct();
        boolean isProduct = false;
        List<com.lanretro.starmobile.beryllium.LiveUpdatePackage> berylliumResultPackages = (List<com.lanretro.starmobile.beryllium.LiveUpdatePackage>) beryllium
                .getProperty(1);
        for (com.lanretro.starmobile.beryllium.LiveUpdatePackage ppackage : berylliumResultPackages) {
            if (product.equalsIgnoreCase(ppackage.getProduct())) {
                isProduct = true;
                break;
            }
        }
        return isProduct;
    }

    /**
     * This performs the same case-insensitive lookup against the scanner's property 5 package
     * list.
     */
    private boolean isMseProduct(com.lanretro.starmobile.stapler.LiveUpdatePackage pkg) {
        String product = pkg.getProduct();
        boolean isProduct = false;
        List<LiveUpdatePackage> mseResultPackages = (List<LiveUpdatePackage>) scanner
                .getProperty(5);
        for (LiveUpdatePackage ppackage : mseResultPackages) {
            if (product.equalsIgnoreCase(ppackage.getProduct())) {
                isProduct = true;
                break;
            }
        }
        return isProduct;
    }

    /**
     * This performs the same case-insensitive lookup against the MUD detector's property 1 package
     * list.
     */
    private boolean isMudProduct(com.lanretro.starmobile.stapler.LiveUpdatePackage pkg) {
        String product = pkg.getProduct();
        boolean isProduct = false;
        List<LiveUpdatePackage> mudResultPackages = (List<LiveUpdatePackage>) mudDetector
                .getProperty(1);
        for (LiveUpdatePackage ppackage : mudResultPackages) {
            if (product.equalsIgnoreCase(ppackage.getProduct())) {
                isProduct = true;
                break;
            }
        }
        return isProduct;
    }

    /**
     * The engine package is built through the engine factory and shared by both the MSE and MUD
     * update paths, copying the same four fields as convertPackages.
     */
    private LiveUpdatePackage toEnginePackage(com.lanretro.starmobile.stapler.LiveUpdatePackage pkg) {
        LiveUpdatePackage tmpPkg = engineFactory.createLiveUpdatePackage();
        tmpPkg.setLanguage(pkg.getLanguage());
        tmpPkg.setProduct(pkg.getProduct());
        tmpPkg.setSequenceNumber(pkg.getSequenceNumber());
        tmpPkg.setVersion(pkg.getVersion());
        return tmpPkg;
    }
}
