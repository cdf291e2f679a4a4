package com.dormelio.lm;

/**
 *  Asks for the seat limit of a target, or of one of its partitions.
 */
public class LMLimitReqMsg extends LMMessage
{
   /**
    *  The target
    */
   private LMTarget target;
   /**
    *  The partition, or null for the whole target
    */
   private String partition;

   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  target  The target
    */
   public LMLimitReqMsg(int requestID, LMTarget target)
   {
      this(requestID, target, null);
   }


   /**
    *  Create the message.
    *
    *@param  requestID  The request id
    *@param  target  The target
    *@param  partition  The partition, or null for the whole target
    */
   public LMLimitReqMsg(int requestID, LMTarget target, String partition)
   {
      super(requestID);
      this.target = target;
      this.partition = partition;
   }


   /**
    *  Get the target.
    *
    *@return    The target
    */
   public LMTarget getTarget()
   {
      return target;
   }


   /**
    *  Get the partition, or null for the whole target.
    *
    *@return    The partition, or null for the whole target
    */
   public String getPartition()
   {
      return partition;
   }
}
