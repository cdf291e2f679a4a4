package com.dormelio.lm;

/**
 *  The server's answer to a login or partition request.
 */
public class LMResponseMsg extends LMMessage
{
   /**
    *  The failure, or LMException.NONE on success
    */
   private LMException exception;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  exception  The failure, or LMException.NONE on success
    */
   public LMResponseMsg(int requestID, LMException exception)
   {
      super(requestID);
      this.exception = exception;
   }


   /**
    *  Get the failure, or LMException.NONE on success.
    *
    *@return    The failure, or LMException.NONE on success
    */
   public LMException getException()
   {
      return exception;
   }


   /**
    *  Call the handler's onResponse.
    *
    *@param  handler  The handler
    *@param  context  The caller's context
    */
   public void dispatch(LMMessageHandlerAdapter handler, Object context)
   {
      handler.onResponse(this, context);
   }
}
