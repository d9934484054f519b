/*
 * Downloads, verifies and unpacks one component's live update over HTTP. performUpdate drives each
 * session: it builds the catalog archive name from product id, version and language, recreates a
 * per-product work folder, downloads and unzips the catalog, checks guard files and liveupdt.tri
 * through SecurityChecker, then picks the item with the highest sequence number. When that number
 * exceeds the installed one, it downloads the item's file, verifies it and unzips it into the
 * update path. Progress and status reach a StatusHandler as Messages whose Bundle holds a HashMap,
 * and the write lock guards the handler during reporting.
 */
package com.lanretro.liveupdate;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.lanretro.liveupdate.security.SecurityChecker;
import com.lanretro.liveupdate.util.DirectoryCleaner;
import com.lanretro.util.Logger;
import com.lanretro.util.SystemFileUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * stagePrgs, lastError and sequenceNumber are reset at the start of each performUpdate and read
 * afterwards, so they describe only the most recent session.
 */
final class PatchDownloader
{
    /* Basic download functionality */
    private int weight = 0;
    /**
     * Share of this component's own work done, from 0 to 100; performUpdate moves it through 0, 5,
     * 10 and 100, and reportProgress scales it by weight, the component's share of the overall
     * bar.
     */
    private int stagePrgs = 0;
    /**
     * Overall progress value at which this component starts; every reported percentage is offset
     * by it.
     */
    private int baseProgr = 0; //set by upper caller;
    /**
     * Filled from an IOException message, an unzip exception or the cancel text, and cleared when
     * performUpdate starts.
     */
    private String lastError; //keep the error message of last download session
    /**
     * Stays null until a single catalog item is parsed; it then holds that item's sequence number,
     * even when the result is EES_NO_UPDATE.
     */
    private Long sequenceNumber = null;
    private LiveUpdateClient.StatusHandler statusHandler;
    /**
     * Only the write side is ever taken, so it acts as a plain mutual-exclusion lock around the
     * handler and progress messages.
     */
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private Lock wLock = rwLock.writeLock();

    /**
     * Polled after each buffer written in saveResponse; null means the download cannot be
     * cancelled.
     */
    private ComponentUpdater.CancelCheck cancelCheck = null;

    private SecurityChecker securityChecker = null;
    /**
     * Zero means the last security check passed; performUpdate treats any other value as a
     * rejection.
     */
    private int securityStatus = 0;
    /**
     * Text stored in lastError when a cancel check stops a download.
     */
    private static final String LAST_ERROR_NETWORK_NOT_AVAILABLE = "User canceled the session";

    /**
     * Defaults in milliseconds, used when miscData has no usable timeout setting.
     */
    private static final int CONNECT_TIMEOUT = 30000; //30s
    private static final int READ_TIMEOUT = 30000; //30s

    /**
     * companyTrusted is passed straight to SecurityChecker.initialize; the status read here is
     * only logged, and performUpdate overwrites it at each check.
     */
    PatchDownloader(boolean companyTrusted)
    {
        securityChecker = new SecurityChecker();
        securityChecker.initialize(companyTrusted);
        securityStatus = securityChecker.getStatus();
        Logger.debug("PatchDownloader", "Complete initializing LUSecurity: " + securityStatus);
    }

    /**
     * Must be set before performUpdate, because every progress value is computed from it.
     */
    void setBaseProgress(int base)
    {
        baseProgr = base;
    }

    /**
     * Example: with weight 40 this component moves the overall progress across 40 points above the
     * base.
     */
    void setWeight(int w)
    {
        weight = w;
    }

    void setStatusHandler(LiveUpdateClient.StatusHandler handler)
    {
        // Locked so a handler swap cannot happen while reportProgress or saveResponse is building
        // and sending a message.
        wLock.lock();
        try
        {
            statusHandler = handler;
        }
        finally
        {
            wLock.unlock();
        }
    }

