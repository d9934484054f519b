package com.wellelix.android.athena.agent;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Implementations supply all behavior. Only openConnection, transfer and the three write methods
 * declare IOException.
 */
public interface AgentContext {
	
	public Context getContext();
	public AbstractCallback[] getModules();
	public AgentConfig getAgentConfig() ;
	public URLConnection openConnection(String urlSpec) throws IOException;
	public InputStream openAsset(String path) ;
	public boolean isAllowed(String cap, int noDisplay) ;
	public int lookupCode(String key, String code);
	public void transfer(HttpRequest request, InputStream commandData, OutputStream out, ResultDecoder decoder)
			throws IOException ;
	public void writeInt(OutputStream out, int i) throws IOException ;
	public void writeString(OutputStream out, String s) throws IOException ;
	public void writeEntry(OutputStream out, String entryName, CommandResults results, String item) throws IOException ;

	public ConfigProvider getResponse();

}
