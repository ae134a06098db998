/*
 * The operations to read, save and detect third parties; detection uses a buyer's id and the text
 * of each page.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart;

import com.drarotro.easycapture.core.business.document.builder.PageText;
import com.drarotro.easycapture.core.model.part.ThirdPart;

import java.util.List;

public interface IThirdPartService {

    ThirdPart getThirdPartById(String id);

    ThirdPart saveThirdPart(ThirdPart thirdPart);

    ThirdPart detectThirdPart(String buyerID, List<PageText> pages);
}
