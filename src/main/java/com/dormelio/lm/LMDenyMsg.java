package com.dormelio.lm;

/**
 *  The refusal of an acquire or limit request.
 */
public class LMDenyMsg extends LMMessage
{
   /**
    *  The reason
    */
   private LMException reason;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  reason  The reason
    */
   public LMDenyMsg(int requestID, LMException reason)
   {
      super(requestID);
      this.reason = reason;
   }


   /**
    *  Get the reason.
    *
    *@return    The reason
    */
   public LMException getReason()
   {
      return reason;
   }


   /**
    *  Call the handler's onDeny.
    *
    *@param  handler  The handler
    *@param  context  The caller's context
    */
   public void dispatch(LMMessageHandlerAdapter handler, Object context)
   {
      handler.onDeny(this, context);
   }
}