    void setCancelCheck(ComponentUpdater.CancelCheck check)
    {
        // A null argument is ignored, so an existing check stays in place.
        if (check != null)
        {
            cancelCheck = check;
        }
    }

    /**
     * Null before the catalog is parsed, or when the catalog yields no item.
     */
    public Long getSequenceNumber()
    {
        return sequenceNumber;
    }

    /* Report the progress of this component from its base progress,
     * its weight and the current stage.
     */
    private void reportProgress(String reportStep)
    {
        // The lock covers both the null test and the send, so the handler cannot change in
        // between.
        wLock.lock();
        try
        {
            if (statusHandler != null)
            {
                int progress = 0;
                // Integer arithmetic, for example base 20, weight 40, stage 5 gives 20 + 200/100 =
                // 22.
                progress = baseProgr + (weight * stagePrgs)/100;

                // Message what 2 marks progress reports; reportStatus uses 1 for status reports.
                Message msg = statusHandler.obtainMessage(2);

                Bundle bundle = new Bundle();
                HashMap<String, String> statusReportMap = new HashMap<String, String> (); // Carry all the info here

                statusReportMap.put("lu.observer.component_status", reportStep);
                statusReportMap.put("lu.observer.liveupdate_state_type", "lu.observer.liveupdate_state_type_progress");
                statusReportMap.put("lu.observer.component_progress_percent", String.valueOf(progress));

                if (bundle != null)
                {
                    bundle.putSerializable("lu.status.report.hashmap", statusReportMap);
                    msg.setData(bundle);
                }
                statusHandler.sendMessage(msg);
            }
        }
        finally
        {
            wLock.unlock();
        }
    }

    /* Report Complete/Fail Status For One Component
     *
     */
    private void reportStatus(String reportStep, Bundle bundle)
    {
        // A status needs both a step name and a bundle; otherwise nothing is sent.
        if (TextUtils.isEmpty(reportStep) || bundle == null)
        {
            // if it is empty, then, dont bother it.
            return;
        }
        // Unlike reportProgress, this path takes no lock.
        Message msg = statusHandler.obtainMessage(1);
        HashMap<String, String> statusReportMap = new HashMap<String, String> (); // Carry all the info here

        statusReportMap.put("lu.observer.component_status", reportStep);
        statusReportMap.put("lu.observer.liveupdate_state_type", "lu.observer.liveupdate_state_type_status");

        bundle.putSerializable("lu.status.report.hashmap", statusReportMap);
        // The message gets a copy, so performUpdate can clear and refill its bundle for the next
        // status without changing what was already sent.
        msg.setData(new Bundle(bundle));
        statusHandler.sendMessage(msg);
    }

