/*
 * Turns one ThreatInfo into an AppInfo verdict, giving a type (Safe, Malicious or Risky) and a
 * numeric label. classify first copies the needed fields in loadThreatInfo. It then tries a fixed
 * chain of checks in which the first match wins: system app, malicious rating, non-installed file,
 * greyware behaviours, background network or battery use, and otherwise safe. The check methods
 * write into the shared appInfo and severityThreshold fields as they test, so later checks may
 * overwrite labels set by earlier ones, and a second classify call starts from the first call's
 * state.
 */
package com.lanretro.symatk;

import com.lanretro.logging.DebugLog;

final class Classifier {
    /**
     * These category flags are bits that are tested against a behaviour's mCategories mask.
     */
    public static final int CATEGORY_MISC = 0x0001;
    public static final int CATEGORY_ANNOYNCE = 0x0002;
    public static final int CATEGORY_MONEY = 0x0004;
    public static final int CATEGORY_PRIVACY = 0x0008;
    public static final int CATEGORY_PERFORMANCE = 0x0010;

    private int securityRating = 0;

    /**
     * The threshold starts at 10, and assignBehaviorLabel raises it to the highest behaviour
     * severity above that. isSevere then compares the raised value with 30.
     */
    private int severityThreshold = 10;

    private int batteryBackground = -1;

    private int networkBackground = -1;

    private AppInfo appInfo = new AppInfo();

    private ThreatInfo threatInfo = null;

    public static enum AppType {
        Unknown, Safe, Malicious, Risky
    }

    public static final class PerformanceRating {
        public static final int UNKNOWN = -1;
        public static final int NONE = 0;
        public static final int VERY_LOW = 1;
        public static final int LOW = 2;
        public static final int MEDIUM = 3;
        public static final int HIGH = 4;
        public static final int VERY_HIGH = 5;
    }

    public static final class Label {
        public static final int SAFE = 0;
        public static final int UNKNOWN = -1;

        public static final int MALICIOUS = 100;
        public static final int RISK = 200;

        public static final int RISK_MEDIUM_BEHAVIOR = 300;
        public static final int RISK_MEDIUM_ANNOYANCE = 301;
        public static final int RISK_MEDIUM_MONEY = 303;
        public static final int RISK_MEDIUM_PRIVACY = 304;
        public static final int RISK_MEDIUM_MISC = 302;
        public static final int RISK_MEDIUM_BATTERY = 350;
        public static final int RISK_MEDIUM_NETWORK = 360;

        public static final int RISK_HIGH_BEHAVIOR = 400;
        public static final int RISK_HIGH_ANNOYANCE = 401;
        public static final int RISK_HIGH_MONEY = 403;
        public static final int RISK_HIGH_PRIVACY = 404;
        public static final int RISK_HIGH_MISC = 402;
        public static final int RISK_HIGH_BATTERY = 450;
        public static final int RISK_HIGH_NETWORK = 460;
    }

    public static final class AppInfo {
        public AppType type = AppType.Unknown;
        public int label = Label.UNKNOWN;
        public ThreatInfo.ThreatType category = ThreatInfo.ThreatType.InstalledNonSystemApp;
        public String packageOrPath = "";
        public boolean isReplace = false;
        public boolean isTrusted = false;
        public String pingData = "";
    }

    public Classifier(ThreatInfo info) {
        threatInfo = info;
    }

    public AppInfo classify() {
        if (threatInfo == null) {
            throw new RuntimeException("");
        }
        loadThreatInfo();

        // The do-while(false) loop runs once, and each break ends the chain at the first check
        // that matched.
        do {
            // System apps are marked safe before their security rating is checked.
            if (isSystemApp()) {
                break;
            }
            if (isMalicious()) {
                break;
            }
            if (isNonInstalledFile()) {
                break;
            }
            if (hasGreywareBehaviors()) {
                // Greyware stays Risky when it is severe or uses network or battery heavily.
                // Otherwise the type becomes Safe, but the label assigned from the behaviour is
                // kept.
                if (!isSevere() && !isNetworkRisky()) {
                    appInfo.type = AppType.Safe;
                }
                break;
            }
            if (isNetworkRisky()) {
                break;
            }
            appInfo.type = AppType.Safe;
            appInfo.label = Label.SAFE;
        } while(false);
        return appInfo;
    }

    /**
     * Returns true when background network use or battery drain is at least MEDIUM. The label is
     * RISK_MEDIUM_NETWORK, upgraded to RISK_HIGH_NETWORK at HIGH network use or to
     * RISK_HIGH_BATTERY at HIGH battery use. With medium battery drain only, the label is
     * RISK_MEDIUM_BATTERY, or RISK_HIGH_BATTERY at HIGH. Example: network 3 and battery 4 gives
     * RISK_HIGH_BATTERY.
     */
    private boolean isNetworkRisky() {
        do {
             if (isMediumNetworkUsage()) {
                 if (isHighNetworkUsage()) {
                     break;
                 }
                 if (isHighBatteryDrain()) {
                     break;
                 }
                 break;
            }

            if (isMediumBatteryDrain()) {
                if (isHighBatteryDrain()) {
                    break;
                }
                break;
            }

            return false;
        } while(false);
        return true;
    }

