package com.dormelio.lm;

/**
 *  Asks for new bounds of a partition of the session's target.
 */
public class LMPartitionModMsg extends LMMessage
{
   /**
    *  The partition name
    */
   private String name;
   /**
    *  The reserved seats
    */
   private int min;
   /**
    *  The most seats at once
    */
   private int max;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  name  The partition name
    *@param  min  The reserved seats
    *@param  max  The most seats at once
    */
   public LMPartitionModMsg(int requestID, String name, int min, int max)
   {
      super(requestID);
      this.name = name;
      this.min = min;
      this.max = max;
   }
}