    /**
     * Returns OK only after a 200 response has been saved to localFile; a 404 becomes a catalog or
     * content not-found result depending on the URL suffix, and other codes become
     * EES_DOWNLOAD_ERROR. A malformed URL is thrown as DownloadException, while other I/O failures
     * are turned into result codes.
     */
    UpdateResult downloadFile(String localFile, String sourceURL, HashMap<String, String> miscData, String reportStep)
        throws DownloadException
    {
        Logger.info("PatchDownloader", "Downloading: " + sourceURL);
        UpdateResult status;

        try
        {
            int connectionTimeOut = CONNECT_TIMEOUT;
            int socketTimeOut = READ_TIMEOUT;

            // Timeouts come from miscData in milliseconds, for example "15000"; a value that is
            // not an integer is logged and the 30-second default is kept.
            String connectionTimeOutValue = miscData.get("lu.settings.connection_time_out");
            if (null != connectionTimeOutValue)
            {
                try
                {
                    connectionTimeOut = Integer.parseInt(connectionTimeOutValue);
                }
                catch (NumberFormatException e)
                {
                    Logger.error("PatchDownloader", "Failed to parse connection time out value. " +
                            "Using default connection time out value. Exception: " + e.getMessage());
                }
            }

            String socketTimeOutValue = miscData.get("lu.settings.socket_time_out");
            if (null != socketTimeOutValue)
            {
                try
                {
                    socketTimeOut = Integer.parseInt(socketTimeOutValue);
                }
                catch (NumberFormatException e)
                {
                    Logger.error("PatchDownloader", "Failed to parse socket time out alue. " +
                            "Using default socket time out value. Exception: " + e.getMessage());
                }
            }

            // A new connection is opened on every call; no connection state is kept between
            // downloads.
            URL mURL = new URL(sourceURL);
            HttpURLConnection urlConnection = (HttpURLConnection) mURL.openConnection();
            urlConnection.setReadTimeout(socketTimeOut);
            urlConnection.setConnectTimeout(connectionTimeOut);

            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            urlConnection.connect();
            // getResponseCode reads the status line, so network failures at this point land in the
            // IOException handler below.
            switch(urlConnection.getResponseCode())
            {
                case HttpURLConnection.HTTP_OK:
                {
                    status = saveResponse(urlConnection, localFile, reportStep);
                    break;
                }
                case HttpURLConnection.HTTP_NOT_FOUND:
                {
                    //distinguish TriFile not found vs ContentFile not found
                    if (sourceURL.toLowerCase(Locale.US).endsWith(TAIL_FOR_TRI_FILE))
                    {
                        status = UpdateResult.EES_TRI_FILE_NOT_FOUND;
                    }
                    else
                    {
                        status = UpdateResult.EES_CONTENT_FILE_NOT_FOUND;
                    }

                    break;
                }
                default:
                {
                    status = UpdateResult.EES_DOWNLOAD_ERROR;
                    break;
                }
            }
        }
        catch (MalformedURLException e)
        {
            Logger.error("PatchDownloader", "MalformedURLException: " + e.getMessage());
            throw new DownloadException(e);
        }
        catch (IOException ie)
        {
            Logger.error("PatchDownloader", "Failed to download with error: " + ie.getMessage());
            Logger.error("PatchDownloader", "Cause: " + ie.getClass().getName());

            // Recorded before classification so callers can show the underlying message whatever
            // result code is chosen.
            lastError = ie.getLocalizedMessage();
            // Socket errors, timeouts and unknown hosts map to EES_CONNECT_FAILURE; every other
            // I/O error is a generic download error.
            if (ie instanceof SocketException || ie instanceof SocketTimeoutException ||
                    ie instanceof UnknownHostException)
            {
                status = UpdateResult.EES_CONNECT_FAILURE;
            }
            else
            {
                Logger.error("PatchDownloader", ie.toString());
                status = UpdateResult.EES_DOWNLOAD_ERROR;
            }
        }

        return status;
    }

