package com.lanretro.starmobile.stapler.merge;

import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.ReputationGreyware;
import com.lanretro.starmobile.stapler.ReputationGreywareBehavior;
import com.lanretro.starmobile.stapler.ReputationMalwareThreat;
import com.lanretro.starmobile.stapler.ReputationSecurity;
import com.lanretro.starmobile.stapler.core.FileReputationImpl;
import com.lanretro.starmobile.stapler.core.GreywareBehaviorData;
import com.lanretro.starmobile.stapler.core.GreywareData;
import com.lanretro.starmobile.stapler.core.MalwareThreatData;
import com.lanretro.starmobile.stapler.core.SecurityData;
import com.lanretro.starmobile.stapler.jarjar.b.c.a_2;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MSE produces raw detection results which only contain several very essential data in format of a list of map.
 * This class is to represent the raw mse result in a easy way for future processing
 */

public final class MseResult {
	/**
	 * Result code 1 is the only code for which toFileReputation copies the greyware name, security
	 * and greywares.
	 */
	private int resultCode;
	private List entries;
	private List greywares;
	private Object tag;
	// greyware name taken from the first entry
	private String greywareName;
	private ReputationSecurity security;
	
	// Number of customized detections.
	private int customDetectionCount = 0;

	/**
	 * A null or empty entries list becomes an empty list, leaving greywareName null and
	 * customDetectionCount 0.
	 */
	public MseResult(int code, List entries, Object tag) {
		this.resultCode = code;
		this.tag = tag;
		if (entries != null && !entries.isEmpty()) {
			this.entries = entries;
			// Only the first entry supplies the name; key 4 must hold a String or the cast throws.
			this.greywareName = (String) (((Map)entries.get(0)).get(4));
			countCustomDetections(entries);
		} else {
			this.entries = Collections.emptyList();
		}
	}

	/**
	 * Returns null rather than an empty list when there are no behaviors. Every behavior gets a
	 * fixed threshold of 80.
	 */
	private static List toBehaviorList(LinkedHashMap gwBehaviors) {
		List behaviors = null;
		if (gwBehaviors == null || gwBehaviors.isEmpty()) {
			StaplerLogger.getInstance().info("MSE Greyware behaivors is null or empty");
		} else {
			behaviors = new ArrayList(gwBehaviors.size());
			for (Map.Entry<String, Map> behaviorEntry : (Set<Map.Entry>)gwBehaviors.entrySet()) {
				ReputationGreywareBehavior behavior = new GreywareBehaviorData();
				String name = a_2.b(behaviorEntry.getKey());
				Map bhvInfo = behaviorEntry.getValue();
				//1-name, 2-confidence_count, 3-confidence_band(optional), 4-metadata(optional),5-threshold,6-threshold_band(optional),7-accuracy level(optional),8-privacy details(optional)
				behavior.set(1, name);
				Integer c = (Integer)bhvInfo.get(1);
				behavior.set(2, c);
				behavior.set(3, ScoreThresholds.countBand(c));
				behavior.set(5, 80);
				behavior.set(6, ScoreThresholds.thresholdBand(80));
				behavior.set(4, bhvInfo.get(2));
				behaviors.add(behavior);
			}
		}
		return behaviors;
	}
	
	/**
	 * Counts every entry whose key 7 is Boolean true, greyware entries included; a missing flag
	 * counts as not custom.
	 */
	private void countCustomDetections(List entries) {
		for (Object entry: entries) {
			Map entryMap = (Map)entry;
			Boolean isCustom = (Boolean)entryMap.get(7);
			if (isCustom != null && isCustom) {
				customDetectionCount++;
			}
		}
	}

	/**
	 * Get the MSE result code
	 * 
	 * @return the MSE result code
	 */
	public int getResultCode() {
		return resultCode;
	}

	/**
	 * Get the MSE tag
	 * 
	 * @return the MSE tag
	 */
	public Object getTag() {
		return tag;
	}
	
	/**
	 * @return true if one or more detections are customized detections; otherwise, false.
	 */
	public boolean hasCustomDetections() {
		return customDetectionCount > 0;
	}

