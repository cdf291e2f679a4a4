package com.dormelio.lm;

import java.util.Date;

/**
 *  The target's seat limit and expiry.
 */
public class LMStateChangeTargetDef extends LMStateChange
{
   private int count;
   private Date expiry;


   /**
    *  Create the change.
    *
    *@param  count   The seat limit
    *@param  expiry  The expiry, or null
    */
   public LMStateChangeTargetDef(int count, Date expiry)
   {
      this.count = count;
      this.expiry = expiry;
   }


   /**
    *  Apply the change through a handler.
    *
    *@param  handler  The handler
    */
   public void dispatch(LMChangeHandler handler)
   {
      handler.setTargetDefinition(count, expiry);
   }
}
