/*
 * Turns a versioned reputation payload into a FileReputation in two steps. First, a
 * ReputationParser chosen by version decodes the bytes into an Envelope. Then the Envelope's parts
 * are copied into the library's data objects under fixed numeric keys. convert fills in the
 * security part from the header itself, and addGreywares and addPerformance add their parts to the
 * same FileReputation. Most values are copied only when their has-method reports them present, so
 * an absent source field usually leaves its key unset.
 */
package com.lanretro.starmobile.stapler.reputation;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.ReputationGreyware;
import com.lanretro.starmobile.stapler.ReputationGreywareBehavior;
import com.lanretro.starmobile.stapler.ReputationPerformance;
import com.lanretro.starmobile.stapler.ReputationPerformanceAttribute;
import com.lanretro.starmobile.stapler.ReputationPrivacyDetails;
import com.lanretro.starmobile.stapler.ReputationSecurity;
import com.lanretro.starmobile.stapler.SecurityAppContext;
import com.lanretro.starmobile.stapler.SecuritySignerContext;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.core.FileReputationImpl;
import com.lanretro.starmobile.stapler.core.GreywareBehaviorData;
import com.lanretro.starmobile.stapler.core.GreywareData;
import com.lanretro.starmobile.stapler.core.PerformanceAttributeData;
import com.lanretro.starmobile.stapler.core.PerformanceData;
import com.lanretro.starmobile.stapler.core.PrivacyDetailsData;
import com.lanretro.starmobile.stapler.core.SecurityAppContextData;
import com.lanretro.starmobile.stapler.core.SecurityData;
import com.lanretro.starmobile.stapler.core.SecuritySignerContextData;
import com.lanretro.starmobile.stapler.merge.ScoreThresholds;
import com.lanretro.starmobile.stapler.messages.Bounds;
import com.lanretro.starmobile.stapler.messages.Dimensions;
import com.lanretro.starmobile.stapler.messages.Envelope;
import com.lanretro.starmobile.stapler.messages.GreywareBehaviorMessage;
import com.lanretro.starmobile.stapler.messages.GreywareListMessage;
import com.lanretro.starmobile.stapler.messages.GreywareMessage;
import com.lanretro.starmobile.stapler.messages.LeakDetailsMessage;
import com.lanretro.starmobile.stapler.messages.PageInfo;
import com.lanretro.starmobile.stapler.messages.PerformanceMessage;
import com.lanretro.starmobile.stapler.messages.SequenceInfo;
import com.lanretro.starmobile.stapler.messages.Timestamp;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts reputation messages in the binary of {@link Envelope} to
 * {@link FileReputation} object in Stapler library.
 */
public final class ReputationConverter {
    /**
     * Maps payload version to parser. Keys 1, 2 and 3 each get their own ProtobufReputationParser;
     * get returns null for any other key.
     */
    private static final SparseArray parsers = new SparseArray(4);

    static {
        // protocol buffer versions from 1 to 3 will use the parser of ProtobufReputationParser
        parsers.put(1, new ProtobufReputationParser());
        parsers.put(2, new ProtobufReputationParser());
        parsers.put(3, new ProtobufReputationParser());
    }

