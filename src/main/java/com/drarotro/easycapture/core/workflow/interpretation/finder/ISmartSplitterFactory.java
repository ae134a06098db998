/*
 * Factory that builds a SmartSplitter for one host context.
 */
package com.drarotro.easycapture.core.workflow.interpretation.finder;

import com.drarotro.easycapture.context.HostContext;

public interface ISmartSplitterFactory {
    SmartSplitter create(HostContext hostContext);
}
