/*
 * Declares the assisted-injection factory that builds an IInvoiceWorkflowFacade for one host
 * context.
 */
package com.drarotro.easycapture.core.facade.bean;

import com.drarotro.easycapture.context.HostContext;

public interface IInvoiceWorkflowFacadeFactory {
    IInvoiceWorkflowFacade create(HostContext hostContext);
}