    /**
     * Converts reputation messages in the binary of {@link Envelope} to
     * {@link FileReputation} object in Stapler library.
     *
     * @param version the version of the payload.
     * @param payload the raw binary reputation data.
     * @return a {@link FileReputation} object with all the reputation data interpreted from the payload.
     * @throws StaplerException if the payload does not conform to message schema.
     */
    public static FileReputation convert(int version, byte[] payload) throws StaplerException {
        // step 1 - parse binary into protobuf message
        ReputationParser reputationParser = (ReputationParser) parsers.get(version);
        // For example, version 7 or 0 has no entry, so a warning is logged and the parser at key 3
        // is used. An unknown version is still parsed rather than rejected.
        if (reputationParser == null) {
            StaplerLogger.getInstance().warn("No AppInsightReputationProtobufParser found for version " + version);
            reputationParser = (ReputationParser) parsers.get(3); // use version 3 parser if no match found
        }
        // A StaplerException thrown while parsing leaves convert here, before any FileReputation
        // exists.
        Envelope appInsightReputation = reputationParser.parse(payload);

        // step 2 - convert protobuf message to FileReputation
        FileReputation fileRep = new FileReputationImpl();

        // convert security
        if (!appInsightReputation.hasHeader()) {
            // A missing header only logs a warning; key 2 of fileRep is then never set.
            StaplerLogger.getInstance().warn("no security rating from AppInsight");
        } else {
            PageInfo header = appInsightReputation.getHeader();
            ReputationSecurity repSecurity = new SecurityData();
            if (header.hasOffset()) {
                // The raw offset goes under key 1 and the value ScoreThresholds.signedBand gives
                // for it goes under key 2, so either both keys are set or neither is.
                int offset = header.getOffset();
                repSecurity.set(1, offset);
                repSecurity.set(2, ScoreThresholds.signedBand(offset));
            }
            if (header.hasTimestamp()) {
                Timestamp timestamp = header.getTimestamp();
                // Millis are stored only when the timestamp and its millis are both present; a
                // timestamp without millis adds nothing.
                if (timestamp.hasMillis()) {
                    repSecurity.set(3, timestamp.getMillis());
                }
            }

            // An app context is attached whenever bounds exist, even if left, top and right are
            // all absent and the context stays empty.
            if (header.hasBounds()) {
                Bounds bounds = header.getBounds();
                SecurityAppContext appContext = new SecurityAppContextData();
                if (bounds.hasLeft()) {
                    appContext.set(1, bounds.getLeft());
                }
                if (bounds.hasTop()) {
                    appContext.set(2, bounds.getTop());
                }
                if (bounds.hasRight()) {
                    appContext.set(3, bounds.getRight());
                }
                repSecurity.set(6, appContext);
            }

            // The signer context holds width at 1 and height at 2 and goes under key 5, while the
            // app context above goes under key 6.
            if (header.hasSize()) {
                Dimensions size = header.getSize();
                SecuritySignerContext securitySignerContext = new SecuritySignerContextData();
                if (size.hasWidth()) {
                    securitySignerContext.set(1, size.getWidth());
                }
                if (size.hasHeight()) {
                    securitySignerContext.set(2, size.getHeight());
                }
                repSecurity.set(5, securitySignerContext);
            }

            // repSecurity is attached whenever a header exists, even if the header has none of
            // offset, timestamp, bounds or size.
            fileRep.set(2, repSecurity);
        }

        // convert greyware
        addGreywares(fileRep, appInsightReputation);

        // convert performance
        addPerformance(fileRep, appInsightReputation);

        return fileRep;
    }

