/*
 * The side of an accounting line; complete counts DEBIT as positive and CREDIT as negative.
 */
package com.drarotro.easycapture.core.accounting.entries;

public enum Meaning {
    DEBIT, CREDIT
}
