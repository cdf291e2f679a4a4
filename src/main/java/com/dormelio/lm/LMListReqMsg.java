package com.dormelio.lm;

/**
 *  Asks for the targets the server knows.
 */
public class LMListReqMsg extends LMMessage
{
   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    */
   public LMListReqMsg(int requestID)
   {
      super(requestID);
   }
}
