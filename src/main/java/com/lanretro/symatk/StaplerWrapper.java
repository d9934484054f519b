/*
 * Wraps one reputation engine that rates a single APK path or installed package and turns each
 * answer into a ThreatInfo. initializeStapler must succeed first. It creates the factory and
 * engine under a storage folder and applies settings. The scan methods, createFileInfo and
 * getLiveupdateComponents check isInitialized and otherwise return null or an empty list. Each
 * scan builds one FileInfo carrying a colon-joined tag, submits it, and passes the single returned
 * reputation to parseFileReputation, which splits the tag apart again. unInitialize drops both
 * engine and factory, so a later initializeStapler starts over.
 */
package com.lanretro.symatk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanretro.logging.SymantecLogger;
import com.lanretro.starmobile.stapler.FileInfo;
import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.FileReputationInput;
import com.lanretro.starmobile.stapler.LiveUpdatePackage;
import com.lanretro.starmobile.stapler.ReputationGreywareBehavior;
import com.lanretro.starmobile.stapler.ReputationMalwareThreat;
import com.lanretro.starmobile.stapler.ReputationPerformance;
import com.lanretro.starmobile.stapler.ReputationPrivacyDetails;
import com.lanretro.starmobile.stapler.ReputationSecurity;
import com.lanretro.starmobile.stapler.Stapler;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.StaplerFactory;
import com.lanretro.starmobile.stapler.StreamingFileReputationCallback;
import com.lanretro.starmobile.stapler.StreamingFileReputationTask;
import com.lanretro.starmobile.stapler.core.StaplerFactoryImpl;
import com.lanretro.util.SystemFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A wrapper for Stapler, used as a 'core' in Security SDK and only exposed in package level,
 * so applications cannot create their own Stapler
 *
 */
class StaplerWrapper {
    private Context appContext = null;
    /**
     * Engine and factory are set together on success and cleared together on failure or
     * unInitialize; isInitialized needs both to be non-null.
     */
    private Stapler stapler = null;
    private StaplerFactory staplerFactory = null;

    public StaplerWrapper(Context context) {
        appContext = context;
    }

    /**
     * Initialize Stapler. If an async variant is needed, create a thread to use this
     * @return true if successful
     */
    public synchronized boolean initializeStapler() {
        // Starts true so an existing storage folder counts as success; it turns false only when
        // mkdirs fails or the engine throws.
        boolean ok = true;

        // Repeated calls return true without building a second engine; the method is synchronized
        // so two threads cannot both get past this check.
        if(stapler != null)
            return ok;

        try {
            // Gives the calling thread a Looper if it has none; Looper.prepare throws when called
            // twice on one thread, hence the check.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // Resolves to a folder beside the files directory, e.g. /data/data/app/files gives
            // /data/data/app/storage/.
            File storageDir = new File(appContext.getFilesDir().getParentFile() + File.separator + "storage" + File.separator);

            if (!storageDir.exists()) {
                ok = storageDir.mkdirs();
            }

            // If mkdirs failed nothing is created, so isInitialized stays false and false is
            // returned.
            if (ok) {
                staplerFactory = new StaplerFactoryImpl(appContext);
                stapler = staplerFactory.createStapler();
                stapler.initialize(storageDir);

                // A StaplerException thrown while applying settings is caught below just like one
                // from initialize.
                applySettings();
            }
        } catch (StaplerException e) {
            // Clears both fields so a partly built engine is not reported as initialized, and the
            // next call retries from scratch.
            stapler = null;
            staplerFactory = null;
            SymantecLogger.debug("scanengine",e.getMessage());
            ok = false;
        }
        return ok;
    }

    public LiveUpdatePackage createLiveUpdatePackage() {
        return staplerFactory.createLiveUpdatePackage();
    }

