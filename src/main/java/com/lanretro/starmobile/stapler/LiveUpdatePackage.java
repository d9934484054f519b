/*
 * Describes a live update handed to Stapler.onLiveUpdate: product, language, version and a
 * sequence number used with the package contents.
 */
package com.lanretro.starmobile.stapler;

public interface LiveUpdatePackage {
    String getLanguage();

    String getProduct();

    long getSequenceNumber();

    String getVersion();

    void setLanguage(String language);

    void setProduct(String product);

    void setSequenceNumber(long sequenceNumber);

    void setVersion(String version);
}
