package com.dormelio.lm;

/**
 *  A missing or refused license.
 */
public class LMLicenseException extends LMException
{
   /**
    *  Create the exception.
    *
    *@param  message  The message
    */
   public LMLicenseException(String message)
   {
      super(message);
   }
}
