package com.dormelio.lm;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Map;

/**
 *  Applies the changes of a target's status.
 */
public interface LMChangeHandler
{
   /**
    *  The target's seat limit and expiry.
    *
    *@param  count   The seat limit
    *@param  expiry  The expiry, or null
    */
   void setTargetDefinition(int count, Date expiry);

   /**
    *  A consumer joined.
    *
    *@param  addr   The consumer's address
    *@param  attrs  Its public attributes
    */
   void addConsumer(InetSocketAddress addr, Map attrs);

   /**
    *  A consumer left.
    *
    *@param  addr  The consumer's address
    */
   void delConsumer(InetSocketAddress addr);

   /**
    *  A partition was added or changed.
    *
    *@param  name  The partition name
    *@param  min   The reserved seats
    *@param  max   The most seats at once
    */
   void addPartition(String name, int min, int max);

   /**
    *  A partition was removed.
    *
    *@param  name  The partition name
    */
   void delPartition(String name);

   /**
    *  A consumer took or gave back seats of a partition.
    *
    *@param  addr       The consumer's address
    *@param  partition  The partition name, "" for none
    *@param  delta      The seats taken, negative for seats given back
    */
   void adjustSeats(InetSocketAddress addr, String partition, int delta);
}
