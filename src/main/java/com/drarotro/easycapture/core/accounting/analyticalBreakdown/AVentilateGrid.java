/*
 * A coded, labelled distribution grid whose rates each pair a section code with a percentage;
 * AnalyticalPlan holds one. Jackson skips unknown JSON properties when it reads either class.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AVentilateGrid {

    private String code, label;
    private List<Rate> rates;

    public String getCode() { return code; }
    public void setCode(String p) { code = p; }
    public String getLabel() { return label; }
    public void setLabel(String p) { label = p; }
    public List<Rate> getRates() { return rates; }
    public void setRates(List<Rate> p) { rates = p; }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Rate {
        private String section;
        /**
         * A plain double that is 0 when the JSON leaves it out; nothing here relates it to the
         * other rates of the grid.
         */
        private double percent;

        public String getSection() { return section; }
        public void setSection(String p) { section = p; }
        public double getPercent() { return percent; }
        public void setPercent(double p) { percent = p; }
    }
}
