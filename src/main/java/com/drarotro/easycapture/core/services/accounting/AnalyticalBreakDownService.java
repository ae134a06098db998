/*
 * Keeps one analytical breakdown per buyer in the analyticalBreakdowns collection, found by
 * buyerId. Adding a plan reads the buyer's breakdown or starts an empty one, removes any plan with
 * the same code, appends the new plan and saves the whole breakdown back.
 */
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
    public AnalyticalBreakDownService(@Assisted HostContext hostContext) {
        dao = new MongoDAO<>(hostContext, "analyticalBreakdowns", AAnalyticalBreakdown.class) {
        };
    }

    @Override
    public AAnalyticalBreakdown getAnalyticalBreakDownByBuyer(String buyerId) {
        return dao.findOne(eq("buyerId", buyerId));
    }

    @Override
    public long deleteAnalyticalBreakDownForBuyer(String buyerId) {
        // Returns the number of documents removed, as reported by deleteMany.
        return dao.deleteMany(eq("buyerId", buyerId));
    }

    @Override
    public void addAnalyticalBreakdownPartToBuyer(String buyerId, String ventilationClass, String planName, String planCode, boolean mandatory,
            GroupSectionDetails groupSectionDetails, Section[] sections, AVentilateGrid ventilateGrid) {
        // A new breakdown is built only when none is stored for the buyer.
        AAnalyticalBreakdown breakdown = Objects.requireNonNullElseGet(getAnalyticalBreakDownByBuyer(buyerId), AAnalyticalBreakdown::new);
        breakdown.setBuyerId(buyerId);
        // Objects.equals makes a null planCode replace a stored plan whose code is also null.
        breakdown.getPlans().removeIf(p -> Objects.equals(p.getPlanCode(), planCode));
        AnalyticalPlan plan = new AnalyticalPlan();
        plan.setPlanCode(planCode);
        plan.setPlanName(planName);
        plan.setVentilationClass(ventilationClass);
        plan.setMandatory(mandatory);
        plan.setGroupSectionDetails(groupSectionDetails);
        // Null sections stay null rather than becoming an empty list; Arrays.asList wraps the
        // caller's array, so the list is fixed-size and backed by that array.
        plan.setSections(sections == null ? null : Arrays.asList(sections));
        plan.setVentilateGrid(ventilateGrid);
        breakdown.getPlans().add(plan);
        // The save writes every plan of the breakdown back, not only the new one.
        dao.save(breakdown);
    }
}