    private void loadThreatInfo() {
        networkBackground = threatInfo.mNetworkBackgroundMobile;
        appInfo.category = threatInfo.mType;
        appInfo.packageOrPath = threatInfo.mPackageOrPath;
        appInfo.pingData = threatInfo.mPingData;

        if (threatInfo.mMalwareInfo != null) {
            // Without malware info, securityRating stays 0, so isMalicious cannot match.
            securityRating = threatInfo.mMalwareInfo.mSecurityRating;
        }

        batteryBackground = threatInfo.mBatteryBackground;

        DebugLog.verbose("Classifier", String.format(
                        "package: %s, security: %d, batt: %d, net b: %d",
                        appInfo.packageOrPath, securityRating, batteryBackground, networkBackground
                ));
    }

    private boolean isMalicious() {
        // Example: a rating of -10 or lower, such as -15, is Malicious, while -9 falls through to
        // the next check.
        if (securityRating <= -10) {
            appInfo.type = AppType.Malicious;
            appInfo.label = Label.MALICIOUS;
            return true;
        }

        return false;
    }

    private boolean isSevere() {
        if (severityThreshold >= 30) {
            appInfo.type = AppType.Risky;
            return true;
        }

        return false;
    }

    private boolean hasGreywareBehaviors() {
        if ((threatInfo.mBehaviors != null) && (threatInfo.mBehaviors.size() > 0)) {
            appInfo.type = AppType.Risky;
            appInfo.label = Label.RISK_MEDIUM_BEHAVIOR;
            assignBehaviorLabel();
            return true;
        }

        return false;
    }

    /**
     * Picks the behaviour with the highest severity above the current threshold and labels by its
     * categories, in the priority order privacy, money, annoyance, misc. Example: severities 20
     * and 35 with the 35 behaviour flagged PRIVACY raise the threshold to 35 and give
     * RISK_HIGH_PRIVACY. If no severity exceeds 10, tempCategories stays 0 and the label is
     * RISK_MEDIUM_MISC.
     */
    private void assignBehaviorLabel() {
        int tempCategories = 0;

        if (threatInfo.mBehaviors != null) {
            for (ThreatInfo.GreywareBehavior greywareBehavior : threatInfo.mBehaviors) {
                int severity = greywareBehavior.mSeverityRating;

                if (severity > severityThreshold) {
                    severityThreshold = severity;
                    tempCategories = greywareBehavior.mCategories;
                }
            }
        }

        boolean severe = severityThreshold >= 30;

        if ((tempCategories & CATEGORY_PRIVACY) != 0) {
            appInfo.label = severe ? Label.RISK_HIGH_PRIVACY : Label.RISK_MEDIUM_PRIVACY;
        } else if ((tempCategories & CATEGORY_MONEY) != 0) {
            appInfo.label = severe ? Label.RISK_HIGH_MONEY : Label.RISK_MEDIUM_MONEY;
        } else if ((tempCategories & CATEGORY_ANNOYNCE) != 0) {
            appInfo.label = severe ? Label.RISK_HIGH_ANNOYANCE : Label.RISK_MEDIUM_ANNOYANCE;
        } else {
            appInfo.label = severe ? Label.RISK_HIGH_MISC : Label.RISK_MEDIUM_MISC;
        }
    }

    private boolean isHighBatteryDrain() {
        // The PerformanceRating scale runs from UNKNOWN -1 to VERY_HIGH 5. The -1 default means no
        // drain was reported, and it never reaches MEDIUM or HIGH.
        if (batteryBackground >= PerformanceRating.HIGH) {
            appInfo.type = AppType.Risky;
            appInfo.label = Label.RISK_HIGH_BATTERY;
            return true;
        }

        return false;
    }

    private boolean isMediumBatteryDrain() {
        if (batteryBackground >= PerformanceRating.MEDIUM) {
            appInfo.type = AppType.Risky;
            appInfo.label = Label.RISK_MEDIUM_BATTERY;
            return true;
        }

        return false;
    }

    private boolean isHighNetworkUsage() {
        if (networkBackground >= PerformanceRating.HIGH) {
            appInfo.type = AppType.Risky;
            appInfo.label = Label.RISK_HIGH_NETWORK;
            return true;
        }

        return false;
    }

    private boolean isMediumNetworkUsage() {
        if (networkBackground >= PerformanceRating.MEDIUM) {
            appInfo.type = AppType.Risky;
            appInfo.label = Label.RISK_MEDIUM_NETWORK;
            return true;
        }

        return false;
    }

    private boolean isNonInstalledFile() {
        // Files that are not installed are labelled safe here, after the malicious check has
        // already had its chance.
        if (appInfo.category == ThreatInfo.ThreatType.NonInstalledFile) {
            appInfo.type = AppType.Safe;
            appInfo.label = Label.SAFE;
            return true;
        }

        return false;
    }

    private boolean isSystemApp() {
        if (appInfo.category == ThreatInfo.ThreatType.InstalledSystemApp) {
            appInfo.type = AppType.Safe;
            appInfo.label = Label.SAFE;
            return true;
        }

        return false;
    }
}