    /**
     * Streams the response body into localFile, replacing any existing file, and returns OK or
     * EES_ABORT; a cancelled download leaves the partial file on disk.
     */
    private UpdateResult saveResponse(HttpURLConnection urlConnection, String localFile, String reportStep)
        throws IOException
    {
        InputStream instream = null;
        FileOutputStream fos = null;
        File tmp = null;
        UpdateResult status = UpdateResult.OK;

        int sum = 0;
        int dataLen = -1;
        byte[] buffer = new byte[8192];
        int progressPercent = 0;

        try
        {
            instream = urlConnection.getInputStream();
            // getContentLength returns -1 when the server gives no length, which turns off
            // progress messages for this download.
            final int fileLen = urlConnection.getContentLength();

            Logger.debug("PatchDownloader", "Successfully opens network input stream");

            tmp = new File(localFile);
            fos = new FileOutputStream(tmp);
            while ((dataLen = instream.read(buffer)) != -1)
            {
                fos.write(buffer, 0, dataLen);
                sum += dataLen;

                // Checked after the write, so the buffer just read is already in the file when the
                // loop stops.
                if (cancelCheck != null && cancelCheck.isCancelled())
                {
                    status = UpdateResult.EES_ABORT;
                    lastError = LAST_ERROR_NETWORK_NOT_AVAILABLE;
                    break;
                }

                wLock.lock();
                try
                {
                    // stagePrgs is 5 during the catalog download and 10 during the update file
                    // download, so only the update file reports byte progress.
                    if (statusHandler != null && stagePrgs >= 10 && fileLen > 0)
                    {
                        // 100L keeps the multiplication in long range, for example 1,500,000 of
                        // 3,000,000 bytes gives 50.
                        final int p = (int) ((100L * sum) / fileLen);
                        // Sends at most one message per 5 points of file progress to limit message
                        // traffic.
                        if (p >= progressPercent + 5)
                        {
                            progressPercent = p;
                            // scale downloading progress to 10%~100% of the component weight
                            final int scaledPercent = (int)(baseProgr + weight/10 + weight * 0.9 * progressPercent / 100.0);

                            Message msg = statusHandler.obtainMessage(2);
                            Bundle b = new Bundle();
                            if (b != null)
                            {
                                HashMap<String, String> statusReportMap = new HashMap<String, String> (); // Carry all the info here

                                statusReportMap.put("lu.observer.liveupdate_state_type", "lu.observer.liveupdate_state_type_progress");
                                statusReportMap.put("lu.observer.component_status", reportStep);
                                statusReportMap.put("lu.observer.component_progress_percent", String.valueOf(scaledPercent));

                                b.putSerializable("lu.status.report.hashmap", statusReportMap);
                                msg.setData(b);
                            }
                            statusHandler.sendMessage(msg);
                        }
                    }
                }
                finally
                {
                    wLock.unlock();
                }
            }
        }
        finally
        {
            // Both streams are closed on every outcome, including an IOException thrown mid-copy.
            DirectoryCleaner.closeQuietly(instream);
            DirectoryCleaner.closeQuietly(fos);
        }
        return status;
    }

