package com.dormelio.lm;

/**
 *  Asks for a seat from a partition.
 */
public class LMAcquireMsg extends LMMessage
{
   /**
    *  The partition
    */
   private String partition;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  partition  The partition
    */
   public LMAcquireMsg(int requestID, String partition)
   {
      super(requestID);
      this.partition = partition;
   }


   /**
    *  Get the partition asked for.
    *
    *@return    The partition
    */
   public String getPartition()
   {
      return partition;
   }
}
