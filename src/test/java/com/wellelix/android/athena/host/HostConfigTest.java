/*
 * Checks two parts of HostConfig reading files/assets/config.xml. A stored referrer source is
 * added to the push register and feedback URLs as utm_source. include elements naming .des files
 * that include each other still finish loading. A value beginning with "{{" keeps one literal
 * brace, even when another key copies it through {key}.
 */
package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.wellelix.android.athena.agent.AgentPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostConfigTest {
	@Test
	public void referrerSourceStartsOrExtendsTheServerUrlsQuery() throws Exception {
		HostTestSupport.resetSingletons();
		Application app = RuntimeEnvironment.getApplication();
		AgentPrefs.setReferrerSource(app, "mail");
		HostTestSupport.writeAsset(app, "config.xml", HostTestSupport.config(
			"host_option_c2dm_register_url", "http://127.0.0.1/announce",
			"host_option_c2dm_feedback_url", "http://127.0.0.1/feedback?id=1"));
		HostConfig config = new HostConfig(app);
		// This URL has no query yet, so the parameter starts one with "?".
		assertEquals("http://127.0.0.1/announce?utm_source=mail", config.getOption().getRegisterUrl());
		// An existing "?id=1" is extended with "&".
		assertEquals("http://127.0.0.1/feedback?id=1&utm_source=mail", config.getOption().getFeedbackUrl());
	}

	@Test
	public void includesThatIncludeEachOtherAreReadOnceAndLiteralBracesStay() throws Exception {
		HostTestSupport.resetSingletons();
		Application app = RuntimeEnvironment.getApplication();
		HostTestSupport.writeAsset(app, "config.xml",
			"<config><include>first</include><add key=\"a_brace\">{{literal}</add><add key=\"b_copy\">{a_brace}</add></config>");
		HostTestSupport.writeAsset(app, "first.des", "<config><include>second</include><add key=\"from_first\">1</add></config>");
		// first and second include each other. The lines below run only if building HostConfig
		// returns, and first's own key must still be read.
		HostTestSupport.writeAsset(app, "second.des", "<config><include>first</include></config>");
		HostConfig config = new HostConfig(app);
		assertEquals("1", config.getValue("from_first"));
		// b_copy refers to a_brace, whose "{{literal}" comes back as "{literal}".
		assertEquals("{literal}", config.getValue("b_copy"));
	}
}