    /**
     * Runs the full session in order and returns at the first failing step: catalog name,
     * download, unzip, guard files, catalog signature, sequence comparison, optional check-only
     * stop, update download, signature and unzip. The installed sequence number comes from
     * componentData, and updatePath must end with a separator because file names are appended to
     * it directly.
     */
    UpdateResult performUpdate(HashMap<String, String> componentData,
            String sourceURL, String updatePath, HashMap<String, String> miscData)
            throws DownloadException
    {
        UpdateResult status;

        // Initialization
        stagePrgs = 0;
        // Clears the previous session's results so stale values are not read after an early
        // return.
        lastError = null;
        sequenceNumber = null;

        final String installedProductID = componentData.get("lu.registration.component_product_id");
        final String installedProductVer = componentData.get("lu.registration.component_product_version");
        final String installedProductLanguage = componentData.get("lu.registration.component_product_language");
        // Null when product id, version or language is missing, which is reported as a missing
        // catalog without any network access.
        final String triFileName = buildTriFileName(installedProductID, installedProductVer, installedProductLanguage);
        if (triFileName == null)
        {
            return UpdateResult.EES_TRI_FILE_NOT_FOUND;
        }

        // Any earlier contents of the verify folder are deleted, so the checks below only see
        // files from this session's catalog.
        String verifyFolder = prepareFolder(updatePath, installedProductID, installedProductVer);
        Logger.debug("PatchDownloader", "verifyFolder = " + verifyFolder);

        final String triFolderPath = verifyFolder + triFileName;

        // Marks 5 percent of the component as done before the first network request.
        stagePrgs = 5; //percentage done
        Bundle bundle = new Bundle();
        bundle.putString("lu.observer.component_description", componentData.get("lu.registration.component_product_description"));
        reportStatus("lu.observer.status.component_start_download", bundle);
        reportProgress("lu.observer.status.component_start_download");

        // step 1. Trying to download TRI file
        if (!sourceURL.endsWith("/"))
        {
            // Ensures file names can be appended directly to the base URL.
            sourceURL += "/";
        }

        // The catalog archive is saved inside the verify folder under its own name.
        status = downloadFile(triFolderPath, sourceURL + triFileName, miscData, "lu.observer.status.component_downloading_catalog");
        Logger.debug("PatchDownloader", "Download TRI file completes....");

        if (UpdateResult.OK != status)
        {
            Logger.debug("PatchDownloader", "LiveUpdateStatus : " + status);
            return status;
        }

        // step 2. Unzip tri file
        if (!unzipArchive(triFolderPath, verifyFolder))
        {
            // Covers a corrupt archive, a path-escaping entry and the size or entry-count limits
            // in unzipArchive.
            status = UpdateResult.EES_UNABLE_TO_UNZIP_TRI_FILE;
            return status;
        }
        Logger.debug("PatchDownloader", "Unzip tri file success! Start verifying it...");

        // step 3. Verify GRD files
        securityStatus = securityChecker.loadGuardFiles(new File(verifyFolder));
        Logger.debug("PatchDownloader", "Loading grd/sig pairs from: " + verifyFolder + " Security status: " + securityStatus);
        // Guard files must load first because verifyFile below depends on them.
        if (securityStatus != 0)
        {
            status = UpdateResult.EES_UNTRUSTED_GUARD;
            return status;
        }

        // step 4. Verify TRI file
        securityStatus = securityChecker.verifyFile(new File(verifyFolder + "liveupdt.tri"));
        Logger.debug("PatchDownloader", "Complete verifying tri file: " + verifyFolder + "liveupdt.tri" +
                " Security status: " + securityStatus);

        // A catalog that fails verification is never parsed.
        if (securityStatus != 0)
        {
            status = UpdateResult.EES_UNTRUSTED_TRI;
            return status;
        }

        // step 5. Getting sequence info
        bundle.clear();
        // The bundle is cleared and reused; reportStatus sends a copy, so the earlier message is
        // unaffected.
        bundle.putString("lu.observer.component_description", componentData.get("lu.registration.component_product_description"));
        reportStatus("lu.observer.status.component_prepares_update_list", bundle);

        // Reaching 10 enables the byte-level progress messages in saveResponse.
        stagePrgs = 10;
        File triFile = new File(verifyFolder + "liveupdt.tri");

        Logger.debug("PatchDownloader", "Getting sequence data from:" + triFile.getPath());
        // parseSequenceItems returns either zero items or one item, the one with the highest
        // sequence number.
        List<UpdateItem> itemList = parseSequenceItems(triFile);

        if (itemList.size() == 0)
        {
            // An empty catalog item list is reported with the unzip-failure code.
            status = UpdateResult.EES_UNABLE_TO_UNZIP_TRI_FILE;
            return status;
        }
        else if (itemList.size() == 1)
        {
            // step 5. Get item's information
            UpdateItem item = itemList.get(0);
            Logger.debug("PatchDownloader", "New sequence number: " + item.seqData +
                    ", old sequence number: " + componentData.get("lu.registration.component_sequence_number") +
                    ", sequence type: " + item.seqName);

            // An equal or lower number means no update, for example catalog 120 against installed
            // 120 returns EES_NO_UPDATE.
            sequenceNumber = Long.parseLong(item.seqData);
            if (sequenceNumber <= Long.valueOf(componentData.get("lu.registration.component_sequence_number")))
            {
                status = UpdateResult.EES_NO_UPDATE;
                return status;
            }

            boolean checkUpdateOnly = false;
            String checkUpdateOnlyFlag = miscData.get("lu.settings.check_update_only");
            if (null != checkUpdateOnlyFlag)
            {
                // Boolean.parseBoolean accepts "true" in any case, and any other text means false.
                checkUpdateOnly = Boolean.parseBoolean(checkUpdateOnlyFlag);
            }

            if (checkUpdateOnly)
            {
                status = UpdateResult.HAS_UPDATE;
                return status;
            }

            // step 6. Downloading the update file
            String updateFileName = item.fileName;
            // The update file goes directly into updatePath, not the verify folder, and is later
            // extracted there.
            final String upFilePath = updatePath + updateFileName;

            bundle.clear();
            bundle.putString("lu.observer.component_description", componentData.get("lu.registration.component_product_description"));
            reportStatus("lu.observer.status.component_downloading_update", bundle);
            reportProgress("lu.observer.status.component_downloading_update");

            // The update file is fetched from the same base URL as the catalog.
            status = downloadFile(upFilePath, sourceURL + updateFileName, miscData,
                    "lu.observer.status.component_downloading_update");

            if (UpdateResult.OK == status)
            {
                // step 7. verify the livedata file
                securityStatus = securityChecker.verifyFile(new File(upFilePath));
                Logger.debug("PatchDownloader", "Complete verifying patch file: " + upFilePath + " Security status: " + securityStatus);
                // The checker is reset only after a successful update download; every earlier
                // return leaves its loaded guard state in place.
                securityChecker.reset();
                if (securityStatus != 0)
                {
                    status = UpdateResult.EES_UNTRUSTED_PACKAGE;
                    return status;
                }

                // Permissions on updatePath are set to "711" before extraction writes into it.
                SystemFileUtils.changePermission(updatePath, "711");
                if (!unzipArchive(upFilePath, updatePath))
                {
                    status = UpdateResult.EES_UNZIP_READ_FAILURE;
                    return status;
                }

                // Marks the component as fully done; the extracted files stay in updatePath.
                stagePrgs = 100;
                status = UpdateResult.OK;
            }
        }
        else
        {
            //not yet implemented now
            //to indicate something is wrong: there are more than one liveupdt.tri file/items
            status = UpdateResult.EES_INVALID_TRI_FILE;
            Logger.debug("PatchDownloader", "Not implemented yet.");
        }

        // Reached either with a non-OK download result passed through unchanged, or with OK or
        // EES_INVALID_TRI_FILE set above.
        return status;
    }

