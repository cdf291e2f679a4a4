package com.dormelio.lm;

/**
 *  Base of the license manager's exceptions. Exceptions travel in replies from the server and keep
 *  their class and message across the wire.
 */
public class LMException extends Exception
{
   /**
    *  The one value that means "no error"; compared by identity, it stays that very object when
    *  read back from a message.
    */
   public final static LMException NONE = new LMException("No error", true);

   /**
    *  true only for NONE
    */
   private final boolean none;


   /**
    *  Create an exception without a message.
    */
   public LMException()
   {
      super();
      none = false;
   }


   /**
    *  Create an exception with a message.
    *
    *@param  message  The message
    */
   public LMException(String message)
   {
      super(message);
      none = false;
   }


   private LMException(String message, boolean none)
   {
      super(message);
      this.none = none;
   }


   /**
    *  Read back NONE as the very same object.
    *
    *@return    NONE or this exception
    */
   protected Object readResolve()
   {
      return none ? NONE : this;
   }
}
