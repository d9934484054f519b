/*
 * Merges one MSE result with one Beryllium (MI) FileReputation into a single record. mergeResults
 * uses the two result codes (1 on either side marks a result to use) to decide which side supplies
 * the record, and reconciles the security score when both are 1. mergeInto pools greywares from
 * both sides by normalized name, and applyGreywares filters their behaviors through the scanner
 * and deduplicates them twice: once per greyware with scanner details refreshed, then across all
 * greywares into field 4. clearMaskedFields then drops parts named by the performance bitmask, and
 * addDefaultThreat adds a placeholder threat to a bad band that has none.
 */
package com.lanretro.starmobile.stapler.merge;

import com.lanretro.starmobile.engine.MobileSecurityScanner;
import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.ReputationGreyware;
import com.lanretro.starmobile.stapler.ReputationGreywareBehavior;
import com.lanretro.starmobile.stapler.ReputationMalwareThreat;
import com.lanretro.starmobile.stapler.ReputationPrivacyDetails;
import com.lanretro.starmobile.stapler.ReputationSecurity;
import com.lanretro.starmobile.stapler.core.FileReputationImpl;
import com.lanretro.starmobile.stapler.core.GreywareBehaviorData;
import com.lanretro.starmobile.stapler.core.MalwareThreatData;
import com.lanretro.starmobile.stapler.core.PrivacyDetailsData;
import com.lanretro.starmobile.stapler.jarjar.b.c.a_2;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Merges MSE results with Beryllium (MI) results into one FileReputation.
 * 
 */

public final class ReputationMerger {
	/**
	 * Only used by poolGreywares to build temporary names for greywares that have none.
	 */
	private static Random random = new Random();

	/**
	 * Returns either a new record or miR itself, changed in place, depending on which branch runs;
	 * the MseResult's cached security may also be changed.
	 */
	public static FileReputation mergeResults(MseResult mseResult, FileReputation miR,
			MobileSecurityScanner scanner, Integer perfPref) {
		int value = (Integer)miR.get(1);
		int resultCode = mseResult.getResultCode();

		StaplerLogger.getInstance()
		.info("mse result code is " + resultCode + ", beryllium result code is " + value);

		FileReputation fileRep = null;
		// Only MSE has a result, so MI contributes nothing but its field 1 value, which is stored
		// through setValue.
		if (resultCode == 1 && value != 1) {
			fileRep = mseResult.toFileReputation();
			mergeInto(mseResult, null, fileRep, scanner);
			clearMaskedFields(fileRep, perfPref);
			((FileReputationImpl)fileRep).setValue(value);
		} else if (resultCode != 1 && value == 1) {
			// Only MI has a result; MI's own greywares are re-pooled and refined into miR itself.
			miR.set(1, 1);
			mergeInto(null, miR, miR, scanner);
			clearMaskedFields(miR, perfPref);
			addDefaultThreat(miR);
			((FileReputationImpl)miR).setValue(value);
			fileRep = miR;
		} else {
			if (resultCode == 1 && value == 1) {
				resultCode = 1;
			} else {
				StaplerLogger.getInstance()
				.info("mse result code is " + resultCode + ", beryllium result code is " + value);
			}

			// Reached with resultCode 1 only when both sides returned 1; otherwise the else branch
			// yields a bare record carrying MSE's code.
			if (resultCode == 1) {
				fileRep = mseResult.toFileReputation();
				// Assumes MI carries a security object at field 2 when both codes are 1.
				fileRep.set(6, miR.get(6));
				ReputationSecurity miSecurity = (ReputationSecurity) miR.get(2);
				// getSecurity caches its object, so ms is the same instance toFileReputation
				// already put at field 2; setting it here also changes that record.
				ReputationSecurity ms = mseResult.getSecurity();
				ms.set(3, miSecurity.get(3));
				ms.set(6, miSecurity.get(6));
				ms.set(5, miSecurity.get(5));
				Integer mse = (Integer) ms.get(1);
				Integer mi = (Integer) miSecurity.get(1);
				StaplerLogger.getInstance().info("mse is " + mse + ", mi is " + mi);
				// the MI security is kept unless one of the branches below picks the MSE one
				ReputationSecurity mergedSecurity = miSecurity;
				// Without custom detections the MI score wins, written into ms, when MI is not 120
				// and is below 111 or a master key package was found. An MSE score of -111 is kept
				// unless MI is below -111. Example: mi 50, mse 10 gives score 50; mi 50, mse -111
				// keeps -111.
				if (!mseResult.hasCustomDetections()) {
					if (mi != 120) {
						if (mi < Math.abs(-111) || mseResult.hasMasterKeyPackage()) {
							if (mse != -111 || mi < -111) {
								ms.set(1, mi);
								ms.set(2, ScoreThresholds.signedBand(mi));
							}
							mergedSecurity = ms;
						}
					}
				} else {
					// With custom detections the MSE object is always used; its -111 survives only
					// when MI's magnitude is below 111, e.g. mi -40 keeps -111 but mi -150
					// replaces it.
					if(mse == -111 && Math.abs(mi) < Math.abs(-111)) {
						// keep mse score in this case
					} else {
						ms.set(1, mi);
						ms.set(2, ScoreThresholds.signedBand(mi));
					}
					mergedSecurity = ms;
				}
				// Set after toFileReputation so it replaces the MSE security placed there,
				// possibly with MI's own object.
				fileRep.set(2, mergedSecurity);
				mergeInto(mseResult, miR, fileRep, scanner);
				clearMaskedFields(fileRep, perfPref);
				// no threats but with bad rating
				addDefaultThreat(fileRep);
				((FileReputationImpl)fileRep).setValue(value);
			} else {
				fileRep = new FileReputationImpl();
				fileRep.set(1, resultCode);
				((FileReputationImpl)fileRep).setValue(value);
			}
		}
		return fileRep;
	}

