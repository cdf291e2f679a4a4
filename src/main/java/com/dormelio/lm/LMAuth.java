package com.dormelio.lm;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 *  The client side of the challenge: a fresh random session key goes to the server encrypted with
 *  the license's RSA public key, and the server proves that it recovered the key by answering with
 *  the SHA-256 digest of its role tag followed by the key.
 */
public class LMAuth
{
   /**
    *  Length of the session key in bytes (AES-128)
    */
   private final static int KEY_LENGTH = 16;

   private BigInteger exponent;
   private BigInteger modulus;
   private byte[] key;


   /**
    *  Create the authentication for an RSA public key.
    *
    *@param  exponent  The public exponent
    *@param  modulus   The modulus
    */
   public LMAuth(BigInteger exponent, BigInteger modulus)
   {
      this.exponent = exponent;
      this.modulus = modulus;
   }


   /**
    *  Get the token for the server: the role tag and the session key, encrypted with the public key.
    *
    *@param  tag  The sender's role tag
    *@return      The encrypted token
    */
   public byte[] getToken(char tag)
   {
      byte[] plain = new byte[KEY_LENGTH + 1];
      plain[0] = (byte)tag;
      System.arraycopy(getKey(), 0, plain, 1, KEY_LENGTH);
      return new BigInteger(1, plain).modPow(exponent, modulus).toByteArray();
   }


   /**
    *  Check the server's response.
    *
    *@param  tag                  The server's role tag
    *@param  response             The response
    *@exception  LMAuthException  If the response does not prove that the server recovered the key
    */
   public void setResponse(char tag, byte[] response)
      throws LMAuthException
   {
      if ((response == null) || !MessageDigest.isEqual(proof(tag, getKey()), response))
         throw new LMAuthException("The server's authentication response does not match the session key.");
   }


   /**
    *  Get the session key, made on first use.
    *
    *@return    The session key
    */
   public synchronized byte[] getKey()
   {
      if (key == null)
      {
         key = new byte[KEY_LENGTH];
         new SecureRandom().nextBytes(key);
      }
      return key;
   }


   private static byte[] proof(char tag, byte[] key)
   {
      try
      {
         MessageDigest md = MessageDigest.getInstance("SHA-256");
         md.update((byte)tag);
         return md.digest(key);
      } catch (NoSuchAlgorithmException x)
      {
         throw new IllegalStateException(x);
      }
   }
}
