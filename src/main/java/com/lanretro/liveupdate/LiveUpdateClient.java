/*
 * Public entry point that runs one component update at a time on a background HandlerThread and
 * delivers its reports to a LiveUpdateObserver on the main thread. startUpdate and cancel must be
 * called on the main thread; startUpdate posts a ComponentUpdater to the worker, which reports
 * through a StatusHandler bound to the main looper. When the updater finishes, its completion task
 * calls back through CancelControl to exitWorker, which sets the state to IDLE, clears any cancel
 * request and quits the worker thread, so the next startUpdate builds a new one.
 */
package com.lanretro.liveupdate;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanretro.liveupdate.exception.MainThreadViolationException;
import com.lanretro.util.Logger;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LiveUpdateClient {

    private static enum State {
        IDLE, RUNNING
    }

	private HashMap<String , String> componentData = null;
	private HashMap<String , String> settings = null;

    private Context appContext = null;
    private State state = State.IDLE;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private CancelControl workerControl;


    /**
     * Both maps are copied, so later changes by the caller do not reach a running update; a null
     * settings map becomes empty, but an empty non-null one is rejected.
     */
    public LiveUpdateClient(Context context, HashMap<String, String> componentData, HashMap<String , String> settings){
        Logger.debug("LiveUpdate", "Entered in method LiveUpdate");
        if(context == null || componentData == null){
            Logger.error("LiveUpdate","Context or component is null.");
            throw new NullPointerException("context or component must not be null");
        }
        if((settings != null && settings.size() == 0) || !validateComponentData(componentData)){
            Logger.error("LiveUpdate", "Live update setting object is empty or component data is empty or not complete.");
            throw new IllegalArgumentException();
        }
        this.componentData = new HashMap<String , String>(componentData);
        if(settings != null){
            this.settings = new HashMap<String , String>(settings);
        }else{
            this.settings = new HashMap<String , String>();
        }
        appContext = context.getApplicationContext();
        workerControl = new CancelControl();
    }

	private boolean validateComponentData(HashMap<String , String> componentData){
        Logger.debug("LiveUpdate","Entered in method validateComponentData ");
		// Product id, version and language must each be present and non-empty; other keys, such as
		// need_upgrade, are not checked here.
		if(componentData.size() == 0 ||
                TextUtils.isEmpty(componentData.get("lu.registration.component_product_id")) ||
                TextUtils.isEmpty(componentData.get("lu.registration.component_product_version")) ||
                TextUtils.isEmpty(componentData.get("lu.registration.component_product_language"))){
			Logger.debug("LiveUpdate","Component data is null, invalid or incomplete.");
            return false;
        }else {
            return true;
        }
	}

    public void cancel(){
        Logger.debug("LiveUpdate", "Cancel LiveUpdate process");
        checkCallingFromMainThread(appContext);
        // A cancel while idle is ignored, so it cannot leak into the next run.
        if(isRunning()){
            workerControl.requestCancel();
        }
    }

    public void startUpdate(LiveUpdateObserver observer){
        Logger.debug("LiveUpdate","Entered in method run to run LiveUpdate process.");
        if(observer == null){
            Logger.error("LiveUpdate" , "observer is null.");
            throw new NullPointerException("observer object must not be null.");
        }

        checkCallingFromMainThread(appContext);

        // Only one session at a time; a second call before exitWorker has run throws.
        if(isRunning()){
            throw new RuntimeException("LiveUpdate is already in running state");
        }
        state = State.RUNNING;

        // A new handler per run, so reports from this session reach only this observer.
        StatusHandler handler = new StatusHandler();
        handler.setObserver(observer);

        // Created lazily, and again after exitWorker has quit and cleared the previous thread.
        if( null == workerThread){
            workerThread = new HandlerThread(getClass().getName() + "_working_thread");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        // The updater gets the client's own copies of the maps and the shared cancel control.
        workerHandler.post(new ComponentUpdater(appContext, componentData, handler, workerControl, settings));
    }

    /**
     * Runs on the main thread through UpdateCompletionTask, and is synchronized like isRunning.
     */
    synchronized void exitWorker(){
        Logger.debug("LiveUpdate","Entered in method exit()");
        state = State.IDLE;
        // Clear a pending cancel request so it does not affect the next run.
        if(workerControl.isCancelled()){
            workerControl.clearCancel();
        }
        workerThread.quit();
        workerThread = null;
    }

    private static void checkCallingFromMainThread(Context context){
        Logger.debug("LiveUpdate","Entered in method checkIfCallingFromMainThread(Context context)");
        if(context == null){
            throw new NullPointerException();
        }
        Looper mainLooper = context.getMainLooper();
        Thread mainThread =  mainLooper.getThread();
        Thread currentThread =  Thread.currentThread();
        // Compares the ids of the main looper's thread and the calling thread; any other thread
        // gets MainThreadViolationException.
        if (mainThread.getId() != currentThread.getId()){
            throw new MainThreadViolationException();
        }
    }

    private synchronized boolean isRunning(){
        return (state == State.RUNNING);
    }


    /**
     * The flag is true once a cancel was requested. isCancelled reads it and clearCancel resets
     * it.
     */
    private class CancelControl  implements ComponentUpdater.CancelCheck {
        private AtomicBoolean cancelRequested = new AtomicBoolean();

        private void requestCancel(){
            cancelRequested.compareAndSet(false , true);
        }

        private void clearCancel(){
            cancelRequested.compareAndSet(true , false);
        }

        @Override
        public boolean isCancelled() {
            return cancelRequested.get();
        }

        @Override
        public void onWorkerExit() {
            exitWorker();
        }
    }

    static class StatusHandler extends Handler{
        private LiveUpdateObserver observer;

        StatusHandler(){
            super(Looper.getMainLooper());
        }

        void setObserver(LiveUpdateObserver observer){
            this.observer = observer;
        }

        @Override
        public void handleMessage(Message msg) {
            // Without an observer the report is dropped.
            if(observer == null){
                Logger.debug("LiveUpdate",
                        "have not set reporter " +
                                "or the observer not exist any more " +
                                "please check");
                return;
            }
            int what = msg.what;
            HashMap<String , String> commandData;
            // What 1 is a status report and 2 a progress report, both sent by ComponentUpdater;
            // both reach the observer the same way, and the map's liveupdate_state_type key tells
            // them apart.
            switch (what) {
                case 1:
                    commandData = (HashMap<String , String> )msg.getData().getSerializable("lu.status.report.hashmap");
                    observer.onLiveUpdateReport(commandData);
                    break;

                case 2:
                    commandData = (HashMap<String , String>)msg.getData().getSerializable("lu.status.report.hashmap");
                    observer.onLiveUpdateReport(commandData);
                    break;
                default:
                    throw new IllegalArgumentException("can not goto here, what: " + what);
            }
        }
    }
}
