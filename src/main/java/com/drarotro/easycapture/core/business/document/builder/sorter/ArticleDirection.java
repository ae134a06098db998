/*
 * Two orientation values, HORIZONTAL and VERTICAL; the enum has no behaviour of its own.
 */
package com.drarotro.easycapture.core.business.document.builder.sorter;

public enum ArticleDirection {
    HORIZONTAL, VERTICAL
}
