package com.dormelio.lm;

/**
 *  No reply came in time.
 */
public class LMTimeoutException extends LMException
{
   /**
    *  Create the exception.
    */
   public LMTimeoutException()
   {
      super();
   }
}
