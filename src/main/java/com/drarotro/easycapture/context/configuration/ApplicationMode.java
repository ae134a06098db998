/*
 * Two modes a host configuration can select; VIDEOCODAGE is its default.
 */
package com.drarotro.easycapture.context.configuration;

public enum ApplicationMode {
    VIDEOCODAGE, ACCOUNTING
}
