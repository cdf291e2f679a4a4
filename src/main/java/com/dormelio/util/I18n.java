package com.dormelio.util;

import java.util.Locale;

/**
 *  Localisation support for one class: its messages live in the resource bundle named after that
 *  class, looked up for the default locale.
 */
public class I18n
{
   /**
    *  The base name of the owner's resource bundle
    */
   private String bundleName;
   /**
    *  The locale the messages are given in
    */
   private Locale locale;


   private I18n(String bundleName, Locale locale)
   {
      this.bundleName = bundleName;
      this.locale = locale;
   }


   /**
    *  Create the localisation support for an owner.
    *
    *@param  owner  The object, or class, whose messages are localised
    *@return        The support
    */
   public static I18n create(Object owner)
   {
      Class c = (owner instanceof Class) ? (Class)owner : owner.getClass();
      return new I18n(c.getName(), Locale.getDefault());
   }
}
