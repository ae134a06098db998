/*
 * One analytical plan: its code, name, ventilation class and mandatory flag, the sections it
 * offers, a grouping of section codes and a distribution grid. AAnalyticalBreakdown keeps a list
 * of these for each buyer.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;

import java.util.List;

public class AnalyticalPlan {

    private String planCode, planName, ventilationClass;
    private boolean mandatory;
    private GroupSectionDetails groupSectionDetails;
    /**
     * Unlike the plans list of AAnalyticalBreakdown, this list starts as null and stays null until
     * setSections is called.
     */
    private List<Section> sections;
    private AVentilateGrid ventilateGrid;

    public String getPlanCode() { return planCode; }
    public void setPlanCode(String p) { planCode = p; }
    public String getPlanName() { return planName; }
    public void setPlanName(String p) { planName = p; }
    public String getVentilationClass() { return ventilationClass; }
    public void setVentilationClass(String p) { ventilationClass = p; }
    public boolean isMandatory() { return mandatory; }
    public void setMandatory(boolean p) { mandatory = p; }
    public GroupSectionDetails getGroupSectionDetails() { return groupSectionDetails; }
    public void setGroupSectionDetails(GroupSectionDetails p) { groupSectionDetails = p; }
    public List<Section> getSections() { return sections; }
    public void setSections(List<Section> p) { sections = p; }
    public AVentilateGrid getVentilateGrid() { return ventilateGrid; }
    public void setVentilateGrid(AVentilateGrid p) { ventilateGrid = p; }
}
