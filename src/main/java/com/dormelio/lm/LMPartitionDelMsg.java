package com.dormelio.lm;

/**
 *  Asks for a partition of the session's target to be removed.
 */
public class LMPartitionDelMsg extends LMMessage
{
   /**
    *  The partition name
    */
   private String name;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  name  The partition name
    */
   public LMPartitionDelMsg(int requestID, String name)
   {
      super(requestID);
      this.name = name;
   }
}
