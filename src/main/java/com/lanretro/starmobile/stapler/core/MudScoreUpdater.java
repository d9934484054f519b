/*
 * Runs after the local scan. onLocalScanDone calls saveReputation and turns its failures into
 * warnings. saveReputation reads the security score, greyware list and threat list from the
 * reputation, feeds the score and the two list sizes into a fresh MudParameter from the engine
 * factory, and writes the detector's answer back only when it is worse than the current score.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.engine.MobileSecurityEngineFactory;
import com.lanretro.starmobile.mud.MudDetector;
import com.lanretro.starmobile.mud.MudParameter;
import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.ReputationSecurity;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.merge.ScoreThresholds;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

import java.util.List;

/**
 * Runs the MUD detector over a merged reputation and lowers its security score when the detector
 * scores the file worse. Detector features: 1 security score (0 when none), 2 greyware count,
 * 3 threat count. The detector answers a signed score on the security scale, 0 for no finding.
 */
public final class MudScoreUpdater {
    private final MudDetector detector;
    private final MobileSecurityEngineFactory factory;
    /** Setting 6: bit 1 drops security from results, so nothing is scored. */
    private volatile int flags;

    public MudScoreUpdater(MudDetector detector, MobileSecurityEngineFactory factory) {
        this.detector = detector;
        this.factory = factory;
    }

    public void setFlags(Integer flags) {
        // A null setting means no flags, so scoring stays on.
        this.flags = flags == null ? 0 : flags;
    }

    public void onLocalScanDone(FileInfoImpl file, FileReputation reputation) {
        try {
            saveReputation(file, reputation);
        } catch (StaplerException e) {
            StaplerLogger.getInstance().warn("MUD scoring failed for " + file.get(1) + ": " + e.getMessage());
        }
    }

    public void saveReputation(FileInfoImpl file, FileReputation reputation) throws StaplerException {
        if ((flags & 1) != 0) {
            return;
        }
        // Reputation id 2 is the security part and id 3 the greyware list, and security id 4 holds
        // its threats; any of them may be absent.
        ReputationSecurity security = (ReputationSecurity) reputation.get(2);
        Integer score = security == null ? null : (Integer) security.get(1);
        List greywares = (List) reputation.get(3);
        List threats = security == null ? null : (List) security.get(4);
        int mud;
        try {
            MudParameter parameter = factory.createMudParameter();
            parameter.set(1, score == null ? 0 : score);
            parameter.set(2, greywares == null ? 0 : greywares.size());
            parameter.set(3, threats == null ? 0 : threats.size());
            mud = detector.detect(parameter);
        } catch (RuntimeException e) {
            throw new StaplerException("MUD detection failed for " + file.get(1), e, 1);
        }
        // Lower is worse: score 40 with mud 25 becomes 25, and mud 60 leaves 40. A mud of 0 leaves
        // everything as it was, and with no score any nonzero mud is written.
        if (mud != 0 && (score == null || mud < score)) {
            if (security == null) {
                // A reputation without security gets a new SecurityData to hold the score.
                security = new SecurityData();
                reputation.set(2, security);
            }
            security.set(1, mud);
            // Id 2 is recomputed from mud, so the band follows the new score.
            security.set(2, ScoreThresholds.signedBand(mud));
        }
    }
}
