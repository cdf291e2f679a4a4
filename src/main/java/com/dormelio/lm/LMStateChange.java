package com.dormelio.lm;

import java.io.Serializable;

/**
 *  One change of a target's status, as sent in status messages and handed to state listeners.
 */
public abstract class LMStateChange
   implements Serializable
{
   /**
    *  Apply the change through a handler.
    *
    *@param  handler  The handler
    */
   public abstract void dispatch(LMChangeHandler handler);


   /**
    *  Describe the change: its type and values.
    *
    *@return    The description
    */
   public String toString()
   {
      return LMMessage.describe(this, "");
   }
}
