package com.drarotro.easycapture.core.services.accounting;

import static com.mongodb.client.model.Filters.eq;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalPlan;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Arrays;
import java.util.Objects;

public class AnalyticalBreakDownService implements IAnalyticalBreakDownService {

    private final MongoDAO<AAnalyticalBreakdown> dao;

    @Inject
    public AnalyticalBreakDownService(@Assisted HostContext pHostContext) {
        dao = new MongoDAO<>(pHostContext, "analyticalBreakdowns", AAnalyticalBreakdown.class) {
        };
    }

    @Override
    public AAnalyticalBreakdown getAnalyticalBreakDownByBuyer(String pBuyerId) {
        return dao.findOne(eq("buyerId", pBuyerId));
    }

    @Override
    public long deleteAnalyticalBreakDownForBuyer(String pBuyerId) {
        return dao.deleteMany(eq("buyerId", pBuyerId));
    }

    @Override
    public void addAnalyticalBreakdownPartToBuyer(String pBuyerId, String pVentilationClass, String pPlanName, String pPlanCode, boolean pMandatory,
            GroupSectionDetails pGroupSectionDetails, Section[] pSections, AVentilateGrid pVentilateGrid) {
        AAnalyticalBreakdown breakdown = Objects.requireNonNullElseGet(getAnalyticalBreakDownByBuyer(pBuyerId), AAnalyticalBreakdown::new);
        breakdown.setBuyerId(pBuyerId);
        breakdown.getPlans().removeIf(p -> Objects.equals(p.getPlanCode(), pPlanCode));
        AnalyticalPlan plan = new AnalyticalPlan();
        plan.setPlanCode(pPlanCode);
        plan.setPlanName(pPlanName);
        plan.setVentilationClass(pVentilationClass);
        plan.setMandatory(pMandatory);
        plan.setGroupSectionDetails(pGroupSectionDetails);
        plan.setSections(pSections == null ? null : Arrays.asList(pSections));
        plan.setVentilateGrid(pVentilateGrid);
        breakdown.getPlans().add(plan);
        dao.save(breakdown);
    }
}
