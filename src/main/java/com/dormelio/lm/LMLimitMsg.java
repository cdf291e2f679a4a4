package com.dormelio.lm;

/**
 *  A seat limit.
 */
public class LMLimitMsg extends LMMessage
{
   /**
    *  The limit
    */
   private int limit;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  limit  The limit
    */
   public LMLimitMsg(int requestID, int limit)
   {
      super(requestID);
      this.limit = limit;
   }


   /**
    *  Get the limit.
    *
    *@return    The limit
    */
   public int getLimit()
   {
      return limit;
   }


   /**
    *  Call the handler's onLimit.
    *
    *@param  handler  The handler
    *@param  context  The caller's context
    */
   public void dispatch(LMMessageHandlerAdapter handler, Object context)
   {
      handler.onLimit(this, context);
   }
}