	/**
	 * Get the greywares, built from the entries that carry behaviors.
	 * 
	 * @return greywares - list of ReputationGreyware object
	 */
	public List getGreywares() {
		// Built once and cached; the merger changes the returned greyware objects in place, so
		// later calls see those changes.
		if (greywares != null) {
			return greywares;
		}
		
		// Returns null both here and when no entry has behaviors; in that case nothing is cached
		// and the list is rebuilt on every call.
		if (entries.isEmpty()) {
			return null;
		}
		
		for (Object obj : entries) {
			//1-cloud_id(optional),2-name,3-app_name,4-super_name(only for AppScan),5-application_behaviors,6-application_category(optional),7-custom detection flag(optional)
			Map gwInfo = (Map)obj;
			LinkedHashMap gwBehaviors = (LinkedHashMap)gwInfo.get(5);
			if (gwBehaviors == null) {
				continue;
			}
			
			if (greywares == null) {
				greywares = new ArrayList();
			}

			ReputationGreyware gw = new GreywareData();
			gw.set(1, gwInfo.get(2));
			gw.set(2, gwInfo.get(1));
			gw.set(3, gwInfo.get(3));
			gw.set(4, gwInfo.get(6));
			gw.set(5, toBehaviorList(gwBehaviors));
			this.greywares.add(gw);
		}
		return greywares;
	}

	/**
	 * Get the security part, built from the entries without behaviors.
	 * 
	 * @return security - ReputationSecurity object
	 */
	public ReputationSecurity getSecurity() {
		// Cached like the greywares; the merger sets fields on the returned object.
		if (security != null) {
			return security;
		}

		List threats = null;
		int customThreatCount = 0;
		for (Object aEntry : entries) {
			Map dInfo = (Map)aEntry;
			if (dInfo.get(5) != null) {// entries with behaviors are greywares, not threats
				continue;
			}
			
			if (threats == null) {
				threats = new ArrayList();
			}
			
			ReputationMalwareThreat threat = new MalwareThreatData();
			//1-id, 2-name, 3-type
			threat.set(2, dInfo.get(2));
			threat.set(1, dInfo.get(1));
			threat.set(3, dInfo.get(3));
			threats.add(threat);
			Boolean isCustom = (Boolean)dInfo.get(7);
			if (isCustom != null && isCustom) {
				customThreatCount++;
			}
		}

		// The score is 10 when there are no threat entries or the custom count equals the threat
		// count, otherwise -111. For example, 3 threats with 1 custom detection give -111.
		security = new SecurityData();
		if (threats != null) {
			if(customThreatCount != threats.size()) {
				StaplerLogger.getInstance().info("total mse detection count is " + threats.size()
						+ ", custom detected is " + customThreatCount);
				security.set(1, -111);
			} else {
				security.set(1, 10);
			}
			security.set(4, threats);
		} else {
			security.set(1, 10);
		}
		security.set(2, ScoreThresholds.signedBand((Integer)security.get(1)));
		return security;
	}

	/**
	 * For any result code other than 1, only the code and the tag are set.
	 */
	public FileReputation toFileReputation() {
		FileReputation fileRep = new FileReputationImpl();
		fileRep.set(1, resultCode);
		fileRep.set(5, tag);
		if (1 == resultCode) {
			fileRep.set(7, greywareName);
			fileRep.set(2, getSecurity());
			fileRep.set(3, getGreywares());
		}
		return fileRep;
	}
	
	/**
	 * check if contains any Master key package result. Special handling for this purpose
	 * @return true if a master key package was detected
	 */
	public boolean hasMasterKeyPackage(){		
		// Returns at the first entry without behaviors whose name, after a_2.a, starts with
		// "android.masterkey".
		for (Object obj : this.entries) {
			Map map = (Map)obj;
			
			// only entries without behaviors are considered
			boolean sureAboutBadRes = map.get(5) == null; 
			
			//check if is Master key package result
			boolean isMasterKey = sureAboutBadRes && map.get(2) != null && a_2.a((String)map.get(2)).startsWith("android.masterkey");
			
			if(sureAboutBadRes && isMasterKey){
				return true;
			}
		}
		return false;
	}

}
