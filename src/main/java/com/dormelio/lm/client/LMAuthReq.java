package com.dormelio.lm.client;

import com.dormelio.lm.LMAuth;
import com.dormelio.lm.LMAuthException;
import com.dormelio.lm.LMAuthFailMsg;
import com.dormelio.lm.LMAuthReqMsg;
import com.dormelio.lm.LMAuthRespMsg;
import com.dormelio.lm.LMException;
import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMTarget;

import java.math.BigInteger;

/**
 *  This class represents a client authentication request. It contains both the session key and the
 *  encrypted response/unique ID upon a successful authentication.
 */
public class LMAuthReq extends LMRequest
{
   /**
    *  The default authentication timeout: 30000ms
    */
   public final static long AUTH_TIMEOUT = 30000;
   /**
    *  The license target to which the caller wants to attach
    */
   private LMTarget target;
   /**
    *  The authentication and cryptographic wrapper object
    */
   private LMAuth auth;
   /**
    *  The server's "unique ID" nugget
    */
   private BigInteger unique;


   /**
    *  Create a new authentication request for the specified target using the supplied RSA exponent
    *  and modulus.
    *
    *@param  target   The client target for this request
    *@param  pubExp   The public exponent for the RSA key
    *@param  modulus  The modulus of the RSA key
    */
   public LMAuthReq(LMTarget target, BigInteger pubExp, BigInteger modulus)
   {
      super();
      setTimeout(AUTH_TIMEOUT);
      this.target = target;
      // The caller's RSA public key is wrapped here. The same LMAuth later yields the session key
      // in getKey.
      this.auth = new LMAuth(pubExp, modulus);
   }


   /**
    *  An auth response message is expected
    *
    *@return    true
    */
   public boolean responseExpected()
   {
      return true;
   }


   /**
    *  Get the session key associated with this auth request. Throws an exception if the auth failed
    *  for some reason.
    *
    *@return    The session key
    *@throws  LMException  If the authentication failed or a timeout occurred
    */
   public byte[] getKey()
      throws LMException
   {
      // A recorded failure or timeout is rethrown before the key is read.
      if (reason != null)
         throw reason;
      return auth.getKey();
   }


   /**
    *  Get the "unique ID" nugget used to check a client against a lock entry
    *
    *@return    The unique ID
    *@throws  LMException  If a timeout or other authentication failure occurred
    */
   public BigInteger getUnique()
      throws LMException
   {
      if (reason != null)
         throw reason;
      return unique;
   }


   /**
    *  Get the AUTH_REQ message for a client request
    *
    *@return    The message
    */
   public LMMessage getMessage()
   {
      // The token is tagged 'c' here, while the server response is checked under 's' in
      // onAuthResp.
      return new LMAuthReqMsg(getSequence(), target, auth.getToken('c'));
   }


   /**
    *  Update the state of this request upon receipt of an AUTH_RESP
    *
    *@param  authResp  The LM AUTH_RESP message
    *@param  context   The caller's context passed into connection manager
    */
   public void onAuthResp(LMAuthRespMsg authResp, Object context)
   {
      try
      {
         // unique is stored only if the response passes setResponse. On LMAuthException it stays
         // unset.
         auth.setResponse('s', authResp.getResponse());
         unique = authResp.getUnique();
      }
      catch (LMAuthException ax)
      {
         setFailed(ax);
         // Returning here keeps a failed request from also being marked complete.
         return;
      }

      setComplete();
   }


   /**
    *  Update the state of this request upon receipt of an AUTH_FAIL
    *
    *@param  authFail  The LM AUTH_FAIL message
    *@param  context   The caller's context passed into connection manager
    */
   public void onAuthFail(LMAuthFailMsg authFail, Object context)
   {
      // The server's reason becomes the exception that getKey and getUnique throw.
      setFailed(authFail.getReason());
   }
}
