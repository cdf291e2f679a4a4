package com.dormelio.lm;

import java.util.List;

/**
 *  Changes of a target's status. A full status may span several messages.
 */
public class LMStatusMsg extends LMMessage
{
   /**
    *  The LMStateChange objects
    */
   private List changes;
   /**
    *  true on the last message of a full status
    */
   private boolean complete;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  changes  The LMStateChange objects
    *@param  complete  true on the last message of a full status
    */
   public LMStatusMsg(int requestID, List changes, boolean complete)
   {
      super(requestID);
      this.changes = changes;
      this.complete = complete;
   }


   /**
    *  Get the LMStateChange objects.
    *
    *@return    The LMStateChange objects
    */
   public List getChanges()
   {
      return changes;
   }


   /**
    *  Is this the last message of a full status?
    *
    *@return    true on the last message of a full status
    */
   public boolean isComplete()
   {
      return complete;
   }


   /**
    *  Call the handler's onStatus.
    *
    *@param  handler  The handler
    *@param  context  The caller's context
    */
   public void dispatch(LMMessageHandlerAdapter handler, Object context)
   {
      handler.onStatus(this, context);
   }
}
