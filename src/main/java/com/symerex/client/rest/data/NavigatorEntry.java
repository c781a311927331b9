/*
 * Name and count pair; count starts at DefaultConstants.INTEGER_VALUE.
 */
package com.symerex.client.rest.data;

public class NavigatorEntry {
    public String name = "";
    public int count = DefaultConstants.INTEGER_VALUE;
}
