/*
 * Checks that TemplateEngine renders a dotted path into a nested scope, a ForEach loop over a
 * list, and an If/Else on a Boolean.
 */
package com.wellelix.android.athena.agent;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class TemplateEngineTest {

	@Test
	public void rendersLoopConditionAndPaths() throws Exception {
		CommandResults apps = new CommandResults();
		apps.addItem("mail");
		apps.addItem("maps");
		CommandResults host = new CommandResults();
		host.add("Pixel", "Model");
		CommandResults scope = new CommandResults();
		scope.add(host, "Host");
		scope.add(apps, "Apps");
		scope.add(Boolean.FALSE, "Enrolled");

		TemplateEngine engine = new TemplateEngine();
		engine.setScope(scope);
		engine.getTokenizer().setSource("<p>${Host.Model}</p><!--#ForEach app In Apps -->[${app}]<!--#Next-->"
				+ "<!--#If Enrolled -->yes<!--#Else-->no<!--#EndIf-->");
		StringWriter out = new StringWriter();
		engine.render(out);
		// Host.Model walks into the Host results, each item of Apps is bound to app in turn, and
		// Enrolled being false selects the Else branch.
		assertEquals("<p>Pixel</p>[mail][maps]no", out.toString());
	}
}
