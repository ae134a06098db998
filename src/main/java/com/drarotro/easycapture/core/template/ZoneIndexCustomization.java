/*
 * A rectangle chosen for one index of a template, scoped to a buyer and a third party; templateID,
 * buyerID, thirdPartID and indexID together identify it. A null rectangle means no zone:
 * Template.zoneOf skips such entries and the loader only deletes for them.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.model.physical.Rectangle;

public class ZoneIndexCustomization extends OBRecordableObject {

    private String templateID;
    private String buyerID;
    private String thirdPartID;
    private String indexID;
    private Rectangle rectangle;

    public String getTemplateID() { return templateID; }
    public void setTemplateID(String p) { templateID = p; }
    public String getBuyerID() { return buyerID; }
    public void setBuyerID(String p) { buyerID = p; }
    public String getThirdPartID() { return thirdPartID; }
    public void setThirdPartID(String p) { thirdPartID = p; }
    public String getIndexID() { return indexID; }
    public void setIndexID(String p) { indexID = p; }
    public Rectangle getRectangle() { return rectangle; }
    public void setRectangle(Rectangle p) { rectangle = p; }
}
