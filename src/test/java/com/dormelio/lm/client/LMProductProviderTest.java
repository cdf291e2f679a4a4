/*
 * Gets LMProductProvider from a default Guice injector and finds no product name at first. It then
 * gives a key file to the LMProductProviderImpl from the same injector and reads the product named
 * in that file back through the provider.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMLicenseFile;
import com.google.inject.Guice;
import com.google.inject.Injector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 *  LMProductProvider through Guice.
 */
public class LMProductProviderTest
{
   @Test
   public void providerGivesTheProductOfTheKeyFileSet()
      throws Exception
   {
      Injector injector = Guice.createInjector();
      LMProductProvider provider = injector.getInstance(LMProductProvider.class);
      assertNull(provider.getProductName());
      injector.getInstance(LMProductProviderImpl.class).setLicenseFile(new LMLicenseFile(LMClientTest.keyFile(2)));
      assertEquals("Test Product", provider.getProductName());
   }
}
