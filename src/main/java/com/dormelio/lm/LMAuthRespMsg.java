package com.dormelio.lm;

import java.math.BigInteger;

/**
 *  The server's answer to an authentication request.
 */
public class LMAuthRespMsg extends LMMessage
{
   /**
    *  The proof that the server recovered the session key
    */
   private byte[] response;
   /**
    *  The unique value for the login
    */
   private BigInteger unique;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  response  The proof that the server recovered the session key
    *@param  unique  The unique value for the login
    */
   public LMAuthRespMsg(int requestID, byte[] response, BigInteger unique)
   {
      super(requestID);
      this.response = response;
      this.unique = unique;
   }


   /**
    *  Get the proof that the server recovered the session key.
    *
    *@return    The proof that the server recovered the session key
    */
   public byte[] getResponse()
   {
      return response;
   }


   /**
    *  Get the unique value for the login.
    *
    *@return    The unique value for the login
    */
   public BigInteger getUnique()
   {
      return unique;
   }


   /**
    *  Call the handler's onAuthResp.
    *
    *@param  handler  The handler
    *@param  context  The caller's context
    */
   public void dispatch(LMMessageHandlerAdapter handler, Object context)
   {
      handler.onAuthResp(this, context);
   }
}
