/*
 * Factory that builds a transcoding value service for one host context.
 */
package com.drarotro.easycapture.core.services.template.transcod;

import com.drarotro.easycapture.context.HostContext;

public interface ITranscodValueServiceFactory {
    ITranscodValueService create(HostContext hostContext);
}
