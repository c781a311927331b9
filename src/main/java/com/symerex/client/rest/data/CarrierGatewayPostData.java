/*
 * Adds no fields of its own; it only swaps the inherited grant_type for "carrier_gateway".
 */
package com.symerex.client.rest.data;

/**
 * Token request through the carrier gateway: the device is named by client_id and the gateway
 * supplies the subscriber in a header.
 */
public class CarrierGatewayPostData extends AuthTokenPostData {

    public CarrierGatewayPostData() {
        grant_type = "carrier_gateway";
    }
}
