/*
 * Declares the assisted-injection factory that builds a DocumentImageDao for one host context.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;

public interface DocumentImageDaoFactory {
    DocumentImageDao create(HostContext hostContext);
}
