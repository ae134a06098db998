/*
 * A buyer's set of analytical plans kept as a recordable object; plans starts as an empty list, so
 * callers can add to it before any setter call.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.ArrayList;
import java.util.List;

public class AAnalyticalBreakdown extends OBRecordableObject {

    private String buyerId;
    private List<AnalyticalPlan> plans = new ArrayList<>();

    public String getBuyerId() { return buyerId; }
    public void setBuyerId(String p) { buyerId = p; }
    public List<AnalyticalPlan> getPlans() { return plans; }
    public void setPlans(List<AnalyticalPlan> p) { plans = p; }
}