    /** Recreate an empty folder for the component.
     */
    String prepareFolder(String basePath, String productID, String productVer)
    {
        // basePath must end with a separator, for example "/data/lu/" with "ABC" and "1.0" gives
        // "/data/lu/abc_1.0/".
        StringBuilder sb = new StringBuilder(basePath);
        sb.append(productID.toLowerCase(Locale.US));
        sb.append('_');
        sb.append(productVer);
        sb.append(File.separator);

        File home_dir = new File(sb.toString());

        // Deletes the old folder with everything in it, so each session starts empty.
        if (home_dir.exists())
        {
            // Remove everything inside the folder, and the folder itself
            DirectoryCleaner.deleteRecursively(home_dir.getAbsolutePath());
        }

        // Create it for Temporary storage.
        home_dir.mkdirs();

        // return with the trailing separator, so that if program
        // want to append some other file in it directly.
        return home_dir.getAbsolutePath() + File.separator;
    }

    /**
     * Line prefixes in the catalog file; a section header starts a new item and the key lines fill
     * its fields.
     */
    private final static String TRI_ITEM = "[Item";
    private final static String TRI_EXTRA_ITEM = "[ExItem";
    private final static String TRI_FILE_NAME = "FileName";
    private final static String TRI_ITEM_SEQ_NAME = "ItemSeqName";
    private final static String TRI_ITEM_SEQ_DATA = "ItemSeqData";

