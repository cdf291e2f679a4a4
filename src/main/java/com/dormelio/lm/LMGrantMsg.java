package com.dormelio.lm;

/**
 *  A seat granted to an acquire request.
 */
public class LMGrantMsg extends LMMessage
{
   /**
    *  The seat
    */
   private LMSeat licenseSeat;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  licenseSeat  The seat
    */
   public LMGrantMsg(int requestID, LMSeat licenseSeat)
   {
      super(requestID);
      this.licenseSeat = licenseSeat;
   }


   /**
    *  Get the seat.
    *
    *@return    The seat
    */
   public LMSeat getLicenseSeat()
   {
      return licenseSeat;
   }


   /**
    *  Call the handler's onGrant.
    *
    *@param  handler  The handler
    *@param  context  The caller's context
    */
   public void dispatch(LMMessageHandlerAdapter handler, Object context)
   {
      handler.onGrant(this, context);
   }
}
