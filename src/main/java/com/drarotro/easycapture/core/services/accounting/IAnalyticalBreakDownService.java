/*
 * Per-buyer access to analytical breakdowns: read one, delete all, and add one plan. Adding takes
 * the plan's fields one by one rather than an AnalyticalPlan.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;

public interface IAnalyticalBreakDownService {

    AAnalyticalBreakdown getAnalyticalBreakDownByBuyer(String buyerId);

    /**
     * Returns how many breakdowns were removed.
     */
    long deleteAnalyticalBreakDownForBuyer(String buyerId);

    /** Replaces the plan of the same code. */
    void addAnalyticalBreakdownPartToBuyer(String buyerId, String ventilationClass, String planName, String planCode, boolean mandatory,
            GroupSectionDetails groupSectionDetails, Section[] sections, AVentilateGrid ventilateGrid);
}
