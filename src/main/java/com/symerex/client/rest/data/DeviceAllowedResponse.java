/*
 * max stays -1 from DefaultConstants when the answer gives no limit.
 */
package com.symerex.client.rest.data;

/**
 * max is the number of devices a profile may register.
 */
public class DeviceAllowedResponse {
    public int max = DefaultConstants.INTEGER_VALUE;
}
