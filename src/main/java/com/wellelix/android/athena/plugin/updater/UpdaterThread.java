package com.wellelix.android.athena.plugin.updater;

class UpdaterThread extends Thread {

	UpdaterThread(AssetUpdater owner,String threadName){
		super(threadName);
		this.owner=owner;
	}
	
	@Override
	public void run() {
		owner.doUpdate();
	}
	final AssetUpdater owner;

}
