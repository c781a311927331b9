/*
 * Update service with UpdateService's behaviour unchanged.
 */
package com.symerex.client.tmobiletvhd;

public class TvUpdateService extends UpdateService {

}