    /**
     * Builds one GreywareData per greyware message: name at 1, category at 2, score at 3, flags at
     * 4 and behaviors at 5. The whole list goes under key 3 of fileRep. Nothing is stored when the
     * envelope has no payload.
     */
    private static void addGreywares(FileReputation fileRep, Envelope appInsightReputation) {

        if (appInsightReputation.hasPayload()) {
            GreywareListMessage payload = appInsightReputation.getPayload();

            if (payload != null) {
                List<ReputationGreyware> repGreywares = new ArrayList<ReputationGreyware>();
                List<GreywareMessage> appInsightGreywareList = payload.getGreywaresList();
                for (GreywareMessage ag : appInsightGreywareList) {
                    ReputationGreyware g = new GreywareData();

                    if (ag.hasName()) {
                        // gets name
                        StaplerLogger.getInstance().debug("Decode greyware " + ag.getName());
                        g.set(1, ag.getName());
                    }
                    if (ag.hasCategory()) {
                        // gets category
                        g.set(2, ag.getCategory());
                    }
                    if (ag.hasFlags()) {
                        // gets flags
                        g.set(4, ag.getFlags());
                    }
                    if (ag.hasScore()) {
                        // gets score
                        g.set(3, ag.getScore());
                    }

                    // gets behaviors
                    List<GreywareBehaviorMessage> behaviors = ag.getBehaviorsList();
                    // Sized to the number of behaviors. The list is stored under key 5 even when
                    // empty, so every greyware carries a behavior list.
                    List<ReputationGreywareBehavior> repBehaviors = new ArrayList<ReputationGreywareBehavior>(behaviors.size());
                    for (GreywareBehaviorMessage behavior : behaviors) {
                        ReputationGreywareBehavior repLeakBehavior = new GreywareBehaviorData();
                        if (behavior.hasName()) {
                            // gets behavior name
                            StaplerLogger.getInstance().debug("Decode behavior " + behavior.getName());
                            repLeakBehavior.set(1, behavior.getName());
                        }

                        if (behavior.hasLevel()) {
                            // gets behavior level
                            repLeakBehavior.set(5, behavior.getLevel());
                        }

                        // Leak details become a PrivacyDetailsData under key 8, holding object at
                        // 1, type at 2 and destination at 3, each only if present.
                        if (behavior.hasLeakDetails()) {
                            LeakDetailsMessage leakDetails = behavior.getLeakDetails();
                            ReputationPrivacyDetails repLeakDetails = new PrivacyDetailsData();

                            if (leakDetails.hasObject()) {
                                StaplerLogger.getInstance().debug("Decode leak object: " + leakDetails.getObject());
                                repLeakDetails.set(1, leakDetails.getObject());
                            }
                            if (leakDetails.hasType()) {
                                StaplerLogger.getInstance().debug("Decode leak type: " + leakDetails.getType());
                                repLeakDetails.set(2, leakDetails.getType());
                            }
                            if (leakDetails.hasDestination()) {
                                // getDestination runs twice here. When its bytes decode to valid
                                // text, the first call caches the string, so the second call
                                // returns it without decoding again.
                                StaplerLogger.getInstance().debug("Decode leak dest: " + leakDetails.getDestination());
                                repLeakDetails.set(3, leakDetails.getDestination());
                            }

                            repLeakBehavior.set(8, repLeakDetails);
                        }

                        repBehaviors.add(repLeakBehavior);
                    }
                    g.set(5, repBehaviors);

                    repGreywares.add(g);
                }

                // Set whenever a payload exists, so a payload with no greywares still produces an
                // empty list under key 3.
                fileRep.set(3, repGreywares);
            }
        }
    }

    /**
     * Copies the performance record into a PerformanceData stored under key 6 of fileRep, or does
     * nothing when the envelope has no sequence. Keys: level 1, count 2, duration 3, memoryUsage
     * 4, attributes 5, batteryUsage 6, dataUsage 7.
     */
    private static void addPerformance(FileReputation fileRep, Envelope appInsightReputation) {

        if (appInsightReputation.hasSequence()) {
            PerformanceMessage appInsightPerf = appInsightReputation.getSequence();
            ReputationPerformance repPerf = new PerformanceData();

            if (appInsightPerf.hasLevel()) {
                repPerf.set(1, appInsightPerf.getLevel());
            }

            if (appInsightPerf.hasCount()) {
                repPerf.set(2, appInsightPerf.getCount());
            }

            if (appInsightPerf.hasDuration()) {
                repPerf.set(3, appInsightPerf.getDuration());
            }

            if (appInsightPerf.hasMemoryUsage()) {
                repPerf.set(4, appInsightPerf.getMemoryUsage());
            }

            if (appInsightPerf.hasBatteryUsage()) {
                repPerf.set(6, appInsightPerf.getBatteryUsage());
            }

            if (appInsightPerf.hasDataUsage()) {
                repPerf.set(7, appInsightPerf.getDataUsage());
            }

            // The attribute list is attached only when at least one attribute exists, so with no
            // attributes key 5 is left unset rather than holding an empty list.
            if (appInsightPerf.getAttributesCount() > 0) {
                List<ReputationPerformanceAttribute> repAttrs = new ArrayList<ReputationPerformanceAttribute>();
                List<SequenceInfo> appInsightAttrs = appInsightPerf.getAttributesList();
                for (SequenceInfo attr : appInsightAttrs) {
                    ReputationPerformanceAttribute repAttr = new PerformanceAttributeData();
                    // Each attribute's value is copied under key 1 with no presence check, so
                    // every attribute adds exactly one PerformanceAttributeData.
                    repAttr.set(1, attr.getValue());
                    repAttrs.add(repAttr);
                }

                repPerf.set(5, repAttrs);
            }

            fileRep.set(6, repPerf);
        }
    }
}
