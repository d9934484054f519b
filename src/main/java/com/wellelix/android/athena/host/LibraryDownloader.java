package com.wellelix.android.athena.host;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * Downloads a file from a URL. Stores download progress and status in a
 * DownloadStatus object. Downloads can be cancelled by setting a flag,
 * will be retried a few times if there is an IOException, have a 10 second
 * connect timeout, and a 30 second read timeout.
 */
class LibraryDownloader {
    
    /**
     * Report class for LibraryDownloader.
     */
    public static class DownloadStatus {
        /**
         * Plain holder with no locking of its own. LibraryDownloader reads and writes every field
         * only while holding this object's monitor, so any new field needs the same guard.
         */
        private boolean running;
        private String url;
        private String filePath;
        private long totalBytes;
        private long downloadedBytes;
        private Exception error;
        
        /**
         * Constructor.
         */
        public DownloadStatus() {
            // running false with error null means either not started yet or finished without
            // failure.
            this.running = false;
            this.url = null;
            this.filePath = null;
            this.totalBytes = 0;
            this.downloadedBytes = 0;
            this.error = null;
        }
        
        /**
         * Copy constructor.
         * @param other other status object to copy from
         */
        public DownloadStatus(DownloadStatus other) {
            // The copy is shallow: the error reference is shared with the source.
            if(other == null)
                throw new NullPointerException();
            this.running = other.running;
            this.url = other.url;
            this.filePath = other.filePath;
            this.totalBytes = other.totalBytes;
            this.downloadedBytes = other.downloadedBytes;
            this.error = other.error;
        }
        
        //
        // getters
        //
        
        /**
         * Returns whether the download is in progress.
         * @return whether the download is in progress
         */
        public boolean isRunning() {
            return this.running;
        }
        
        /**
         * Returns the URL being downloaded.
         * @return the URL being downloaded
         */
        public String getUrl() {
            return this.url;
        }
        
        /**
         * Returns the file path the URL is being downloaded to.
         * @return the file path the URL is being downloaded to
         */
        public String getFilePath() {
            return this.filePath;
        }
        
        /**
         * Returns the total number of bytes to download.
         * @return the total number of bytes to download
         */
        public long getTotalBytes() {
            return this.totalBytes;
        }
        
        /**
         * Returns the number of bytes downloaded so far.
         * @return the number of bytes downloaded so far
         */
        public long getDownloadedBytes() {
            return this.downloadedBytes;
        }
        
        /**
         * Returns the Exception that caused the download to fail.
         * @return the Exception that caused the download to fail
         */
        public Exception getError() {
            return this.error;
        }
        
        //
        // setters
        //
        
        /**
         * Sets whether the download is in progress.
         * @param value whether the download is in progress
         */
        public void setRunning(boolean value) {
            this.running = value;
        }
        
        /**
         * Sets the URL being downloaded.
         * @param value the URL being downloaded
         */
        public void setUrl(String value) {
            this.url = value;
        }
        
        /**
         * Sets the file path the URL is being downloaded to.
         * @param value the file path the URL is being downloaded to
         */
        public void setFilePath(String value) {
            this.filePath = value;
        }
        
        /**
         * Sets the total number of bytes to download.
         * @param value the total number of bytes to download
         */
        public void setTotalBytes(long value) {
            this.totalBytes = value;
        }
        
        /**
         * Sets the number of bytes downloaded so far.
         * @param value the number of bytes downloaded so far
         */
        public void setDownloadedBytes(long value) {
            this.downloadedBytes = value;
        }
        
        /**
         * Sets the Exception that caused the download to fail.
         * @param value the Exception that caused the download to fail
         */
        public void setError(Exception value) {
            this.error = value;
        }
        
    };
    
    /**
     * Thread used to run the local download loop.
     */
    private class DownloadThread extends Thread {
        