	/**
	 * Refine the BEHAVIOR list: drop behaviors outside allowedBGs and remove duplicates.
	 * 
	 * @param originBList
	 * @param allowedBGs
	 *            normalized names of the behaviors to keep
	 * @param useHigherConfidence
	 *            when it is true, the details of each behavior are refreshed from the scanner
	 * @param scanner
	 */
	private static List copyBehaviorsRefined(List originBList, List allowedBGs,
			boolean useHigherConfidence, MobileSecurityScanner scanner) {
		// Each kept behavior is first filtered by its normalized name, then compared with those
		// already kept; only the first of a set of duplicates is kept, with the highest field 5
		// among them. Input behaviors are changed in place.
		StaplerLogger.getInstance().debug("Going to refine " + originBList.size() + " behaviors");
		List newBList = new ArrayList();
		for (Iterator it = originBList.iterator(); it.hasNext();) {
			ReputationGreywareBehavior b = (ReputationGreywareBehavior) it.next();
			String bg = a_2.a((String) b.get(1));
			StaplerLogger.getInstance().debug(
					"dealing behavior with hashcode " + b.hashCode() + ": " + bg);
			if (!allowedBGs.contains(bg)) {
				StaplerLogger.getInstance().debug("discard behavior by behavior group: " + bg);
				continue;
			}
			
			// Field 2 and its band come from the scanner, not the incoming data; privacy details
			// (8) and metadata (4) are filled only when absent.
			if (useHigherConfidence) {// use the confidence_count from MSE and refresh band accordingly.
				Map b_details = scanner.getGreywareDetails(
						(String) scanner.getSetting(2), bg);
				int mseConf = (Integer) b_details.get(1);
				b.set(2, mseConf);
				b.set(3,
						ScoreThresholds.countBand(mseConf));
				
				b.set(7, b_details.get(3));
				if (b.get(8) == null) {
					Integer leakId = (Integer)b_details.get(4);
					if (leakId != null) {
						ReputationPrivacyDetails pd = new PrivacyDetailsData();
						pd.set(1, leakId);
						b.set(8, pd);
					}
				}

				// Only the band is recomputed; the threshold value itself is left as is.
				Integer thresh = (Integer) b.get(5);
				if (thresh != null) {
					b.set(6,
							ScoreThresholds.thresholdBand(thresh));
				}

				if ((String) b.get(4) == null) {
					b.set(4,
						(String) b_details.get(2));
				}
			
			}

			// Two behaviors are duplicates when names match ignoring case and privacy details are
			// both absent, or agree on object id (1), type id (2) and destination (3, ignoring
			// case).
			boolean duplicated = false;
			for (Iterator itNb = newBList.iterator(); itNb.hasNext();) {
				ReputationGreywareBehavior nb = (ReputationGreywareBehavior) itNb.next();// in new behavior list
				StaplerLogger.getInstance().debug(
						"Comparing " + bg + " to existing behavior "
								+ nb.get(1));
				
				// Reset for every kept behavior, so a name match that fails on privacy details
				// doesn't stop the search.
				duplicated = false;
				if (((String) (nb.get(1))).equalsIgnoreCase((String) (b.get(1)))) {
					ReputationPrivacyDetails pdeExist = (ReputationPrivacyDetails) nb.get(8);
					ReputationPrivacyDetails pdeNew = (ReputationPrivacyDetails) b.get(8);
					boolean isSame = true;
					if (pdeExist == null && pdeNew != null) {
						isSame = false;
					} else if (pdeExist != null && pdeNew == null) {
						isSame = false;
					} else if (pdeExist == null && pdeNew == null) {
					} else {
						logPrivacyDetails("existed", pdeExist);
						logPrivacyDetails("newcome", pdeNew);
						
						Integer key  = (Integer)pdeExist.get(1);
						Integer key2 = (Integer)pdeNew.get(1);
						if (key == null) {
							if (key2 == null) {
							} else {
								StaplerLogger.getInstance().debug("leak obj id not equal, one is null but the other is not");
								isSame = false;
							}
						} else if (!key.equals(key2)) {
							StaplerLogger.getInstance().debug("leak obj id not equal, " + key + " vs " + key2);
							isSame = false;
						}
						if (isSame) {
							key = (Integer)pdeExist.get(2);
							key2 = (Integer)pdeNew.get(2);
							if (key == null) {
								if (key2 == null) {
								} else {
									StaplerLogger.getInstance().debug("leak type id not equal, one is null but the other is not");
									isSame = false;
								}
							} else if (!key.equals(key2)) {
								StaplerLogger.getInstance().debug("leak type id not equal, " + key + " vs " + key2);
								isSame = false;
							}
							if (isSame) {
								String destin = (String)pdeExist.get(3);
								String destin2 = (String)pdeNew.get(3);
								if (destin == null) {
									if (destin2 == null) {
									} else {
										StaplerLogger.getInstance().debug("leak destination not equal, one is null but the other is not");
										isSame = false;
									}
								} else if (!destin.equalsIgnoreCase(destin2)) {
									StaplerLogger.getInstance().debug("leak destination not equal, " + destin + " vs " + destin2);
									isSame = false;
								}
							}
						}
					}
					if (!isSame) {
						StaplerLogger.getInstance().debug("Two privacy details are not equal");
					} else {
						duplicated = true;
						Integer eConf = (Integer) nb.get(5);
						Integer nConf = (Integer) b.get(5);
						// A null existing value is always replaced; a null new value never
						// replaces a set one. Example: existing 70, new 80 gives 80.
						if (eConf == null || (nConf != null && eConf < nConf)) {
							StaplerLogger.getInstance().debug("refine logic merge choose higher confidence for behavior " + nb.get(1) + " as " + nConf);
							nb.set(5, nConf);
						}
					}
				}
				if (duplicated) {
					StaplerLogger
							.getInstance()
							.debug("Duplicated behavior found, only one will be kept");
					break;
				}
			}

			if (!duplicated) {
				StaplerLogger.getInstance().debug(
						"No duplicated behavior found, add this behavior to final result");
				newBList.add(b);
			}
		}
		StaplerLogger.getInstance().debug("Refined behavior list size is " + newBList.size());
		return newBList;
	}

