/*
 * Posts a form-encoded body to one URL on a background thread, using a connection opened by the
 * agent context, and also builds the form fields that such bodies carry. A caller constructs the
 * sender with a tag, a context, a URL and an optional body, then starts the thread. run() makes
 * one send, which calls itself again only after an end-of-stream error. Log lines go to the agent
 * configuration's log when a context is present, and to the Android log otherwise. buildMetaData
 * turns the shared ActionReporter state into an encoded JSON field.
 */
package com.wellelix.android.athena.host;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.Utilities;

/**
 * Class to send Action/Command status data to the server.
 *
 */
public class FeedbackSender extends Thread {

    private String url = null;
    private byte[] body = null;
    private AgentContext transport = null;
    private String tag = null;
    /**
     * Retry limit used by sendWithRetry: attempts 0 to 2 may each retry, so one run makes at most
     * four sends.
     */
    private final byte maxRetries = 2;
    
    /**
     * A null URL fails here. A null transport is accepted, but sending is then skipped with a log
     * line.
     */
    public FeedbackSender(String tag, AgentContext transport, String url, byte[] body) {
        super(tag+"-Feedback");
        if(url == null) {
            throw new NullPointerException();
        }
        this.tag = tag;
        this.transport = transport;
        this.url = url;
        this.body = body;
    }

    /**
     * sendWithRetry catches its own send failures, so this catch only sees errors from opening and
     * first configuring the connection.
     */
    @Override
    public void run() {
    	
        try {
            sendWithRetry((byte)0);
        } catch (Exception e) {        	
            log(5, "Exception while sending Feedback: " + e.toString());
        }
        
    }

    private void log(int type, String data) {
    	if(transport != null){
    		transport.getAgentConfig().log(type, tag, data);
    	}else {
    		Log.d(tag, data);
    	}
    }

    private void sendWithRetry(byte attempt) throws IOException{

    	if((transport == null) || (url == null)) {
       		Log.d(tag, "Host and/or URL is null:"+transport+" "+url);
    		return;
    	}
        // This is a process-wide system property, so it also turns off keep-alive for every other
        // connection in the process.
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection conn = (HttpURLConnection)transport.openConnection(url);
        conn.setRequestProperty("Accept-Encoding", "");
        try {
            // Send data
            conn.setAllowUserInteraction(false);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setUseCaches(false);
            if (body != null) {
                conn.setDoOutput(true);
                // Content-Length is fixed to body.length, so the single write below must send
                // exactly those bytes.
                conn.setFixedLengthStreamingMode(body.length);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // on a retry, ask for the connection to be closed after the request
                if(Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13){ 
                	// Only retries 1 and 2 ask the server to close the connection; the first send
                	// and the fourth (attempt 3) do not.
                	if(attempt > 0 && attempt <= maxRetries){
                		conn.setRequestProperty("Connection", "close");
                	}
                }
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    try { out.close(); } catch (Exception ignore) {}
                }
            }
            int code = conn.getResponseCode();
            // A non-200 status raises an IOException, which the general catch logs without
            // retrying.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + conn.getResponseMessage());
            }
            log(Log.DEBUG, "Feedback sent.");
        }	catch (EOFException ex) { 
        	log(Log.ERROR, "EOFException occured retry with remaining attempt(s) "+(maxRetries-attempt)+"");
        	if(attempt <= maxRetries){
        		// release the failed connection before retrying
        		try { conn.disconnect(); } catch (Exception ignore) {}
        		// Cleared so that the finally block does not disconnect it a second time once the
        		// nested attempt returns.
        		conn = null;
        		sendWithRetry(++attempt);
        	}else{
        		log(Log.WARN, "Tried with all retry attempts");
        	}
        }  catch (Exception ex) {        	
            log(5, "Exception while sending Feedback: " + ex.toString());
            ex.printStackTrace();
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignore) {}
            }
        }

    }
    
    /**
     * Returns null when commandSubType is null or the ActionReporter lookup fails; otherwise
     * returns "data.meta=" followed by the URL-encoded JSON.
     */
    public static String buildMetaData(){
    	StringBuilder data =  null;
    	try{
    		// build Meta data
	    	ActionReporter rep = ActionReporter.getInstance();
	        if(rep.commandSubType != null){
	        	data = new StringBuilder("data.meta=");
	        	// A failure while building the JSON must not break the feedback;
	        	// the prefix built so far is still returned.
	        	try{
		        	JSONObject object = new JSONObject();
		        	object.put("CommandId", rep.commandId);
		        	object.put("CommandType", rep.commandType);
		        	object.put("CommandSubType", rep.commandSubType);
		        	object.put("SampleTime", formatDate(new Date(System.currentTimeMillis())));
		        	if(rep.messageCode != null)
		        		object.put("MessageCode", rep.messageCode.getCode());
		        	if(!TextUtils.isEmpty(rep.message))
		        		object.put("Message", rep.message);
		        	
		        	JSONArray itemsArray = rep.getItems();
		        	
		        	// Status is set only when there are no items: 1 gives SUCCESS, 0 QUEUED, 3
		        	// DELIVERED, and any other value, such as 2, gives FAILED.
		        	if(itemsArray != null){
		        		object.put("Items", itemsArray);
		        	}else{ 
		        		if(rep.status == 1){
		        			object.put("Status", "SUCCESS");
		        		}else if (rep.status == 0){
		        			object.put("Status", "QUEUED");
		        		}else if(rep.status == 3){
		        			object.put("Status", "DELIVERED");
		        		}else{
		        			object.put("Status", "FAILED");
		        		}
		        	}	        	
		        	data.append(Utilities.urlEncode(object.toString()));
	        	}catch (Exception e) {
	        	}
	        }
	        return data!=null ? data.toString() : null;
    	}catch (Exception e) {
    		return null;
    	}    	
    }
    
    /**
     * A fixed field that carries the value "CheckOut", URL-encoded.
     */
    public static String buildCheckOutData(){
    	return "data.data="+Utilities.urlEncode("CheckOut");        	
    }
    
    private static String formatDate(Date date){
    	// A time at or before the epoch gives an empty string instead of a formatted date.
    	if(date.getTime() <= 0){
    		return "";
    	}else {
    		// A 12-hour clock with an AM/PM marker, and US locale so that month names do not
    		// change with the device language.
    		return new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa", Locale.US).format(date);
    	}
    }
}
