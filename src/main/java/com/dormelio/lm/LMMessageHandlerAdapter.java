package com.dormelio.lm;

/**
 *  Handles the replies that the server sends. Each method does nothing until overridden.
 */
public abstract class LMMessageHandlerAdapter
{
   /**
    *  A seat was granted.
    *
    *@param  msg      The message
    *@param  context  The caller's context
    */
   public void onGrant(LMGrantMsg msg, Object context)
   {
   }


   /**
    *  A request was denied.
    *
    *@param  msg      The message
    *@param  context  The caller's context
    */
   public void onDeny(LMDenyMsg msg, Object context)
   {
   }


   /**
    *  The server answered an authentication request.
    *
    *@param  msg      The message
    *@param  context  The caller's context
    */
   public void onAuthResp(LMAuthRespMsg msg, Object context)
   {
   }


   /**
    *  The server refused an authentication request.
    *
    *@param  msg      The message
    *@param  context  The caller's context
    */
   public void onAuthFail(LMAuthFailMsg msg, Object context)
   {
   }


   /**
    *  The server answered a login or partition request.
    *
    *@param  msg      The message
    *@param  context  The caller's context
    */
   public void onResponse(LMResponseMsg msg, Object context)
   {
   }


   /**
    *  The server sent a seat limit.
    *
    *@param  msg      The message
    *@param  context  The caller's context
    */
   public void onLimit(LMLimitMsg msg, Object context)
   {
   }


   /**
    *  The server sent targets of a listing.
    *
    *@param  msg      The message
    *@param  context  The caller's context
    */
   public void onList(LMListMsg msg, Object context)
   {
   }


   /**
    *  The server sent changes of a target's status.
    *
    *@param  msg      The message
    *@param  context  The caller's context
    */
   public void onStatus(LMStatusMsg msg, Object context)
   {
   }


   /**
    *  The server ended a subscription.
    *
    *@param  msg      The message
    *@param  context  The caller's context
    */
   public void onUnsubscribe(LMUnsubscribeMsg msg, Object context)
   {
   }
}