	public static void applyDefaultThreat(FileReputation fileRep) {
		addDefaultThreat(fileRep);
	}

	private static void clearMaskedFields(FileReputation rep, Integer perfPref) {
		// perfPref is a bitmask: bit 1 clears security (2), bit 2 clears greywares and behaviors
		// (3, 4), bit 4 clears field 6. Example: 5 clears fields 2 and 6. Zero keeps everything.
		if (perfPref != 0) {
			if ((perfPref & 1) != 0) {
				rep.set(2, null);
			}
			if ((perfPref & 2) != 0) {
				rep.set(3, null);
				rep.set(4, null);
			}
			if ((perfPref & 4) != 0) {
				rep.set(6, null);
			}
		}
	}

	public static void mergeInto(MseResult mse, FileReputation mi, FileReputation merger,
			MobileSecurityScanner scanner) {
		// MSE greywares are pooled first, so for a name found on both sides MSE's id, field 3 and
		// behavior list are the ones kept and extended.
		List mseGWs = mse == null ? null : mse.getGreywares();
		List miBLs = mi == null ? null : (List) mi.get(3);

		// Insertion-ordered, so the output greyware order follows MSE entries, then new MI names.
		Map glist = new LinkedHashMap();
		poolGreywares(glist, mseGWs);
		poolGreywares(glist, miBLs);
		
		applyGreywares(new ArrayList(glist.values()), merger, scanner);
	}
	
