package com.drarotro.easycapture.core.business.document.builder.sorter;

/**
 * Reading direction of the lines of an article table.
 */
public enum ArticleDirection {
    HORIZONTAL, VERTICAL
}
