package com.dormelio.lm;

/**
 *  Asks the server to authenticate the client for a target.
 */
public class LMAuthReqMsg extends LMMessage
{
   /**
    *  The target
    */
   private LMTarget target;
   /**
    *  The encrypted session key token
    */
   private byte[] token;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  target  The target
    *@param  token  The encrypted session key token
    */
   public LMAuthReqMsg(int requestID, LMTarget target, byte[] token)
   {
      super(requestID);
      this.target = target;
      this.token = token;
   }
}