    /**
     * Reads the catalog line by line and returns a list with at most one item: the complete item
     * with the largest sequence number. An item is complete once its name, sequence data and file
     * name have all been set.
     */
    private List<UpdateItem> parseSequenceItems(File triFile) throws DownloadException
    {
        ArrayList<UpdateItem> returnVal = new ArrayList<UpdateItem>();
        BufferedReader reader = null;

        try
        {
            UpdateItem bestItem = null, workItem = null;
            // Starts at zero, so an item whose sequence number is zero or negative is never
            // chosen.
            Long getSeqData = Long.valueOf("0").longValue();
            reader = new BufferedReader(new FileReader(triFile), 8192);

            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {

                // Each "[Item" or "[ExItem" header starts a fresh item; lines before the first
                // header are skipped below.
                if (line.startsWith(TRI_ITEM) || line.startsWith(TRI_EXTRA_ITEM))
                {
                    workItem = new UpdateItem();
                }

                if (workItem == null)
                {
                    continue;
                }

                if (line.startsWith(TRI_ITEM_SEQ_NAME))
                {
                    // The value starts one character after the key, for example "ItemSeqData=42"
                    // yields "42".
                    workItem.seqName = line.substring(TRI_ITEM_SEQ_NAME.length() + 1);
                }
                else if (line.startsWith(TRI_ITEM_SEQ_DATA))
                {
                    workItem.seqData = line.substring(TRI_ITEM_SEQ_DATA.length() + 1);
                }
                else if (line.startsWith(TRI_FILE_NAME))
                {
                    workItem.fileName = line.substring(TRI_FILE_NAME.length() + 1);
                }

                // Tested after every line, so a complete item is compared again on each later line
                // of its section; strict greater-than means the first of equal numbers wins.
                if (workItem.seqData != null && workItem.fileName != null && workItem.seqName != null)
                {
                    if (Long.parseLong(workItem.seqData) > getSeqData)
                    {
                        getSeqData = Long.parseLong(workItem.seqData);
                        bestItem = workItem;
                    }
                }
            }

            if (bestItem != null)
            {
                returnVal.add(bestItem);
            }
        }
        catch (FileNotFoundException fe)
        {
            Logger.error("PatchDownloader", fe.toString());
            throw new DownloadException(fe);
        }
        catch (IOException ie)
        {
            Logger.error("PatchDownloader", ie.toString());
            throw new DownloadException(ie);
        }
        finally
        {
            DirectoryCleaner.closeQuietly(reader);
        }

        return returnVal;
    }

    /**
     * Also used by downloadFile to tell a missing catalog from a missing content file.
     */
    private static final String TAIL_FOR_TRI_FILE = "_livetri.zip";

    /**
     * Example: id "My_App X", version "2.0", language "EN" gives
     * "my$5fapp$20x_2.0_en_livetri.zip"; underscores in the id are encoded because "_" separates
     * the name's parts.
     */
    private String buildTriFileName(String productID, String productVer, String productLanguage)
    {
        String triFileName = null;

        if (productID == null || productLanguage == null || productVer == null)
        {
            return triFileName;
        }

        productID = productID.toLowerCase(Locale.US);
        final String temp = productID.replace("_", "$5f");
        productID = temp.replace(" ", "$20");

        StringBuffer sb = new StringBuffer(productID);
        sb.append("_").append(productVer.toLowerCase(Locale.US)).append("_").append(productLanguage.toLowerCase(Locale.US))
                .append(TAIL_FOR_TRI_FILE);
        triFileName = sb.toString();

        return triFileName;
    }

    /* To resolve a potential security issue: when unzip the archieve,
     * the path of the file to be extracted could contains '../'
     *
     * It should always be the case that when construct the canonical pathname,
     * the string of canonical filename should start with the extraction
     * target path.
     *
     * The method will throw an IllegalStateException if situation is abnormal.
     */
    private String resolveCanonicalPath(String filename, String targetDir) throws IOException
    {
        File target = new File(filename);
        String canonicalName = target.getCanonicalPath();
        String canonicalID = new File(targetDir).getCanonicalPath();

        // Character 46 is '.', so a trailing dot on the directory path is removed before the
        // prefix test.
        if( !TextUtils.isEmpty(canonicalID) && canonicalID.charAt(canonicalID.length()-1) == 46 ) 
//remove the trailing . if found
        { 
            Logger.debug("PatchDownloader", "find a un-format canonicalID = " + canonicalID);
            canonicalID = canonicalID.substring(0, canonicalID.length()-1);
        }
            
        // This is a string prefix test on canonical paths, with the separator appended to the
        // directory. The IllegalStateException is caught in unzipArchive, which then returns false.
        if (!canonicalName.startsWith(canonicalID + File.separator))
        {
            Logger.error("PatchDownloader", "canonical file path = " + canonicalName);
            Logger.error("PatchDownloader", "canonical directory = " + canonicalID);

            throw new IllegalStateException("File is outside extraction target directory.");
        }
        
        Logger.debug("PatchDownloader", "canonical file path = " + canonicalName);
        Logger.debug("PatchDownloader", "canonical directory = " + canonicalID);
        // The canonical name returned here is the exact location that unzipArchive writes to.
        return canonicalName;
    }

