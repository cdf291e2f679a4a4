package com.dormelio.lm;

/**
 *  Receives what arrives on an LMConnection.
 */
public interface LMConnectionListener
{
   /**
    *  A whole message arrived.
    *
    *@param  c  The connection
    *@param  m  The message
    */
   void onMessage(LMConnection c, LMMessage m);

   /**
    *  The connection was lost or closed.
    *
    *@param  c  The connection
    */
   void onDisconnect(LMConnection c);
}
