package com.lanretro.symatk;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.lanretro.logging.SymantecLogger;
import com.lanretro.starmobile.stapler.LiveUpdatePackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the starmobile (stapler) library and provides methods for calling the stapler library from our sdk
 * 
 */
class StaplerPatcher {

	/**
	 * Status codes passed to ApplyPatchSuccessCallback; 0 means success.
	 */
	public final static int PATCH_STATUS_NO_PATCH_FILES = 0x01;
	public final static int PATCH_STATUS_OK = 0x0;
	public final static int PATCH_STATUS_STAPLER_EXCEPTION = 0x02;
	private static String TAG = "SYMATK";

	private Context context;
	private TaskExecutor executor;
	private StaplerWrapper stapler = null;
	private ArrayList<LiveUpdatePackage> packages = null;

	/**
	 * Eager singleton. Context, stapler and executor stay null until init is called.
	 */
	private static final StaplerPatcher INSTANCE = new StaplerPatcher();

	private StaplerPatcher() {

	}

	public static StaplerPatcher getInstance() {
		return INSTANCE;
	}

	/**
	 * Initializes the StaplerPatcher with the context and StaplerWrapper to initialize.
	 * @param ct context to intialize from.
	 * @param stapler StaplerWrapper to initialize.
	 */
	public void init(Context ct, StaplerWrapper stapler) {
		if (ct != null) {
			this.context = ct.getApplicationContext();
			this.stapler = stapler;
			this.executor = new TaskExecutor();
		}
	}

	/**
	 * Gets the list of live update component data passed in as map objects.
	 * @return deque of key, value information of the live update components.
	 */
	public Deque<HashMap<String, String>> getLuComponents() {
		List<LiveUpdatePackage> luComponents = null;
		Deque<HashMap<String, String>> ret = new ArrayDeque<HashMap<String, String>>();

		if ( (luComponents = getLiveupdateComponents()) != null ) {
			for (LiveUpdatePackage aPackage : luComponents) {
				if (aPackage != null) {
					SymantecLogger.debug(TAG, "stapler component:" + aPackage.getProduct());
					HashMap<String, String> component = new HashMap<String, String>();
					component.put("lu.registration.component_product_id", aPackage.getProduct());
					component.put("lu.registration.component_product_version", aPackage.getVersion());
					component.put("lu.registration.component_sequence_number", String.valueOf(aPackage.getSequenceNumber()));
					component.put("lu.registration.component_product_language", aPackage.getLanguage());
					component.put("lu.registration.component_product_name", aPackage.getProduct());
					component.put("lu.registration.component_product_description", aPackage.getProduct());
					component.put("lu.registration.component_need_upgrade", "true");
					ret.add(component);
				}
			}
		}

		return ret;
	}

	/**
	 * Retrieves the list of live update components.
	 * @return list of liveupdate components from stapler.
	 */
	public List<LiveUpdatePackage> getLiveupdateComponents() {
		// Initializes the stapler lazily; init must have supplied a stapler first.
		if (!stapler.isInitialized()) {
			stapler.initializeStapler();
		}
		return stapler.getLiveupdateComponents();
	}
	
	/**
	 * Registers the patch of a specific component and copies its files to the temp folder.
	 * @param product name of the component.
	 * @param version version of the component.
	 * @param language language of the component.
	 * @param number sequence number of the component.
	 * @param sourceFolder patching folder containing the components information and new definition.
	 */
	public void applyPatch(String product, String version, String language, long number, String sourceFolder) {
		// Does blocking file copies and stapler work, so a call from the main thread is rejected
		// with a RuntimeException.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new RuntimeException("Can't be called in main thread!");
		}

