/*
 * Wraps a ConfigProvider and parses the required account types from it. Each entry split from
 * plugin_accounts_required, say x, becomes an AccountType read from
 * plugin_accounts_required_x_type, _name and _help. getValue and matchKeys pass straight to the
 * wrapped provider. The list is built once in the constructor and returned read-only.
 */
package com.wellelix.android.athena.plugin.accounts;

import com.wellelix.android.athena.agent.ConfigException;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountTypeList implements ConfigProvider {
    public class AccountType {
        private String type = null;
        private String name = null;
        private String help = null;
        
        private AccountType(String prefix) {
            type = getValue(prefix + "_type");
            
            // The type is mandatory: an empty value throws ConfigException and the whole list
            // fails to build.
            if(type.length() == 0) {
                throw(new ConfigException("Missing Value: " + prefix + "_type"));
            }
            
            name = getValue(prefix + "_name");
            help = getValue(prefix + "_help");
        }
        
        public String getType() {
            return(type);
        }
        
        public String getName() {
            return(name);
        }
        
        public String getHelp() {
            return(help);
        }
        
        @Override
        public String toString() {
            // Example: type "com.x" with name "Work" gives "com.x/Work"; with an empty name it
            // gives "com.x".
            String string = type;
            if(name.length() > 0) {
                string += "/" + name;
            }
            return string;
        }
    };
    
    private ConfigProvider delegate = null;
    private List<AccountType> accountTypes = null;
    
    public AccountTypeList(ConfigProvider configProvider) {
        if(configProvider == null) {
            throw(new NullPointerException());
        }
        
        delegate = configProvider;
        accountTypes = new ArrayList<AccountType>();
        
        
        String[] accountsList = Utilities.splitArgs(getValue("plugin_accounts_required"));
       
       for(String account : accountsList) {
           accountTypes.add(new AccountType("plugin_accounts_required" + "_" + account));
       }
        
        // Wrapped so that callers of getAccountTypes cannot add or remove entries.
        accountTypes = Collections.unmodifiableList(accountTypes);
    }
    
    @Override
    public String getValue(String key) {
        return(delegate.getValue(key));
    }
    
    @Override
    public String[] matchKeys(String key) {
        return(delegate.matchKeys(key));
    }
    
    public List<AccountType> getAccountTypes() {
        return(accountTypes);
    }
}
