package com.dormelio.lm;

/**
 *  Asks for the status of a target and for each change of it after that.
 */
public class LMSubscribeMsg extends LMMessage
{
   /**
    *  The target
    */
   private LMTarget target;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  target  The target
    */
   public LMSubscribeMsg(int requestID, LMTarget target)
   {
      super(requestID);
      this.target = target;
   }


   /**
    *  Get the target.
    *
    *@return    The target
    */
   public LMTarget getTarget()
   {
      return target;
   }
}