	private static void logPrivacyDetails(String title, ReputationPrivacyDetails pd) {
		if (pd == null) {
			return;
		}
		Integer key2 = (Integer)pd.get(1);
		Integer key3 = (Integer)pd.get(2);
		String destin = (String)pd.get(3);
		StaplerLogger.getInstance().debug(title + " privacy: obj: " + key2 + ", type: " + key3 + ", dest: " + destin);
	}

	private static void applyGreywares(List glist, FileReputation outRep, MobileSecurityScanner scanner) {
		if (glist == null) {
			outRep.set(3, null);
		} else {
			List newBsRefined = new ArrayList();
			List allowedBehaviors = new ArrayList();
			for (Object ag : glist) {
				ReputationGreyware g = (ReputationGreyware)ag;
				List entryBs = (List)g.get(5);
				if (entryBs == null) {
					StaplerLogger.getInstance().debug("Greyware " + g.get(1) + " has no behavior, skipped");
					continue;
				}

				// The scanner decides which of this greyware's behavior names are allowed; those
				// names also gate the later cross-greyware pass.
				List tempAllowed = new ArrayList();
				for (Object ab : entryBs) {
					String behavior = (String)((ReputationGreywareBehavior)ab).get(1);
					tempAllowed.add(behavior);
				}
				tempAllowed = scanner.refineBehaviors(tempAllowed);
				List newEntryBs = copyBehaviorsRefined(entryBs, tempAllowed, true, scanner);
				g.set(5, newEntryBs);
				allowedBehaviors.addAll(tempAllowed);
				// The per-greyware list was refreshed above; the overall list is rebuilt from new
				// GreywareBehaviorData objects made from it.
				copyBehaviors(newEntryBs, newBsRefined);
			}
			// An empty pool clears field 3; field 4 is left untouched because no behaviors were
			// gathered.
			if (!glist.isEmpty()) {
				outRep.set(3, glist);
			} else {
				outRep.set(3, null);
			}

			if (newBsRefined.size() > 0) {
				StaplerLogger.getInstance().debug("Overall behaviors number before refine is " + newBsRefined.size());
				// Second pass without scanner refresh, only filtering and merging duplicates
				// across greywares.
				newBsRefined = copyBehaviorsRefined(newBsRefined, allowedBehaviors, false, scanner);
				outRep.set(4, newBsRefined);
			}
		}
	}
	
