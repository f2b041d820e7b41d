/*
 * Holds one certificate string for a domain, together with an organ id and an expired flag, and
 * lets it pass between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must agree on field order, and CREATOR joins the two so that Parcel reading can
 * rebuild instances. deepCopy gives a separate instance with the same values.
 */
package com.syvonix.lib.applet.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DomainCrt implements Parcelable {
    private String organId;
    private String domain;
    private String crt;
    private boolean expired;

    /**
     * Builds a new instance through the four-argument constructor. Sharing the Strings does no
     * harm because Java Strings are immutable, so later setter calls on either object leave the
     * other unchanged.
     */
    public DomainCrt deepCopy() {
        return new DomainCrt(organId, domain, crt, expired);
    }

    public String getCrt() {
        return crt;
    }

    public String getDomain() {
        return domain;
    }

    public boolean getExpired() {
        return expired;
    }

    public String getOrganId() {
        return organId;
    }

    public void setCrt(String crt) {
        this.crt = crt;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setOrganId(String organId) {
        this.organId = organId;
    }

    @Override
    public String toString() {
        return "DomainCrt{" +
                "organId='" + organId + '\'' +
                ", domain='" + domain + '\'' +
                ", crt='" + crt + '\'' +
                ", expired=" + expired +
                '}';
    }

    public DomainCrt(String organId, String domain, String crt, boolean expired) {
        this.organId = organId;
        this.domain = domain;
        this.crt = crt;
        this.expired = expired;
    }

    public DomainCrt() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor, because a
        // Parcel carries no field names. Swapping two writes would put the domain into organId on
        // the reading side.
        dest.writeString(this.organId);
        dest.writeString(this.domain);
        dest.writeString(this.crt);
        // Written as one byte, 1 for true and 0 for false. The Parcel constructor treats any
        // non-zero byte as true.
        dest.writeByte(this.expired ? (byte) 1 : (byte) 0);
    }

    protected DomainCrt(Parcel in) {
        this.organId = in.readString();
        this.domain = in.readString();
        this.crt = in.readString();
        this.expired = in.readByte() != 0;
    }

    /**
     * Parcel readers use CREATOR to rebuild single DomainCrt objects and arrays of them.
     */
    public static final Creator<DomainCrt> CREATOR = new Creator<DomainCrt>() {
        @Override
        public DomainCrt createFromParcel(Parcel source) {
            return new DomainCrt(source);
        }

        @Override
        public DomainCrt[] newArray(int size) {
            return new DomainCrt[size];
        }
    };
}
