package com.dormelio.lm;

import java.net.InetSocketAddress;

/**
 *  A consumer took or gave back seats of a partition.
 */
public class LMStateChangeSeats extends LMStateChange
{
   private InetSocketAddress addr;
   private String partition;
   private int delta;


   /**
    *  Create the change.
    *
    *@param  addr       The consumer's address
    *@param  partition  The partition name, "" for none
    *@param  delta      The seats taken, negative for seats given back
    */
   public LMStateChangeSeats(InetSocketAddress addr, String partition, int delta)
   {
      this.addr = addr;
      this.partition = partition;
      this.delta = delta;
   }


   /**
    *  Apply the change through a handler.
    *
    *@param  handler  The handler
    */
   public void dispatch(LMChangeHandler handler)
   {
      handler.adjustSeats(addr, partition, delta);
   }
}
