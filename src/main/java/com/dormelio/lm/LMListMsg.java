package com.dormelio.lm;

import java.util.List;

/**
 *  Targets of a listing, which may span several messages.
 */
public class LMListMsg extends LMMessage
{
   /**
    *  The targets
    */
   private List targets;
   /**
    *  true on the last message of the listing
    */
   private boolean complete;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  targets  The targets
    *@param  complete  true on the last message of the listing
    */
   public LMListMsg(int requestID, List targets, boolean complete)
   {
      super(requestID);
      this.targets = targets;
      this.complete = complete;
   }


   /**
    *  Get the targets.
    *
    *@return    The targets
    */
   public List getTargets()
   {
      return targets;
   }


   /**
    *  Is this the last message of the listing?
    *
    *@return    true on the last message of the listing
    */
   public boolean isComplete()
   {
      return complete;
   }


   /**
    *  Call the handler's onList.
    *
    *@param  handler  The handler
    *@param  context  The caller's context
    */
   public void dispatch(LMMessageHandlerAdapter handler, Object context)
   {
      handler.onList(this, context);
   }
}
