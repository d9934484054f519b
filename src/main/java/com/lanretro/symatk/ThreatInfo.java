package com.lanretro.symatk;

import java.util.ArrayList;
import java.util.List;

public class ThreatInfo {



    /**
     * Separator of the scan tag; parseFileReputation splits on ":" and expects path or package,
     * ThreatType name, then version.
     */
    public static final String SPLITTER = ":";

    /**
     * The identification string of a package or path via Stapler API
     */
    public String mPackageOrPath;

    /**
     * type of the threat
     */
    public ThreatType mType;

    /**
     * Opaque ping data string from the file reputation
     */
    public String mPingData = "";

    /**
     * Battery and network scorings
     */
    public static final int BATTERY_BACKGROUND = 1;

    public static final int BATTERY_FOREGROUND = 2;

    public static final int NETWORK_BACKGROUND = 3;

    public static final int NETWORK_OVERALL = 4;

    public static final int NETWORK_BACKGROUND_MOBILE = 6;

    public static final int NETWORK_OVERALL_MOBILE = 7;

    public int mBatteryBackground = 0;

    public int mBatteryForeground = 0;

    public int mNetworkBackground = 0;

    public int mNetworkBackgroundMobile = 0;

    public int mNetworkOverall = 0;

    public int mNetworkOverallMobile = 0;

    public String mCookie = "";

    /**
     * version name of installed app
     */
    public String mVersion = "";

    /**
     * If the scanned entry is trusted
     */
    public boolean mIsTrusted = false;

    public enum ThreatType {
        InstalledSystemApp,
        InstalledNonSystemApp,
        NonInstalledFile
    }

    /**
     * A list of grey behaviors this file has
     * by default, it is an empty list
     */
    public ArrayList<GreywareBehavior> mBehaviors = new ArrayList<>();

    public ThreatInfo() {
        mIsTrusted = false;
    }

    public class GreywareBehavior {

        public String mDescId;

        /**
         * Bit mask of the categories this behavior belongs to.
         */
        public int mCategories;

        public static final int PRIVACY = (1 << 0);

        public static final int ANNOYANCE = (1 << 1);

        public static final int MONEY = (1 << 2);

        public static final int PERFORMANCE = (1 << 4);

        public static final int MISC = 0;

        /**
         * Severity steps are 10 apart, from LOW_SEVERITY 10 up to HIGHEST_SEVERITY 40.
         */
        public static final int HIGHEST_SEVERITY = 40;

        public static final int HIGH_SEVERITY = 30;
        public static final int MEDIUM_SEVERITY = 20;
        public static final int LOW_SEVERITY = 10;

        /**
         * Severity rating.
         */
        public int mSeverityRating = 0;

        /**
         * Confidence rating.
         */
        public int mConfidenceRating = 0;

        public String getyDesc(int start) {

            return "";
        }

        /******************** Privacy attributes **********************/

        /**
         * Privacy details of this behavior
         */
        public PrivacyDetail mPrivacyDetail = null;

        /**
         * If this behavior is a privacy behavior. Privacy behaviors indicate that this app leaks private info (phone, sms...)
         * @return true if privacy details are present
         */
        public boolean isPrivacyBehavior() {
            // Set only when the reputation held privacy details for this behavior.
            return mPrivacyDetail != null;
        }
    }

    public class PrivacyDetail {

        /**
         * Destination of the leak, e.g., domain name or ip address
         */
        public String mDestinationDomainOrIP;

        /**
         * ID of the leak type
         */
        public int mLeakTypeID;

        /**
         * Object type being leaked
         */
        public int mObjectID;
    }

    public class MalwareInfo{
        public int mSecurityRating;
        List<MalwareThreat> threats = new ArrayList<>();
    }

    public class MalwareThreat{
        String threatName;
        String threatType;
        int virusId;

    }
    /**
     * Null when the reputation had no security section.
     */
    public MalwareInfo mMalwareInfo;

}
