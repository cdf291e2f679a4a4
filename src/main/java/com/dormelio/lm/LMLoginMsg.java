package com.dormelio.lm;

import java.math.BigInteger;
import java.util.Map;

/**
 *  Opens the session after authentication, with the client's attributes.
 */
public class LMLoginMsg extends LMMessage
{
   /**
    *  The unique value of the authentication
    */
   private BigInteger unique;
   /**
    *  The session mode
    */
   private byte mode;
   /**
    *  The public attributes
    */
   private Map publicAttributes;
   /**
    *  The private attributes
    */
   private Map privateAttributes;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  unique  The unique value of the authentication
    *@param  mode  The session mode
    *@param  publicAttributes  The public attributes
    *@param  privateAttributes  The private attributes
    */
   public LMLoginMsg(int requestID, BigInteger unique, byte mode, Map publicAttributes, Map privateAttributes)
   {
      super(requestID);
      this.unique = unique;
      this.mode = mode;
      this.publicAttributes = publicAttributes;
      this.privateAttributes = privateAttributes;
   }
}
