/*
 * Builds an IFTPService for a given output option and host context.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.output.ftp.AFTPOption;

public interface IFTPServiceFactory {

    IFTPService create(AFTPOption option, HostContext hostContext);
}
