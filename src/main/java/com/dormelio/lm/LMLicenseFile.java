package com.dormelio.lm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 *  A license key file. It is a plain-text properties file:
 *  <pre>
 *  type=2
 *  product=Product name
 *  target=target name
 *  modulus=RSA modulus, hexadecimal
 *  exponent=RSA public exponent, hexadecimal
 *  attribute.NAME=VALUE    (any number of public attributes)
 *  </pre>
 */
public class LMLicenseFile
{
   /**
    *  Prefix of the public attribute keys
    */
   private final static String ATTRIBUTE = "attribute.";

   private int licenseType;
   private String product;
   private LMTarget target;
   private HashMap attributes = new HashMap();
   private BigInteger modulus;
   private BigInteger exponent;


   /**
    *  Read a key file.
    *
    *@param  file             The key file
    *@exception  LMException  If the file cannot be read or is malformed
    */
   public LMLicenseFile(File file)
      throws LMException
   {
      Properties p = new Properties();
      try (InputStream in = new FileInputStream(file))
      {
         p.load(in);
      } catch (IOException | IllegalArgumentException x)
      {
         throw new LMException("Cannot read key file " + file + ": " + x.getMessage());
      }

      try
      {
         licenseType = Integer.parseInt(required(p, "type"));
         product = required(p, "product");
         target = new LMTarget(required(p, "target"));
         modulus = new BigInteger(required(p, "modulus"), 16);
         exponent = new BigInteger(required(p, "exponent"), 16);
      } catch (NumberFormatException x)
      {
         throw new LMException("Malformed key file " + file + ": " + x.getMessage());
      } catch (IllegalStateException x)
      {
         throw new LMException("Malformed key file " + file + ": " + x.getMessage() + " is missing");
      }

      Iterator i = p.stringPropertyNames().iterator();
      while (i.hasNext())
      {
         String k = (String)i.next();
         if (k.startsWith(ATTRIBUTE))
            attributes.put(k.substring(ATTRIBUTE.length()), p.getProperty(k));
      }
   }


   private static String required(Properties p, String key)
   {
      String v = p.getProperty(key);
      if (v == null)
         throw new IllegalStateException(key);
      return v.trim();
   }


   /**
    *  Get the license type: 1 for a client key.
    *
    *@return    The license type
    */
   public int getLicenseType()
   {
      return licenseType;
   }


   /**
    *  Get the product name.
    *
    *@return    The product
    */
   public String getProduct()
   {
      return product;
   }


   /**
    *  Get the target the license is for.
    *
    *@return    The target
    */
   public LMTarget getTarget()
   {
      return target;
   }


   /**
    *  Get the public attributes.
    *
    *@return    Attribute names to values
    */
   public Map getAttributes()
   {
      return attributes;
   }


   /**
    *  Get the RSA modulus.
    *
    *@return    The modulus
    */
   public BigInteger getModulus()
   {
      return modulus;
   }


   /**
    *  Get the RSA public exponent.
    *
    *@return    The exponent
    */
   public BigInteger getExponent()
   {
      return exponent;
   }
}
