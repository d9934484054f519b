/*
 * Plain holder for the four values that describe a live-update package: language, product, version
 * and a long sequence number. Each setter stores its argument as given, with no validation or
 * locking. Until set, the strings read as null and the sequence number as 0.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.stapler.LiveUpdatePackage;

public final class LiveUpdatePackageImpl implements LiveUpdatePackage {
    private String language;
    private String product;
    private long sequenceNumber;
    private String version;

    @Override
    public final String getLanguage() {
        return this.language;
    }

    @Override
    public final String getProduct() {
        return this.product;
    }

    @Override
    public final long getSequenceNumber() {
        return this.sequenceNumber;
    }

    @Override
    public final String getVersion() {
        return this.version;
    }

    @Override
    public final void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public final void setProduct(String product) {
        this.product = product;
    }

    @Override
    public final void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public final void setVersion(String version) {
        this.version = version;
    }
}
