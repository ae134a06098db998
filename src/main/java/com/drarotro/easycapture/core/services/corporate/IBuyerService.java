package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.easycapture.core.model.part.Buyer;

import java.util.List;

public interface IBuyerService {

    Buyer getBuyerByID(String id);

    /** One entry per id, in the same order, null for an unknown id. */
    List<Buyer> getAllBuyers(List<String> ids);
}