    /*
     * Unzip the archive to the target folder
     * @param target the destination to unzip
     */
    private boolean unzipArchive(String source, String target)
    {
        // Opens source as a zip and writes each entry under target after the path check; returns
        // true only if every entry is written, and otherwise records the failure in lastError.
        ZipFile zipFile = null;
        InputStream is = null;
        BufferedOutputStream dest = null;
        String filename = null;

        boolean result = false;
        byte[] data = new byte[8192];
        int entryCount = 0;
        long sum = 0;

        try
        {
            zipFile = new ZipFile(source);
            Enumeration<?> e = zipFile.entries();
            while (e.hasMoreElements())
            {
                // Counted before each entry is read, so the 1025th entry aborts the extraction.
                entryCount++;
                // Limits are more than 1024 entries or more than 104857600 bytes (100 × 1024 × 1024)
                // of uncompressed data. Either one stops the unzip, which makes the result false.
                if (entryCount > 1024)
                {
                    throw new IOException("Too many entries in archive");
                }
                ZipEntry entry = (ZipEntry) e.nextElement();

                if (entry.isDirectory())
                {
                    // Directory entries pass the same path check before their folders are created.
                    new File(resolveCanonicalPath(new File(target, entry.getName()).getPath(), target)).mkdirs();
                    continue;
                }

                is = zipFile.getInputStream(entry);

                filename = resolveCanonicalPath(new File(target, entry.getName()).getPath(), target);
                File destinationFile = new File(filename);
                // Creates missing parent folders for entries whose directories are not listed in
                // the archive.
                if (!destinationFile.getParentFile().exists())
                {
                    destinationFile.getParentFile().mkdirs();
                }

                int count = 0;

                // An existing file at the destination is overwritten.
                dest = new BufferedOutputStream(new FileOutputStream(destinationFile));

                while ((count = is.read(data)) != -1)
                {
                    dest.write(data, 0, count);
                    sum += count;
                    // The total runs across all entries, so the limit applies to the whole archive
                    // rather than to each file.
                    if (sum > 104857600)
                    {
                        throw new IOException("Archive content too large");
                    }
                }
                dest.flush();

                // Each entry's streams are closed before the next one is opened.
                DirectoryCleaner.closeQuietly(is);
                DirectoryCleaner.closeQuietly(dest);

                Logger.debug("PatchDownloader", "Entry " + entry.getName() + " has been unzipped successfully!");
            }
            result = true;
        }
        catch (Exception e)
        {
            // Also catches the IllegalStateException from resolveCanonicalPath, so an escaping
            // entry makes the result false.
            Logger.error("PatchDownloader", e.getMessage());
            result = false;
            lastError = e.getLocalizedMessage();
        }
        finally
        {
            DirectoryCleaner.closeQuietly(is);
            DirectoryCleaner.closeQuietly(dest);
        }

        try
        {
            // Closed outside the main try so it runs on both outcomes; if the ZipFile constructor
            // failed, zipFile is null and the exception that follows is caught and logged below.
            zipFile.close();
        }
        catch (Exception e)
        {
            Logger.error("PatchDownloader", "Close stream error:" + e.getMessage());
        }

        return result;
    }
}
