package com.dormelio.lm;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 *  A consumer joined or left.
 */
public class LMStateChangeConsumer extends LMStateChange
{
   private InetSocketAddress addr;
   private Map attrs;
   private boolean add;


   /**
    *  Create the change.
    *
    *@param  addr   The consumer's address
    *@param  attrs  Its public attributes
    *@param  add    true if it joined
    */
   public LMStateChangeConsumer(InetSocketAddress addr, Map attrs, boolean add)
   {
      this.addr = addr;
      this.attrs = attrs;
      this.add = add;
   }


   /**
    *  Create the change.
    *
    *@param  addr  The consumer's address
    *@param  add   true if it joined
    */
   public LMStateChangeConsumer(InetSocketAddress addr, boolean add)
   {
      this(addr, null, add);
   }


   /**
    *  Apply the change through a handler.
    *
    *@param  handler  The handler
    */
   public void dispatch(LMChangeHandler handler)
   {
      if (add)
         handler.addConsumer(addr, attrs);
      else
         handler.delConsumer(addr);
   }
}
