package com.lanretro.starmobile.stapler.merge;

import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.FileReputationInput;
import com.lanretro.starmobile.stapler.FileReputationResult;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.core.FileInfoImpl;
import com.lanretro.starmobile.stapler.core.FileReputationResultImpl;
import com.lanretro.starmobile.stapler.core.StaplerImpl;
import com.lanretro.starmobile.stapler.util.ReputationCache;
import com.lanretro.starmobile.stapler.util.ReputationConverter;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is the core class to merge results from Beryllium and MSE. It does:
 * 
 * <pre>
 * 1. collect all usable item from both Beryllium and MSE, whatever format they are.
 * 2. merge all item from Beryllium and MSE into a standard FileReputation list and return.
 * </pre>
 * 
 * It provides awaitResult method, which blocks until the Beryllium results or error arrive.
 * 
 */

public final class ReputationCollector {
	/**
	 * Only the Beryllium fields and done are written under the lock; mseResults is appended
	 * without it.
	 */
	private FileReputationInput input;
	private ReputationCache stopwatch;
	private List berylliumResults;
	private BerylliumException berylliumError;
	private List mseResults;
	private StaplerImpl scanContext;
	private final Lock lock = new ReentrantLock();
	private final Condition resultReady = lock.newCondition();
	private boolean done = false;;

	public ReputationCollector(FileReputationInput input, StaplerImpl scanContext) {
		this.scanContext = scanContext;
		this.input = input;
		this.stopwatch = new ReputationCache();
		this.mseResults = new ArrayList();
	}

	/**
	 * On a Beryllium error, or with no Beryllium results, each MSE result stands alone, with no masking, default threat or
	 * onLocalScanDone. Otherwise the i-th MSE result pairs with the i-th Beryllium result and the
	 * i-th file info, and unequal counts throw StaplerException code 1.
	 */
	private FileReputationResult buildResult() throws StaplerException {
		int mseCount = mseResults.size();
		List ret = new ArrayList(mseCount);
		FileReputation fileRep;
		if (berylliumError != null || berylliumResults == null) {
			if (berylliumError != null) {
				int errCode = berylliumError.getErrorCode();
				StaplerLogger.getInstance().error("Beryllium query failure, error code: " + errCode
						+ ", msg: " + berylliumError.getMessage());
			}
			// create list directly from MseResult
			for (Iterator it = mseResults.iterator(); it.hasNext();) {
				MseResult r = (MseResult) it.next();
				fileRep = r.toFileReputation();
				ReputationMerger.mergeInto(r, null, fileRep, scanContext.getScanner());
				ret.add(fileRep);
			}
		} else {
			if (mseCount != berylliumResults.size()) {
				throw new StaplerException("Result size does not match, mse size = " + mseCount
						+ " while beryllium size = " + berylliumResults.size(),
						1);
			}
			FileInfoImpl fileInfo;
			for (int i = 0; i < mseCount; i++) {
				MseResult r = (MseResult) mseResults.get(i);
				fileRep = (FileReputation) berylliumResults.get(i);
				fileRep = ReputationMerger.mergeResults(r, fileRep, scanContext.getScanner(),
						scanContext.getPerformancePreference());
				// Set again because mergeResults can return the Beryllium reputation, which lacks
				// the MSE tag.
				fileRep.set(5, ((MseResult) mseResults.get(i)).getTag());
				fileInfo = (FileInfoImpl) input.getFileInfos().get(i);
				scanContext.getReputationHelper().onLocalScanDone(fileInfo, fileRep);
				ret.add(fileRep);
			}
		}

		FileReputationResultImpl frresult = new FileReputationResultImpl();
		frresult.setFileReputations(ret);

		return frresult;
	}

	/**
	 * Wakes the waiter without setting results or an error.
	 */
	public void markComplete() {
		try {
			lock.lock();
			done = true;
			resultReady.signal();
		} finally {
			lock.unlock();
		}
	}
	
	public void addCodedEntry(int code, Object tag) {
		// No entries are given, so this result has no greyware name, greywares or threats.
		mseResults.add(new MseResult(ReputationConverter.mapStatus(code), null, tag));
	}

	public void setBerylliumError(BerylliumException err) {
		try {
			lock.lock();
			this.berylliumError = err;
			done = true;
			resultReady.signal();
		} finally {
			lock.unlock();
		}
	}
	
	public void setBerylliumResults(List ret) {
		try {
			lock.lock();
			this.berylliumResults = ret;
			done = true;
			resultReady.signal();
		} finally {
			lock.unlock();
		}
	}
	
	public void addListEntry(List resultList, Object tag) {
		// List entries always carry result code 1.
		mseResults.add(new MseResult(1, resultList, tag));
	}
	
	public FileReputationResult awaitResult() throws StaplerException {
		try {
			lock.lock();
			// The loop also guards against spurious wakeups. An interrupt is logged and the wait
			// resumes instead of ending.
			while (!done) {
				try {
					resultReady.await();
				} catch (InterruptedException e) {
					StaplerLogger.getInstance().error(
							"Waiting for Reputation Results back from Beryllium interrupted: " + e.getMessage());
				}
			}
			// The result is built while the lock is still held.
			return buildResult();
		} finally {
			lock.unlock();
		}
	}
}
