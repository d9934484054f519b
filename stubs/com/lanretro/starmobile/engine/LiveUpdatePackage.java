/* Stand-in for the outside engine API (interfaces of the loaded MSE engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.engine;

public interface LiveUpdatePackage {
    String getProduct();
    void setProduct(String product);
    long getSequenceNumber();
    void setSequenceNumber(long sequence);
    String getVersion();
    void setVersion(String version);
    String getLanguage();
    void setLanguage(String language);
}
