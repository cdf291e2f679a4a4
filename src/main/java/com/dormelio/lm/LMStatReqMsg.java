package com.dormelio.lm;

/**
 *  Asks for the status of a target once.
 */
public class LMStatReqMsg extends LMMessage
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
   public LMStatReqMsg(int requestID, LMTarget target)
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
