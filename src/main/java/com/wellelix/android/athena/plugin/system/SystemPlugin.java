/*
 * Adapts the agent's callback lifecycle to a ManagementService: onEvent builds the service over
 * the host's response store, onStart and onStop forward to it, and commands whose first word is
 * "system" are claimed here.
 */
package com.wellelix.android.athena.plugin.system;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.Utilities;

/**
 * Provisions the configured Wi-Fi networks while the agent runs; "system wipe" removes them.
 */
public class SystemPlugin extends AbstractCallback
{
	private ManagementService service = null;

	@Override
	public void onEvent(String name, AgentContext host)
	{
		// Must run before onStart, onStop or a wipe, since each of them uses service without a
		// null check.
		service = new ManagementService(host, new HostPropertyStore(host.getResponse()));
	}

	@Override
	public void onStart()
	{
		service.start();
	}

	@Override
	public void onStop()
	{
		service.stop();
	}

	@Override
	public boolean isSupported(String command)
	{
		String[] args = Utilities.splitArgs(command);
		if (args.length < 2 || !args[0].equals("system")) return false;
		ActionReporter.getInstance().report(args, "system");
		// Any other "system" subcommand is still claimed and reported but does nothing.
		if (args[1].equals("wipe")) service.clear();
		return true;
	}
}
