/*
 * Builds an ISFTPService bound to one host context.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.easycapture.context.HostContext;

public interface ISFTPServiceFactory {

    ISFTPService create(HostContext hostContext);
}
