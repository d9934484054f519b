/*
 * Claims commands whose first word is "touchdown", hands the rest to the mail client's agent
 * service through AgentServiceClient, blocks up to 30 seconds for the answer, and records the
 * outcome on the shared ActionReporter.
 */
package com.wellelix.android.athena.plugin.touchdown;

import android.util.Log;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.Utilities;

/**
 * Hands "touchdown <command>" to the mail client's agent service and reports its answer.
 */
public class TouchdownPlugin extends AbstractCallback
{
	private AgentContext host = null;

	@Override
	public void onEvent(String name, AgentContext host)
	{
		this.host = host;
	}

	@Override
	public boolean isSupported(String command)
	{
		String[] args = Utilities.splitArgs(command);
		if (args.length < 2 || !args[0].equals("touchdown")) return false;
		ActionReporter.getInstance().report(args, "touchdown");
		ActionReporter.getInstance().actionName = args[1];
		AgentServiceClient.ResponseWaiter waiter = AgentServiceClient.getInstance(host.getContext())
			.bindAgent(command.trim().substring(args[0].length()).trim());
		// Blocks the calling thread for up to 30000 ms; a null waiter gives null at once.
		String value = (waiter == null) ? null : waiter.await(30000L);
		// 2 when no answer came back, 1 otherwise.
		ActionReporter.getInstance().status = (value == null) ? 2 : 1;
		Utilities.logToHost(host.getContext(), Log.INFO, "ACME MDM: TouchdownPlugin", command + ": " + value);
		return true;
	}
}
