/*
 * Contract for loading one template by its ID for a given buyer and third party.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.template.Template;

public interface IAssociatedTemplateService {

    Template loadTemplate(String templateID, Buyer buyer, ThirdPart thirdPart);
}