        /**
         * Constructor.
         */
        public DownloadThread() {
            // Rejects a null context only after the worker has been created, so an exception here
            // still leaves no thread running.
            super("LibraryDownload");
            
            // run one priority level below the current thread, kept within limits
            try {
                final int defaultPriority = 1, minPriority = 1, maxPriority = 10;
                // For example, a caller at priority 5 gives 4, while a caller at 1 or 2 gives 1.
                // The upper clamp keeps the value at or below 10.
                int priority = Thread.currentThread().getPriority() - 1;
                if(priority <= minPriority)
                    priority = defaultPriority;
                if(priority >= maxPriority)
                    priority = maxPriority;
                setPriority(priority);
            }
            // just let the default priority be used on error
            catch(Exception ex) {
                Log.d("EXAMPLECO MDM: LibraryDownload", ex.getMessage());
                ex.printStackTrace();
            }
        }
        
        @Override
        public void run() {
            runDownloadLoop();
        }
        
    }
    
    // maximum number of download attempts
    private static final int MAX_RETRIES = 5;
    
    // time in milliseconds to sleep between attempts
    private static final int RETRY_TIME = 5000;
    
    // threads/context
    private Context context;
    private final DownloadStatus status;
    private final DownloadThread worker;
    
    /**
     * Constructor.
     * @param context application context
     */
    public LibraryDownloader(Context context) {
        this.context = null;
        this.status = new DownloadStatus();
        this.worker = new DownloadThread();
        
        if(context == null)
            throw new NullPointerException();
        this.context = context;
    }
    
    /**
     * Starts the download process.
     * @param url URL to download
     * @param filePath file path to download the URL to
     */
    public void start(String url, String filePath) {
        synchronized(this.status) {
            // A Thread can be started only once, so each LibraryDownloader serves a single start
            // call. Calling start again throws even after stop.
            if(this.worker.getState() != Thread.State.NEW)
                throw new IllegalStateException();
            if(url == null)
                throw new NullPointerException();
            if(filePath == null)
                throw new NullPointerException();
            this.status.setRunning(true);
            this.status.setUrl(url);
            this.status.setFilePath(filePath);
            this.worker.start();
        }
    }
    
    /**
     * Stops the download process.
     */
    public void stop() {
        synchronized(this.status) {
            // This only clears the flag. The worker notices it before the next attempt or the next
            // buffer read, so a blocked read can take up to the read timeout to end.
            this.status.setRunning(false);
        }
    }
    
    /**
     * Returns the current download status.
     * @return the current download status
     */
    public DownloadStatus getStatus() {
        synchronized(this.status) {
            // Returns a snapshot taken under the lock, so callers see consistent fields without
            // holding the monitor.
            return new DownloadStatus(this.status);
        }
    }
    
    /**
     * Download loop. Runs in the download thread. Will attempt to retry
     * a few times if there is an IOException. All exceptions are caught
     * and stored in the status object.
     */
    private void runDownloadLoop() {
        try {
            // download until set to false or did the maximum retries
            int tries = 0;
            // tries counts attempts, so there are at most 5 attempts and 4 sleeps, about 20
            // seconds of waiting in total.
            while((tries++) < MAX_RETRIES) {
                try {
                    // try to download
                    downloadOnce();
                    break;
                }
                // if an error occurred and the maximum number of retries still
                // isn't exceeded, sleep a bit and try again
                catch(IOException ex) {
                    // After stop, the Cancelled IOException is rethrown at once instead of being
                    // retried, so the status ends with that exception as its error.
                    if(!this.isRunning() || tries >= MAX_RETRIES)
                        throw ex;
                    // An interrupt here throws InterruptedException, which the outer catch records
                    // as the error.
                    Thread.sleep(RETRY_TIME);
                }
            }
        }
        // catch the exception
        catch(Exception ex) {
            synchronized(this.status) {
                this.status.setError(ex);
            }
        }
        // set download to done
        finally {
            synchronized(this.status) {
                // This runs on every exit path, so isRunning becomes false whether the download
                // succeeded, failed or was cancelled.
                this.status.setRunning(false);
            }
        }
    }
    
