/*
 * Public scanning API. The static initialize queues an InitializeStaplerTask on a shared executor
 * and counts calls, and uninitialize takes back one count, tearing the shared stapler object down
 * only on the last. Constructing a Scanner checks that the stapler object is initialized and that
 * every item has a supported prefix, then queues a BatchScanTask that receives this Scanner and
 * reports through the ScannerCallback. cancel only sets the mCancel flag.
 */
package com.lanretro.symatk;

import com.lanretro.logging.Logger;
import com.lanretro.symatk.exception.InvalidArgumentException;
import com.lanretro.symatk.exception.ScannerNotInitializedException;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class for scanning.
 *
 * <p/>
 * Application could use this class to scan items.
 *
 */
public class Scanner {

	// Scanner context
	private ScannerCallback callback;

	// Store initialized instance count of the Scanner
    private static int initCount = 0;

    // ------------------Scanning thread pool------------------
    private static TaskExecutor executor = null;

	/**
	 * Set by cancel and never reset here; each Scanner has its own flag.
	 */
	public AtomicBoolean mCancel = new AtomicBoolean(false);

    // ------------------end of Scanning thread pool------------------

    /**
     * Create a Scanner and start scanning immediately.
     *
     * <p/>
     * Scanner object can only be created after initialization. If the operation succeeds, it will
     * create a Scanner object and automatically start scanning. Otherwise, it will throw
     * an exception. E.g. the context is null and there is no calling of initialization.
     *
     * @param items List of Scanner entries to scan.
     * @param callback ScannerCallback object to be called after the scanning.
     * @throws InvalidArgumentException If application try to pass a NULL or empty list of entries to scan, a NULL callback, or an incorrect or unknown entry for scanning.
     * @throws ScannerNotInitializedException If this scanner context is not initialized.
     */
    public Scanner(final Collection<String> items, final ScannerCallback callback) {
    	SymATK.ensureLooperPresent();
    	SymATK.getAppContext();

    	// Initialization is checked before the arguments, so a scanner created before
    	// initialization completes throws ScannerNotInitializedException even with valid
    	// arguments.
    	if (SymATK.getStaplerWrapper() == null
    			|| !SymATK.getStaplerWrapper().isInitialized()) {
			throw new ScannerNotInitializedException();
		}

		// An empty collection is rejected the same way as null.
		if (items == null || items.size() <= 0 || callback == null) {
			throw new InvalidArgumentException();
		}

		if (!areValidEntries(items)) {
			throw new InvalidArgumentException();
		}

		this.callback = callback;

		// Queue the scanning task
		BatchScanTask task = new BatchScanTask(SymATK.getAppContext(),
				SymATK.getStaplerWrapper(), this, this.callback, items);
		if (executor != null) {
			executor.execute(task);
		}
    }

    /**
     * Initialize this scanning context. Load necessary libraries and assets. It's the application's
     * responsibility to decide when scanning context will be initialized.
     *
     * @param callback Callback called to be notified with this event.
     */
    static public void initialize(final ScannerInitializeCallback callback) {
	    SymATK.ensureLooperPresent();
	    SymATK.getAppContext();

    	if (callback == null) {
			throw new InvalidArgumentException();
		}

    	if (executor == null) {
			executor = new TaskExecutor();
		}

    	// Queue the initializing task
    	InitializeStaplerTask task = new InitializeStaplerTask(SymATK.getAppContext(),
    							SymATK.getStaplerWrapper(), callback);
    	executor.execute(task);

    	// Counted when the task is queued, not when initialization completes.
    	++initCount;
    	Logger.debug("symatk", "Initialize stapler task launched");
    }

    /**
     * Cancel the initialization of the scanning context.
     *
     * @param callback Callback passed to {@link Scanner#initialize(ScannerInitializeCallback)}.
     */
    static public void cancelInitialize(final ScannerInitializeCallback callback) {
	    SymATK.ensureLooperPresent();
	    SymATK.getAppContext();
    }

    /**
     * Uninitialize the scanning context. If there are more than 1 call to
     * {@link Scanner#initialize(ScannerInitializeCallback)}, then should call
     * this API accordingly.
     *
     * @throws ScannerNotInitializedException If the current scanning context uninitialized.
     */
    static public void uninitialize() {
	    SymATK.ensureLooperPresent();
	    // Uninitialize scanning context
    	if (initCount > 1) {
			--initCount;
		} else {
			// On the last count the stapler object must still be initialized; otherwise
			// ScannerNotInitializedException is thrown and the count stays as it was.
			if (SymATK.getStaplerWrapper() == null
					|| !SymATK.getStaplerWrapper().isInitialized()) {
				throw new ScannerNotInitializedException();
			}

			SymATK.getStaplerWrapper().unInitialize();
			--initCount;
		}
    }

    /**
     * Register callback function for scanning events.
     *
     * @param callback Callback function to be registered to this scancontext.
     * @throws InvalidArgumentException If application passes a NULL callback.
     */
    static public void registerMonitor(final ScannerMonitorCallback callback) {
	    SymATK.ensureLooperPresent();
	    SymATK.getAppContext();

    	if (callback == null) {
			throw new InvalidArgumentException();
		}
    }

    /**
     * Unregister callback function for the specific scanning event.
     *
     * @param callback Callback function to be unregistered with this scancontext.
     */
    static public void unregisterMonitor(final ScannerMonitorCallback callback) {
	    SymATK.ensureLooperPresent();
	    SymATK.getAppContext();
    }

    private boolean areValidEntries(final Collection<String> items) {
    	for (String item : items) {
			// Each item must begin with fs:, fsr:, apk: or apkr:; the rest of the item is not
			// checked here, and one bad item rejects the whole collection.
			if (!item.matches("(fs|fsr|apk|apkr):.*")) {
				return false;
			}
        }

    	return true;
    }

    /**
     * Cancel the current scanning.
     */
    public void cancel() {
    	SymATK.ensureLooperPresent();
    	SymATK.getAppContext();
    	// Only the flag changes; no executor task is stopped here.
    	mCancel.set(true);
    }

    /**
     * Malware details keys
     */
    public static class MalwareDetailsKeys {
		/**
		 * The type of the malware
		 */
		public static final String TYPE = "type";

		/**
		 * The vid of the malware
		 */
		public static final String VID = "vid";

		/**
		 * The version of the malware
		 */
		public static final String VERSION = "version";

		/**
		 * The name of the malware
		 */
		public static final String NAME = "name";

		/**
		 * The package of the malware
		 */
		public static final String PACKAGE = "package";

		/**
		 * The file path of the malware
		 */
		public static final String FILE = "file";

		/**
		 * Private constructor, so the class serves only as a holder of key constants.
		 */
		private MalwareDetailsKeys() {
		}
	}
}