	private static void copyBehaviors(List origin, List newBs) {
		for (Iterator it = origin.iterator(); it.hasNext();) {
			ReputationGreywareBehavior b = (ReputationGreywareBehavior) it.next();
			newBs.add(new GreywareBehaviorData(b));
		}
	}

	/**
	 * Greywares with the same normalized name collapse into the first one pooled, which is changed
	 * in place.
	 */
	private static void poolGreywares(Map pool, List packed) {
		if (packed == null) {
			return;
		}

		for (Object ag : packed) {
			ReputationGreyware g = (ReputationGreyware) ag;
			String gName = (String) g.get(1);
			Object old;
			// Draws random names until one is not in the pool, so nameless greywares are never
			// merged with each other.
			if (gName == null) {
				do {
					String temp_name = "temp_name_for_null_" + random.nextInt();
					old = pool.get(temp_name);
					gName = temp_name;
				} while (old != null);
				StaplerLogger.getInstance().debug("Construct temp greyware name as " + gName);
			}
			gName = a_2.a(gName);

			if ((old = pool.get(gName)) != null) {
				StaplerLogger.getInstance().debug("Merge behaviors for two greyware with same name " + gName);
				ReputationGreyware oldG = (ReputationGreyware) old;
				if (oldG.get(2) == null) {
					oldG.set(2, g.get(2));
				}
				if ((String)oldG.get(3) == null) {
					oldG.set(3, g.get(3));
				}
				Integer sr_oldG = (Integer)oldG.get(4);
				Integer sr_gw = (Integer)g.get(4);
				// Keeps the larger field 4, and a null incoming value never replaces a set one.
				if (sr_oldG == null || (sr_gw != null && sr_gw > sr_oldG)) {
					oldG.set(4, sr_gw);
				}
				List oGw = (List)oldG.get(5);
				List gBs = (List)g.get(5);
				// addAll extends the existing greyware's own list, so two behaviors of the same
				// name can now sit in one list until refined.
				if (oGw == null) {
					oGw = gBs;
				} else if (gBs != null) {
					oGw.addAll(gBs);
				}
				oldG.set(5, oGw);
				pool.put(gName, oldG);
			} else {
				StaplerLogger.getInstance().debug("Add greyware into pool for merge: " + gName);
				pool.put(a_2.a(gName), g);
			}
		}
	}

	private static void addDefaultThreat(FileReputation r) {
		ReputationSecurity rs = (ReputationSecurity) (r.get(2));
		if (rs != null) {
			Integer rating = (Integer) rs.get(2);
			// Field 2 here is the band, so -30, -20 and -10 select a fixed placeholder threat id
			// and name. A bad band that already has threats is left alone.
			if (rating <= -10) {
				List ml = (List) rs.get(4);
				if (ml == null || ml.isEmpty()) {
					ml = new ArrayList();
					ReputationMalwareThreat mt = new MalwareThreatData();
					mt.set(3, "Other");
					switch (rating) {
					case -30:
						mt.set(1, 42804);
						mt.set(2, "Android.Reputation.1");
						break;
					case -20:
						mt.set(1, 42805);
						mt.set(2, "Android.Reputation.2");
						break;
					case -10:
						mt.set(1, 42806);
						mt.set(2, "Android.Reputation.3");
						break;
					// Any other band at or below -10 still gets a threat, but one carrying only
					// the "Other" type.
					default:
						StaplerLogger.getInstance().error("unknown security rating " + rating);
						break;
					}
					ml.add(mt);
					rs.set(4, ml);
				}
			}
		}
	}
}
