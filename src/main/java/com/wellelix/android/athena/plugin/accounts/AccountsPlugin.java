/*
 * Agent plugin that serves an accounts web page and a SOAP API through the host. onEvent has to
 * run before anything else: it sets the plugin name, builds an AccountTypeList from the host's
 * response config, and creates the AccountsManager that onStart and onStop drive. Page requests
 * either render index.html from the manager's authenticator and missing-account data, or handle a
 * form POST that removes an account and redirects. /accounts/soap/ goes to host.transfer, which
 * calls back into decode. getProperty exposes the same authenticator list.
 */
package com.wellelix.android.athena.plugin.accounts;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.HttpResponse;
import com.wellelix.android.athena.agent.ResultDecoder;
import com.wellelix.android.athena.agent.SoapException;
import com.wellelix.android.athena.agent.SoapRequest;
import com.wellelix.android.athena.agent.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AccountsPlugin extends AbstractCallback implements ResultDecoder {
    /**
     * Name used until onEvent supplies a non-empty instance name.
     */
    private static String defaultName = "Accounts";
    
    private String pluginName = defaultName;
    private AgentContext host = null;
    private AccountTypeList accountTypeList = null;
    private AccountsManager accountsManager = null;
    

    @Override
    public String getName() {
        return(pluginName);
    }
    
    @Override
    public String getVersion() {
        // Returns the URL prefix this plugin serves; it also becomes PluginPath in the page data.
        return("/accounts/");
    }
    
    @Override
    public void onEvent(String instance, AgentContext ctx) {
        // A null or empty instance keeps the current name.
        if(instance != null && instance.length() > 0) {
            pluginName = instance;
        }
        
        this.host = ctx;
        this.accountTypeList = new AccountTypeList(this.host.getResponse());
        this.accountsManager = new AccountsManager(this.host, this.accountTypeList);
    }
    
    @Override
    public void onStart() {
        // The null checks let onStart and onStop run before onEvent without failing.
        if(this.accountsManager != null) {
            this.accountsManager.start();
        }
    }
    
    @Override
    public void onStop() {
        if(this.accountsManager != null) {
            this.accountsManager.stop();
        }
    }

    @Override
    public boolean canHandleOperation(HttpRequest httpReq) {
        String resource = Utilities.getPathFromUrl(httpReq.getResource());
        // Exact matches only, so for example "/accounts" without a trailing slash is not handled.
        boolean canHandle = (resource.equals("/accounts/") == true ||
                             resource.equals("/accounts/index.html") == true ||
                             resource.equals("/accounts/soap/") == true);
        
        return(canHandle);
    }
    
    @Override
    public void handleOperation(HttpRequest httpRequest, InputStream request, OutputStream response) throws IOException {
        String resource = Utilities.getPathFromUrl(httpRequest.getResource());
        
        if(resource.equals("/accounts/") == true) {
                writeAccountsPage(httpRequest, request, response);
        }
        else if(resource.equals("/accounts/index.html")) {
            	 writeAccountsPage(httpRequest, request, response);
        }
        else if(resource.equals("/accounts/soap/")) {
            host.transfer(httpRequest, request, response, this);
        }
        else {
            // Reached only for a path that canHandleOperation would reject.
            host.writeInt(response, 404);
        }
    }
    
    @Override
    public Object getProperty(String uri) {
        Object property = null;
        // Only AuthenticatorList is recognised as the first argument; anything else returns null.
        String[] args = Utilities.splitArgs(uri);
        if(args.length > 0) {
            if (args[0].equals("AuthenticatorList")) {
            	property = this.accountsManager.getAuthenticatorInfo();
            }
        }
        return property;
    }

    @Override
    public Object decode(SoapRequest soapRequest) throws SoapException {
        Object result = null;
        
        // Both the namespace and the method name must match, otherwise the call fails with
        // "Unsupported Method".
        if(soapRequest.getNamespace().equals("urn:Accounts") == true) {
            if(soapRequest.getMethodName().equals("GetAuthenticatorList") == true) {
                result = this.accountsManager.getAuthenticatorInfo();
            }
            else if(soapRequest.getMethodName().equals("RemoveAccount") == true) {
                String type = null;
                
                // A missing parameter, a value that is not a String, or a null parameter map
                // leaves the value null, and it is passed to removeAccount as null.
                try {
                    type = (String)soapRequest.getParams().get("Type");
                }
                catch(Exception e) {
                }
                
                String name = null;
                
                try {
                    name = (String)soapRequest.getParams().get("Name");
                }
                catch(Exception e) {
                }
                
                result = this.accountsManager.removeAccount(type, name);
            }
            else {
                throw new SoapException("Unsupported Method");
            }
        }
        else {
            throw new SoapException("Unsupported Method");
        }
        
        return(result);
    }
    
    private void writeAccountsPage(HttpRequest httpRequest, InputStream request, OutputStream response) throws IOException {
        // Anything but a form-encoded POST gives an empty body, so a GET renders the page.
        String postBody = readPostBody(httpRequest, request);
        String reason = Utilities.getQueryParam(postBody, "reason");
        
        if(reason.length() > 0) {
            // A non-empty reason other than Remove still redirects, but removes nothing.
            if(reason.equals("Remove") == true) {
                String type = Utilities.getQueryParam(postBody, "type");
                String name = Utilities.getQueryParam(postBody, "name");
                
                accountsManager.removeAccount(type, name);
            }
            
            String redirectTo = "index.html";
            // The relative Location resolves against the request path, so a POST to /accounts/
            // redirects to /accounts/index.html.
            sendRedirect(response, redirectTo);
        }
        else {
            CommandResults accountsList = accountsManager.getAuthenticatorInfo();
            
            for(int i = 0; i < accountsList.size(); i++) {
                CommandResults authenticator = (CommandResults)accountsList.get(i);
                
                // Type and Name are HTML-escaped in place, before the entries reach the template.
                authenticator.replace("Type", Utilities.escapeHtml((String)authenticator.get("Type")));
                authenticator.replace("Name", Utilities.escapeHtml((String)authenticator.get("Name")));

                CommandResults names = (CommandResults)authenticator.get("Accounts");
                
                // Each account name string is replaced with a numbered record; ["a","b"] becomes
                // [{Number 1, Name a}, {Number 2, Name b}].
                for(int j = 0; j < names.size(); j++) {
                    String name = (String)names.get(j);
                    CommandResults tempResults = new CommandResults();
                    tempResults.put(j + 1, "Number");
                    tempResults.put(Utilities.escapeHtml(name), "Name");
                    names.set(j, tempResults);
                }                
            }
            
            CommandResults accountsRequired = accountsManager.getMissingAccountsInfo();
            
            // Same conversion for the missing required accounts, using the key Pattern instead of
            // Name.
            for(int i = 0; i < accountsRequired.size(); i++) {
                String name = (String)accountsRequired.get(i);
                CommandResults tempResults = new CommandResults();
                tempResults.put(i + 1, "Number");
                tempResults.put(Utilities.escapeHtml(name), "Pattern");
                accountsRequired.set(i, tempResults);
            }
            
            CommandResults pageData = buildPageData();
            
            pageData.put(accountsList, "AuthenticatorList");
            pageData.put(accountsRequired, "RequiredAccounts");
            String encoding = null;
            String accepted = httpRequest.getHeader("Accept-Encoding");
            
            // The page is compressed only when the client's Accept-Encoding lists gzip; a null
            // encoding writes it uncompressed.
            if(Utilities.containsCsvValue(accepted, "gzip")) {
                encoding = "gzip";
            }
            
            host.writeEntry(response, "/accounts/index.html", pageData, encoding);
        }
    }

    private CommandResults buildPageData() {
        CommandResults results = new CommandResults();
        
        results.put(getName(), "PluginName");
        results.put(getVersion(), "PluginPath");
        // Underscore keys are read through accountTypeList, which passes them to the wrapped host
        // config.
        results.put(accountTypeList.getValue("_app_name"), "HostName");
        results.put(accountTypeList.getValue("_app_package"), "HostPackage");
        results.put(accountTypeList.getValue("_app_version"), "HostVersion");
        results.put(accountTypeList.getValue("_device_id"), "DeviceID");
        results.put(accountTypeList.getValue("_device_phone"), "DevicePhone");
        results.put(accountTypeList.getValue("_device_serial"), "DeviceSerial");
        results.put(accountTypeList.getValue("_device_cpu"), "DeviceCPU");
        results.put(accountTypeList.getValue("_device_build"), "DeviceBuild");
        results.put(accountTypeList.getValue("_device_level"), "DeviceLevel");
        results.put(accountTypeList.getValue("_device_maker"), "DeviceMaker");
        results.put(accountTypeList.getValue("_device_model"), "DeviceModel");
        results.put(accountTypeList.getValue("_device_version"), "DeviceVersion");
        
        return(results);
    }

    /**
     * Reads a form-encoded POST body. A missing or unparsable Content-Length becomes -1, and that,
     * or a length over 8192, throws IOException. The loop reads until the buffer is full, for
     * example 12 bytes and then 8 for a length of 20, and throws if a read returns 0 or -1 first.
     */
    private static String readPostBody(HttpRequest httpRequest, InputStream request) throws IOException {
        String postBody = "";
        
        if("POST".equals(httpRequest.getMethod()) == true) {
            if("application/x-www-form-urlencoded".equals(httpRequest.getHeader("Content-Type"))) {
                int contentLength = -1;
                
                try {
                    contentLength = Integer.parseInt(httpRequest.getHeader("Content-Length"));
                }
                catch(NumberFormatException e) {
                }
                
                if(contentLength >= 0 && contentLength <= 8192) {
                    byte[] postData = new byte[contentLength];
                    
                    for(int lengthLeft = contentLength; lengthLeft > 0;) {
                        int count = request.read(postData, postData.length - lengthLeft, lengthLeft);
                        
                        if(count > 0) {
                            lengthLeft -= count;
                        }
                        else {
                            throw(new IOException());
                        }
                    }
                    // The body is decoded as UTF-8.
                    postBody = new String(postData, "UTF-8");
                }
                else {
                    throw(new IOException());
                }
            }
        }
        return(postBody);
    }

    private static void sendRedirect(OutputStream response, String where) throws IOException {
        HttpResponse httpResponse = new HttpResponse();
        // Sends a 301 over HTTP/1.0 with only a Location header and no body.
        httpResponse.setStatus(301);
        httpResponse.setMessage(HttpResponse.statusText(301));
        httpResponse.setProtocol("HTTP/1.0");
        httpResponse.addHeader("Location", where);
        httpResponse.write(response);
    }
}
