package com.dormelio.lm.client;

import com.dormelio.lm.LMLicenseFile;
import com.google.inject.Singleton;

/**
 * One instance per injector, so the license file passed to setLicenseFile is seen by every holder
 * of the injected LMProductProvider.
 */
@Singleton
public class LMProductProviderImpl implements LMProductProvider
{
    private LMLicenseFile licenseFile = null;

    public void setLicenseFile(LMLicenseFile licenseFile)
    {
        this.licenseFile = licenseFile;
    }


    /*-- INTERFACE LMProductProvider ---------------------------------------*/

    /**
     * Get the string product name for this clients License Manager license
     *
     * @return the product name or null if no product is available
     */
    @Override
    public String getProductName()
    {
        // With no license file set yet there is no product, so this returns null rather than
        // throwing.
        if (licenseFile == null)
        {
            return null;
        }
        return licenseFile.getProduct();
    }
}
