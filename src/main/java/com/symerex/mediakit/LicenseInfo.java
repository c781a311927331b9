/*
 * Declares LicenseInfo as an empty subclass that adds no members of its own.
 */
package com.symerex.mediakit;

import unnamed.ba;

public class LicenseInfo extends ba {
}
