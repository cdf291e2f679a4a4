package com.dormelio.lm;

/**
 *  Ends the subscription to a target; the server answers with the same message.
 */
public class LMUnsubscribeMsg extends LMMessage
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
   public LMUnsubscribeMsg(int requestID, LMTarget target)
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


   /**
    *  Call the handler's onUnsubscribe.
    *
    *@param  handler  The handler
    *@param  context  The caller's context
    */
   public void dispatch(LMMessageHandlerAdapter handler, Object context)
   {
      handler.onUnsubscribe(this, context);
   }
}
