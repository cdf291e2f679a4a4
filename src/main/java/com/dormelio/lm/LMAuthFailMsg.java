package com.dormelio.lm;

/**
 *  The server's refusal of an authentication request.
 */
public class LMAuthFailMsg extends LMMessage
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
   public LMAuthFailMsg(int requestID, LMException reason)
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
    *  Call the handler's onAuthFail.
    *
    *@param  handler  The handler
    *@param  context  The caller's context
    */
   public void dispatch(LMMessageHandlerAdapter handler, Object context)
   {
      handler.onAuthFail(this, context);
   }
}
