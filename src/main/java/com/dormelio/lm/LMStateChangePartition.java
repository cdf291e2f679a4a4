package com.dormelio.lm;

/**
 *  A partition was added, changed or removed.
 */
public class LMStateChangePartition extends LMStateChange
{
   private String name;
   private int min;
   private int max;
   private boolean add;


   /**
    *  Create the change.
    *
    *@param  name  The partition name
    *@param  min   The reserved seats
    *@param  max   The most seats at once
    *@param  add   true if it was added or changed, false if removed
    */
   public LMStateChangePartition(String name, int min, int max, boolean add)
   {
      this.name = name;
      this.min = min;
      this.max = max;
      this.add = add;
   }


   /**
    *  Apply the change through a handler.
    *
    *@param  handler  The handler
    */
   public void dispatch(LMChangeHandler handler)
   {
      if (add)
         handler.addPartition(name, min, max);
      else
         handler.delPartition(name);
   }
}
