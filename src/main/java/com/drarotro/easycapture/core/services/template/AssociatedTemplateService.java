/*
 * Loads a template by its parent id and attaches the zones customized for the exact buyer and
 * third-party pair. A null id, or no matching template, gives null.
 */
package com.drarotro.easycapture.core.services.template;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;

public class AssociatedTemplateService implements IAssociatedTemplateService {

    private final HostContext hostContext;

    @Inject
    public AssociatedTemplateService(@Assisted HostContext hostContext) {
        this.hostContext = hostContext;
    }

    @Override
    public Template loadTemplate(String templateID, Buyer buyer, ThirdPart thirdPart) {
        Template template = templateID == null ? null : TemplateLoader.templates(hostContext).findOne(eq("parentID", templateID));
        if (template != null) {
            // Zones must match the template id and both ids. A null buyer or third party matches
            // only zones whose id is null or missing, as Mongo eq(null) does. The list replaces
            // the customized zones on each load.
            template.setCustomizedZones(TemplateLoader.zones(hostContext).find(and(eq("templateID", templateID),
                    eq("buyerID", buyer == null ? null : buyer.getIdString()), eq("thirdPartID", thirdPart == null ? null : thirdPart.getIdString())))
                    .into(new ArrayList<>()));
        }
        return template;
    }
}