    public ThreatInfo scanByFilePath(String filepath) {
        ThreatInfo result = null;

        if(isInitialized()) {
            ThreatInfo.ThreatType type = ThreatInfo.ThreatType.NonInstalledFile;
            FileInfo fileInfo = staplerFactory.createFileInfo();
            // parseFileReputation takes path, type and version back from this tag by its known
            // ending, e.g. "/sdcard/a.apk:NonInstalledFile:padding", so mVersion becomes "padding"
            // for file scans.
            fileInfo.set(6, filepath + ThreatInfo.SPLITTER + type.toString() + ThreatInfo.SPLITTER + "padding");
            fileInfo.set(1, filepath);

            ArrayList<FileInfo> infos = new ArrayList<FileInfo>();
            infos.add(fileInfo);

            // create input
            FileReputationInput input = staplerFactory.createFileReputationInput();
            input.setFileInfos(infos);
            input.setTimeout(300*1000);

            try {
                FileReputation rep = null;
                List<FileReputation> reputations = stapler.getFileReputation(input).getFileReputations();

                // Only one FileInfo was sent, so exactly one reputation is expected; any other
                // count, or a null list, leaves the result null.
                if(reputations != null && reputations.size() == 1) {
                    rep = reputations.get(0);
                    result = parseFileReputation(rep);
                }
            } catch (StaplerException e) {
                // Engine errors are logged and give null, the same result as an unrated file.
                SymantecLogger.debug("scanengine", e.getMessage());
                SymantecLogger.info("scanengine", "Some kind of file error "+e.getMessage());
            }
        }
        return result;
    }

