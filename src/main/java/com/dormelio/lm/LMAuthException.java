package com.dormelio.lm;

/**
 *  A failed authentication.
 */
public class LMAuthException extends LMException
{
   /**
    *  Create the exception.
    *
    *@param  message  The message
    */
   public LMAuthException(String message)
   {
      super(message);
   }
}
