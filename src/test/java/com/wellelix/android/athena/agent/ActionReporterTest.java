/*
 * Checks that the shared ActionReporter fills its feedback fields from a reported command, updates
 * them on an error and clears them on flush.
 */
package com.wellelix.android.athena.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ActionReporterTest {

	@Test
	public void subCommandAndStatusWrittenUnderOtherNamesReachTheFeedbackFields() {
		// The CMDID: prefix is stripped, leaving commandId 42, and the second argument becomes
		// commandType.
		ActionReporter.getInstance().report(new String[] { "policy", "pass", "CMDID:42" }, "policy");
		// The test expects values written to action and state to read back as commandSubType and
		// status.
		ActionReporter.getInstance().action = "lock";
		ActionReporter.getInstance().state = 1;

		ActionReporter reporter = ActionReporter.getInstance();
		assertEquals("42", reporter.commandId);
		assertEquals("policy", reporter.commandType);
		assertEquals("lock", reporter.commandSubType);
		assertEquals(1, reporter.status);

		reporter.reportError(ActionReporter.ErrorCode.LOCK_FAILURE, "denied");
		assertEquals(2, reporter.status);
		assertEquals("LOCK_FAILURE", reporter.messageCode.getCode());

		reporter.flush();
		assertNull(ActionReporter.getInstance().commandSubType);
	}
}
