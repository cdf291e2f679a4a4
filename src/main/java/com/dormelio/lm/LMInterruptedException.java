package com.dormelio.lm;

/**
 *  The wait for a reply was interrupted.
 */
public class LMInterruptedException extends LMException
{
   /**
    *  Create the exception.
    */
   public LMInterruptedException()
   {
      super();
   }
}