		Log.d(TAG, "calling run for component: patching :: " + product);
		// The stapler lock guards the packages list and serializes this with scans that lock the
		// same wrapper.
		synchronized (stapler) {
			if (this.packages == null) {
				packages = new ArrayList<LiveUpdatePackage>();
			}

			boolean found = false;
			Iterator<LiveUpdatePackage> iter = packages.iterator();
			while (iter.hasNext()) {
				LiveUpdatePackage lup = iter.next();
				// Duplicates are matched on product and sequence number only. A repeat call
				// registers nothing and copies no files.
				if (lup.getProduct().equals(product) && lup.getSequenceNumber() == number) {
					found = true;
					break;
				}
			}

			if (!found) {
				stapler.initializeStapler();
				LiveUpdatePackage lp = stapler.createLiveUpdatePackage();
				lp.setLanguage(language);
				lp.setProduct(product);
				lp.setSequenceNumber(number);
				lp.setVersion(version);

				packages.add(lp);

				// Every component copies into one shared lutemp folder, so files with the same
				// name from different components overwrite each other.
				String lutepFolder = context.getFilesDir().getAbsolutePath() + File.separator + "lutemp" + File.separator;
				this.copyPatchFiles(lutepFolder, sourceFolder);
			}
		}
	}
	
	/**
	 * Finally applies stapler patching of all components to be updated in a single process.
	 * @param callback Callback when the task is done regardless of failure or not.
	 * @see StaplerPatcher.ApplyPatchSuccessCallback
	 */
	public void finishAllPatchDownload(ApplyPatchSuccessCallback callback) {
		// With nothing registered, the callback runs synchronously with NO_PATCH_FILES and null
		// lists. Otherwise the task runs on the executor.
		if ( this.packages == null || this.packages.size() == 0 ) {
			callback.onApplyPatchCallBack(StaplerPatcher.PATCH_STATUS_NO_PATCH_FILES, null, null);
		} else {
			String lutepFolder = context.getFilesDir().getAbsolutePath() + File.separator + "lutemp" + File.separator;
			
			ApplyUpdatePatchTask task = new ApplyUpdatePatchTask(context, stapler, 
					lutepFolder, callback);
			this.executor.execute(task);

			SymantecLogger.debug(TAG, "STARTED WITH APPLYING PATCHING");
		} 
	}

	/**
	 * Retrieves the current list of packages to be updated from the StaplerPatcher object.
	 * @return list of packages to be updated from the StaplerPatcher object.
	 */
	ArrayList<LiveUpdatePackage> getPackages() {
		return packages;
	}

	/**
	 * Interface for passing a callback when the apply new definition is done.
	 *
	 */
	public interface ApplyPatchSuccessCallback {
		void onApplyPatchCallBack(int errorCode, ArrayList<LiveUpdatePackage> newList, ArrayList<LiveUpdatePackage> skippedList);
	}

	// Copies the regular files of fromFolder into toFolder, creating toFolder if needed.
	private void copyPatchFiles(String toFolder, String fromFolder) {
		// toFolder must end with a separator, because file names are appended to it directly.
		if (fromFolder == null || toFolder == null || toFolder.equals("")) {
			return;
		}
		File toDirectory = new File(toFolder);

		if (!toDirectory.exists()) {
			toDirectory.mkdirs();
		}

		File sourcePatchDirectory = new File(fromFolder);
		if (sourcePatchDirectory.exists()) {
			File[] sourcePatches = sourcePatchDirectory.listFiles();
			if (sourcePatches != null) {
				for (File patch : sourcePatches) {
					// Subdirectories of the source folder are skipped.
					if (!patch.isDirectory()) {
						String toPatchFile = toFolder + patch.getName();
						this.copyFile(patch.getAbsolutePath(), toPatchFile);
					}
				}
			}
		}
	}

	/**
	 * Errors are logged, not thrown, and an existing destination file is overwritten.
	 */
	private void copyFile(String fromPatchFolder, String toPatchFolder) {
		try {
			if ((new File(fromPatchFolder)).exists()) {

				InputStream in = new FileInputStream(fromPatchFolder);
				FileOutputStream out = new FileOutputStream(toPatchFolder);

				// Transfer bytes from in to out
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			}
		} catch (Exception e){
			SymantecLogger.error(TAG, e.getMessage());
		}
	}

	static void deleteFolder(String path) {
		if (path == null) {
			SymantecLogger.debug(TAG, "path is null");
			return;
		}

		// Drops a trailing separator before the "_x" sibling name is built.
		if (path.endsWith(File.separator)) {
			path = path.substring(0, path.lastIndexOf(File.separator));
		}

		File fileTobeDeleted = new File(path);

		if (!fileTobeDeleted.exists()) {
			SymantecLogger.debug(TAG, "File doesn't exist");
			return;
		}

		String deletePath = path;
		SymantecLogger.debug(TAG, "Try to delete: " + path);
		// The folder is renamed to a sibling with an "_x" suffix first, freeing the original path
		// before deletion. If the rename fails, the folder is deleted in place.
		File target = new File(fileTobeDeleted.getAbsolutePath() + "_x");
		if (fileTobeDeleted.renameTo(target)) {
			deletePath = target.getAbsolutePath();
		}

		StaplerPatcher.removeDirRecursively(deletePath);
	}

	/**
	 * Children are deleted before their directory, because File.delete fails on a non-empty
	 * directory. A directory whose listing returns null is left in place.
	 */
	private static void removeDirRecursively(String path) {
		if (path == null) {
			return;
		}

		File targetDir = new File(path);
		if (targetDir.exists()) {
			if (targetDir.isDirectory()) {
				File[] fileLists = targetDir.listFiles();
				if (fileLists == null) {
					SymantecLogger.debug(TAG, "There is no file in root directory.");
					return;
				}

				for (File file : fileLists) {
					removeDirRecursively(file.getAbsolutePath());
				}
			}

			targetDir.delete();
		} else {
			SymantecLogger.debug(TAG, "File doesn't exist in removeDirRecursively.");
		}
	}
}
