package com.dormelio.lm;

/**
 *  Gives a seat back.
 */
public class LMReleaseMsg extends LMMessage
{
   /**
    *  The seat
    */
   private LMSeat seat;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  seat  The seat
    */
   public LMReleaseMsg(int requestID, LMSeat seat)
   {
      super(requestID);
      this.seat = seat;
   }


   /**
    *  Get the seat given back.
    *
    *@return    The seat
    */
   public LMSeat getSeat()
   {
      return seat;
   }
}
