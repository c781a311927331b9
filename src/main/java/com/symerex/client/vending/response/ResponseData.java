/*
 * Mutable holder that VendingDataSource fills from and writes to its responses table, one row per
 * response type, replacing an earlier row for the same type.
 */
package com.symerex.client.vending.response;

/**
 * When a cached server response of one type (e.g. "OFFERDETAILS") stops being fresh, in server
 * time milliseconds.
 */
public class ResponseData {

    private String mResponseType;
    private long mExpirationTime;

    public String getResponseType() {
        return mResponseType;
    }

    public void setResponseType(String responseType) {
        mResponseType = responseType;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        mExpirationTime = expirationTime;
    }
}
