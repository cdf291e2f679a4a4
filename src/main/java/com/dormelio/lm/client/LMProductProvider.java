package com.dormelio.lm.client;

import com.google.inject.ImplementedBy;

/**
 * Provides the current License Manager product name
 */
@ImplementedBy(LMProductProviderImpl.class)
public interface LMProductProvider
{

    /**
     * Get the string product name for this clients License Manager license
     *
     * @return the product name or null if no product is available
     */
    String getProductName();

}