    /**
     * Does an attempt at a download. This may be called multiple times
     * through the runDownloadLoop method.
     * @throws IOException if there is an error connecting
     */
    private void downloadOnce() throws IOException {
        
        // variables
        RandomAccessFile file = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        
        try {
            // quick check to make sure we haven't been cancelled already
            if(!this.isRunning())
                throw new IOException("Cancelled");
            
            // create the file, connection and input stream
            file = new RandomAccessFile(this.status.getFilePath(), "rw");
            // The file is opened without truncation, so bytes left by an earlier attempt are kept
            // for resuming.
            connection
                = (HttpURLConnection)HttpConnector.getInstance(context).openConnection(this.status.getUrl());
            connection.setAllowUserInteraction(false);
            final int connectTimeout = 10000, readTimeout = 30000;
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            
            // resume after the bytes that have already been downloaded
            if(file.length() > 0)
                connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
            
            // check the response code; a full response or an unsatisfiable
            // range restarts the file from the beginning
            final int GOOD = HttpURLConnection.HTTP_PARTIAL;
            final int GOOD2 = HttpURLConnection.HTTP_OK;
            final int BAD2 = 416; // range not satisfiable
            int responseCode = connection.getResponseCode();
            // A 200 means the server ignored the range and is sending the whole body, so the
            // partial file is discarded.
            if(responseCode == GOOD2)
                file.setLength(0);
            else if(responseCode != GOOD)
            {
                // After a 416 the file is emptied and the IOException goes to the retry loop, so
                // the next attempt starts from byte zero without a Range header.
                if(responseCode == BAD2)
                    file.setLength(0);
                throw new IOException(responseCode + " " + connection.getResponseMessage());
            }
            
            // set the total number of bytes and the number of bytes downloaded
            synchronized(this.status) {
                // getContentLength returns -1 when the length is unknown, and then the total is
                // reported as 0. Otherwise it counts only the remaining bytes. For example, 1000
                // on disk plus 4000 sent gives a total of 5000.
                int contentSize = connection.getContentLength();
                if(contentSize < 0)
                    this.status.setTotalBytes(0);
                else
                    this.status.setTotalBytes(file.length() + connection.getContentLength());
                this.status.setDownloadedBytes(file.length());
            }
            
            // seek to the end of the file and open the input stream
            file.seek(file.length());
            input = connection.getInputStream();
            
            // create download buffer
            final int bufferSize = 1024 * 64;
            byte[] buffer = new byte[bufferSize];
            
            // read up to end of input stream and update progress during each loop
            while(this.isRunning()) {
                int readSize = input.read(buffer);
                // End of stream (-1) ends the attempt as a success, and the loop in
                // runDownloadLoop then stops.
                if(readSize <= 0)
                    return;
                file.write(buffer, 0, readSize);
                synchronized(this.status) {
                    // The file length is used instead of a running sum, so progress includes bytes
                    // written by earlier attempts.
                    this.status.setDownloadedBytes(file.length());
                }
            }
            // This is reached only when the loop condition fails, that is, after stop.
            throw new IOException("Cancelled");
            
        }
        finally {
            // try to close the input stream
            try {
                // Each close has its own try, so one failure or a null left by an early exception
                // does not skip the others.
                input.close();
            }
            catch(Exception ex) {
                Log.d("EXAMPLECO MDM: LibraryDownload", "Exception while closing stream");
            }

            // try to disconnect the connection
            try {
                connection.disconnect();
            }
            catch(Exception ex) {
                Log.d("EXAMPLECO MDM: LibraryDownload", "Exception while disconnecting connection");
            }

            // try to close the download file
            try {
                file.close();
            }
            catch(Exception ex) {
                Log.d("EXAMPLECO MDM: LibraryDownload", "Exception while closing file");
            }
        }
        
    }
    
    /**
     * Returns whether the download is in progress.
     * @return whether the download is in progress
     */
    private boolean isRunning() {
        synchronized(this.status) {
            return this.status.isRunning();
        }
    }
    
}