    public ThreatInfo scanByPackageName(String packageName) {
        ThreatInfo threatInfo = null;

        if(isInitialized()) {
            ThreatInfo.ThreatType type = ThreatInfo.ThreatType.InstalledNonSystemApp;
            PackageInfo pkginfo = null;
            try {
                pkginfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                SymantecLogger.debug("scanengine", e.getMessage());
                return null;
            }

            FileInfo fileInfo = staplerFactory.createFileInfo();
            fileInfo.set(1, pkginfo.applicationInfo.publicSourceDir);
            fileInfo.set(3, pkginfo);

            // The system flag picks the type written into the tag, which parseFileReputation turns
            // back into InstalledSystemApp or InstalledNonSystemApp.
            if ((pkginfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                type = ThreatInfo.ThreatType.InstalledSystemApp;
            }

            // Example tag: com.a.b:InstalledSystemApp:2.1. A versionName such as 2.1:beta is cut
            // at its colon when the tag is split, giving 2.1.
            fileInfo.set(6, packageName + ThreatInfo.SPLITTER + type.toString() + ThreatInfo.SPLITTER + pkginfo.versionName);
            ArrayList<FileInfo> infos = new ArrayList<FileInfo>();
            infos.add(fileInfo);

            // create input
            FileReputationInput input = staplerFactory.createFileReputationInput();
            input.setFileInfos(infos);
            input.setTimeout(300 * 1000);
            FileReputation rep = null;

            try {
                List<FileReputation> reputations = stapler.getFileReputation(input).getFileReputations();
                if(reputations != null && reputations.size() == 1) {
                    rep = reputations.get(0);
                    threatInfo = parseFileReputation(rep);
                }

            } catch (StaplerException e) {
                SymantecLogger.debug("scanengine",e.getMessage());
            }
        }

        return threatInfo;
    }

    public FileInfo createFileInfo() {
        // Returns null rather than throwing when the engine is not set up.
        if(!isInitialized())
            return null;

        return staplerFactory.createFileInfo();
    }

    /**
     * Get the LiveUpdatePackages that explains the stapler engine components
     * @return      a list of LiveUpdatePackages
     */
    @SuppressWarnings("unchecked")
    public List<LiveUpdatePackage> getLiveupdateComponents() {
        if(!isInitialized())
            return new ArrayList<LiveUpdatePackage>();

        // Reads the same property that applySettings logs; the unchecked cast assumes it holds
        // LiveUpdatePackage items.
        return (List<LiveUpdatePackage>) stapler.getProperty(1);
    }

    public StreamingFileReputationTask startStreamingFileReputationTask(StreamingFileReputationCallback callback) {
        StreamingFileReputationTask task = null;
        try {
            // Engine errors are logged and turn into a null task for the caller.
            task = stapler.startStreamingTask(callback);
        } catch (StaplerException e) {
            SymantecLogger.debug("scanengine", e.getMessage());
        }
        return task;
    }

    public void onLiveUpadte(LiveUpdatePackage lup, String filepath) throws StaplerException {
        // Engine errors propagate to the caller; settings are reapplied only when onLiveUpdate
        // returns normally.
        stapler.onLiveUpdate(lup, new File(filepath));
        applySettings();
    }

    /**
     * Returns null for a null reputation or when field 1 is not 1. Otherwise it fills a ThreatInfo
     * from the tag and the performance, security and greyware parts, and each absent part keeps
     * its defaults.
     */
    public ThreatInfo parseFileReputation(FileReputation rep) {
        if(rep == null) {
            return null;
        }

        int value = (Integer)rep.get(1);
        if(value != 1) {
            return null;
        }

        ThreatInfo info = new ThreatInfo();
        info.mPingData = (String)rep.get(7);
        String tag = (String)rep.get(5);
        String fileSuffix = ThreatInfo.SPLITTER + ThreatInfo.ThreatType.NonInstalledFile.toString()
                + ThreatInfo.SPLITTER + "padding";
        // A file path may itself contain ":", so a file scan tag is matched by its known ending.
        String[] splits = tag.endsWith(fileSuffix)
                ? new String[] { tag.substring(0, tag.length() - fileSuffix.length()),
                        ThreatInfo.ThreatType.NonInstalledFile.toString(), "padding" }
                : tag.split(":");
        // Example: /sdcard/a:b.apk:NonInstalledFile:padding keeps /sdcard/a:b.apk whole, while
        // com.a:InstalledNonSystemApp:1.0 splits into three parts.
        info.mPackageOrPath = splits[0];
        // valueOf throws IllegalArgumentException if the second part is not a ThreatType name.
        info.mType = ThreatInfo.ThreatType.valueOf(splits[1]);
        // A two-part tag gives an empty version, and parts after the third are dropped.
        info.mVersion = (splits.length > 2) ? splits[2] :"";


        // The indices read below match ThreatInfo's BATTERY_ and NETWORK_ constants (1, 2, 3, 6,
        // 4, 7); without this part the six fields stay 0.
        ReputationPerformance nativeRep = (ReputationPerformance) rep.get(6);
        if(nativeRep != null){
            info.mBatteryBackground = (Integer) nativeRep.get(1);
            info.mBatteryForeground = (Integer) nativeRep.get(2);
            info.mNetworkBackground = (Integer) nativeRep.get(3);
            info.mNetworkBackgroundMobile = (Integer) nativeRep.get(6);
            info.mNetworkOverall = (Integer) nativeRep.get(4);
            info.mNetworkOverallMobile = (Integer) nativeRep.get(7);
        }


        ReputationSecurity repS = (ReputationSecurity) rep.get(2);
        if(repS != null){
            // MalwareInfo is an inner class, so it is created through the owning ThreatInfo;
            // mMalwareInfo stays null when there is no security part.
            info.mMalwareInfo = info.new MalwareInfo();

            info.mMalwareInfo.mSecurityRating = (Integer) repS.get(2);
            List<ReputationMalwareThreat> repMTTes = (List<ReputationMalwareThreat>) repS.get(4);
            if(repMTTes!= null){
                for(ReputationMalwareThreat mT : repMTTes ){

                    ThreatInfo.MalwareThreat malTh = info.new MalwareThreat();
                    malTh.threatName = (String) mT.get(2);
                    malTh.threatType = (String) mT.get(3);
                    malTh.virusId = (Integer) mT.get(1);
                    SymantecLogger.debug("scanengine", String.format("vid = %d, "
                            + " name = %s, type = %s", malTh.virusId, malTh.threatName,
                            malTh.threatType));
                    info.mMalwareInfo.threats.add(malTh);
                }

            }
        }


        // Each greyware entry becomes one GreywareBehavior, appended to mBehaviors in the engine's
        // order.
        List<ReputationGreywareBehavior> reps = (List<ReputationGreywareBehavior>) rep.get(4);
        if(reps != null) {
            for(ReputationGreywareBehavior repg : reps) {
                int severityRating = (Integer) repg.get(3);
                int confidenceRating = (Integer) repg.get(6);

                ThreatInfo.GreywareBehavior repb = info.new GreywareBehavior();
                repb.mSeverityRating = severityRating;
                repb.mConfidenceRating = confidenceRating;
                repb.mDescId = (String) repg.get(1);

                ReputationPrivacyDetails privacyDetails = (ReputationPrivacyDetails) repg.get(8);

                // isPrivacyBehavior tests this detail for null, so only behaviors that get one
                // count as privacy behaviors.
                if(privacyDetails != null) {
                    ThreatInfo.PrivacyDetail privacyDetail = info.new PrivacyDetail();
                    // An absent destination or object ID keeps its default, null or 0.
                    if(privacyDetails.get(3)!=null){
                        privacyDetail.mDestinationDomainOrIP = (String) privacyDetails.get(3);
                    }
                    if(privacyDetails.get(2)!= null){
                        privacyDetail.mLeakTypeID = (Integer) privacyDetails.get(2);
                    }else{
                        privacyDetail.mLeakTypeID = 0; // unknown type
                    }
                    if(privacyDetails.get(1)!=null){
                        privacyDetail.mObjectID = (Integer) privacyDetails.get(1);
                    }

                    repb.mPrivacyDetail = privacyDetail;
                }
                List<Integer> repgList = (List<Integer>) repg.get(7);
                // Reset before OR-ing so the bits come only from this behavior's categories.
                repb.mCategories = 0;
                // map the Stapler categories to bit flags
                for (int categoriers : repgList) {
                    // Example: categories [0, 3] give 1 | 0x10 = 0x11, PRIVACY plus PERFORMANCE. 2
                    // and 4 map to ANNOYANCE and MONEY, and 1 sets 8, which has no named constant.
                    // Other values add nothing, so an empty list leaves MISC (0).
                    switch (categoriers) {
                        case 0:
                            repb.mCategories |= 1;
                            break;
                        case 1:
                            repb.mCategories |= 8;
                            break;
                        case 2:
                            repb.mCategories |= 2;
                            break;
                        case 3:
                            repb.mCategories |= 0x10;
                            break;
                        case 4:
                            repb.mCategories |= 4;
                            break;
                    }
                }
                SymantecLogger.debug("scanengine", info.mPackageOrPath + " : " + repb.mDescId);
                info.mBehaviors.add(repb);
            }
        }
        return info;
    }

    public boolean isInitialized() {
        return (stapler != null && staplerFactory != null);
    }

    public void unInitialize() {
        // Does nothing when already uninitialized. Otherwise it cancels pending requests before
        // shutdown, then clears both fields so initializeStapler builds a new engine.
        if(stapler != null) {
            stapler.cancelAllRequests();
            stapler.shutdown();
            stapler = null;
            staplerFactory = null;
        }
    }

    /**
     * Runs after initialization and after each successful live update, so both paths end with the
     * same settings.
     */
    private void applySettings() {
        stapler.setSetting(2,
                SystemFileUtils.readConfigValue("stapler", "https://rating-cloud.example"));
        stapler.setSetting(4, true);

        stapler.setSetting(7, 3);

        // standardize the language setting
        Locale locale = Locale.ENGLISH;
        String language = ((String)stapler.getSetting(1))
                .toLowerCase(locale);
        stapler.setSetting(1, language);
        SymantecLogger.debug("scanengine","batch size standard: MORE_RESPONSIVE");

        @SuppressWarnings("unchecked")
        List<LiveUpdatePackage> components = (List<LiveUpdatePackage>)
                stapler.getProperty(1);
        // Only logs each component; nothing is changed.
        for (LiveUpdatePackage lup : components) {
            SymantecLogger.debug("scanengine",lup.getProduct()
                    + " : " + lup.getLanguage()
                    + " : " + lup.getVersion()
                    + " : " + lup.getSequenceNumber());
        }
    }


}
