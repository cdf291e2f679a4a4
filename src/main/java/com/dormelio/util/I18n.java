package com.dormelio.util;

/**
 *  Localisation support for one class. Nothing asks it for a message yet, so it holds no state.
 */
public class I18n
{
   private I18n()
   {
   }


   /**
    *  Create the localisation support for an owner.
    *
    *@param  owner  The object, or class, whose messages are localised
    *@return        The support
    */
   public static I18n create(Object owner)
   {
      return new I18n();
   }
}
