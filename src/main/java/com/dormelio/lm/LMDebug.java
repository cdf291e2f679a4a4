package com.dormelio.lm;

/**
 *  A debugging switch of the license manager.
 */
public class LMDebug
{
   /**
    *  While enabled, each protocol message sent and received is logged.
    */
   public final static LMDebug PROTOCOL = new LMDebug();

   /**
    *  Whether the switch is on
    */
   private volatile boolean enabled = false;


   private LMDebug()
   {
   }


   /**
    *  Turn the switch on or off.
    *
    *@param  enabled  true to turn it on
    */
   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }


   /**
    *  Is the switch on?
    *
    *@return    true if on
    */
   public boolean isEnabled()
   {
      return enabled;
   }
}
