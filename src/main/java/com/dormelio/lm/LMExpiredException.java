package com.dormelio.lm;

/**
 *  The license has expired.
 */
public class LMExpiredException extends LMException
{
   /**
    *  Create the exception.
    */
   public LMExpiredException()
   {
      super();
   }
}
