/*
 * Holds the fixed connection settings of one REST connector and joins them into the two URL pieces
 * callers need: the server root and the carrier/product/version segment. Every field is final and
 * set once in the constructor. Nothing checks the values, so a null part shows up as "null" inside
 * the joined strings.
 */
package com.symerex.client.rest;

/**
 * Where one REST connector talks to: protocol, host and port, plus the carrier, product and
 * version that fill the {carrierproductversion} path segment of every service URL.
 */
public class MobiRestSettings {

    private final String mProtocol;
    private final String mHost;
    private final int mPort;
    private final String mCarrier;
    private final String mProduct;
    private final String mVersion;

    public MobiRestSettings(String protocol, String host, int port, String carrier, String product, String version) {
        mProtocol = protocol;
        mHost = host;
        mPort = port;
        mCarrier = carrier;
        mProduct = product;
        mVersion = version;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public String getProduct() {
        return mProduct;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * For example "tmobile/connect/7.0": the three parts joined with '/'.
     */
    public String getCarrierProductVersion() {
        return mCarrier + "/" + mProduct + "/" + mVersion;
    }

    /**
     * The server root with no trailing slash, e.g. "http://data-prod.example:80".
     */
    public String getEndpoint() {
        return mProtocol + "://" + mHost + ":" + mPort;
    }

    @Override
    public String toString() {
        return getEndpoint() + "/" + getCarrierProductVersion();
    }
}
