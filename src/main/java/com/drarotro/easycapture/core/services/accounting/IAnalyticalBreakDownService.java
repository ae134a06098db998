package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;

public interface IAnalyticalBreakDownService {

    AAnalyticalBreakdown getAnalyticalBreakDownByBuyer(String pBuyerId);

    long deleteAnalyticalBreakDownForBuyer(String pBuyerId);

    /** Adds the plan to the buyer's breakdown, replacing the plan of the same code. */
    void addAnalyticalBreakdownPartToBuyer(String pBuyerId, String pVentilationClass, String pPlanName, String pPlanCode, boolean pMandatory,
            GroupSectionDetails pGroupSectionDetails, Section[] pSections, AVentilateGrid pVentilateGrid);
}
