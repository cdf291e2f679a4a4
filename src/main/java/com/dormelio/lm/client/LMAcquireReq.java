package com.dormelio.lm.client;

import com.dormelio.lm.LMAcquireMsg;
import com.dormelio.lm.LMDenyMsg;
import com.dormelio.lm.LMException;
import com.dormelio.lm.LMGrantMsg;
import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMSeat;
import com.dormelio.lm.LMTimeoutException;
import com.dormelio.util.CircularWorkQueue;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.WorkerPool;
import com.dormelio.util.log.LogSupport;

/**
 *  A request for a license seat. This request exposes the resulting LMSeat instance through public
 *  methods and permits the caller to listen for grant or deny messages from the server.
 */
public class LMAcquireReq extends LMRequest
{
   /**
    *  Default timeout for AcquireReq (15 seconds)
    */
   public final static long ACQ_TIMEOUT = 15000;

   /**
    *  The partition to request from
    */
   protected String partition = null;
   /**
    *  The resulting LMSeat
    */
   protected LMSeat seat = null;
   /**
    *  The number of installed listeners
    */
   protected int nListeners = 0;
   /**
    *  The installed listeners
    */
   protected LMListener[] listeners = null;
   /**
    *  The timeout timer
    */
   protected LightweightTimer timeout = null;
   /**
    *  CircularWorkQueue shared by all notifier tasks
    */
   private static CircularWorkQueue queue = new CircularWorkQueue(50);
   /**
    *  Shared WorkerPool instance
    */
   private static WorkerPool pool = new WorkerPool("LMNotifier", queue, 3);

   /**
    *  A Runnable class for notifying installed listeners on a separate thread.
    */
   private class Notifier
      implements Runnable
   {
      //  The set of listeners to notify
      private LMListener[] listeners = null;

      //  The seat object to pass to the listeners
      private LMSeat seat = null;

      //  The reason object to pass to the listeners
      private LMException reason = null;


      /**
       *  Create a Notifier instance.
       *
       *@param  listeners  The set of listeners to be notified.
       *@param  seat       The seat to be granted.
       */
      public Notifier(LMListener[] listeners, LMSeat seat)
      {
         // Only one of seat and reason is set here. run() calls lmGrant whenever seat is non-null,
         // so a grant Notifier must be given a non-null seat.
         this.listeners = listeners;
         this.seat = seat;
      }


      /**
       *  Create a Notifier instance.
       *
       *@param  listeners  The set of listeners to be notified.
       *@param  reason     The reason why the acquire was denied
       */
      public Notifier(LMListener[] listeners, LMException reason)
      {
         this.listeners = listeners;
         this.reason = reason;
      }


      /**
       *  Runnable method.
       */
      public void run()
      {
         // The array can hold trailing null slots, because addListener grows it in steps of four.
         for (int i = 0; i < listeners.length; i++)
         {
            try
            {
               // A null entry ends the pass. It is either an unused slot or an entry already
               // cleared by an earlier Notifier sharing this array, so a later Notifier stops at
               // listeners already notified.
               if (listeners[i] == null)
                  return;

               //  Notify the listeners
               if (seat != null)
                  listeners[i].lmGrant(seat);
               else
                  listeners[i].lmDeny(reason);

               //  Clear the notified entry
               listeners[i] = null;

            } catch (Throwable x)
            {
               // A listener that throws is logged and its entry stays set. The remaining listeners
               // are still notified.
               LogSupport.exception(this, "run", x, true);
            }
         }
      }
   }


   /**
    *  Create a seat acquisition request.
    *
    *@param  partition  The partition from which the caller wishes to receive a seat.
    */
   public LMAcquireReq(String partition)
   {
      super();
      // The timeout must be set before any listener is added, because addListener schedules the
      // timer at timeoutAt.
      setTimeout(ACQ_TIMEOUT);
      this.partition = partition;
   }


   /**
    *  Install a listener for the grant or deny of this request.
    *
    *@param  l  The listener.
    */
   public void addListener(LMListener l)
   {
      synchronized (this)
      {
         if (listeners == null)
         {
            // Room for four listeners. The fifth add grows the array to eight, the ninth to
            // twelve.
            listeners = new LMListener[]{l, null, null, null};
            nListeners = 1;

            //  First add: schedule the timeout
            timeout =
               new LightweightTimer(
               new Runnable()
               {
                  public void run()
                  {
                     LMAcquireReq.this.doTimeout();
                  }
               });
            // The timer starts only with the first listener, so a request with no listeners gets
            // no timer from this class.
            timeout.scheduleAt(timeoutAt);
         }
         else
         {
            if (nListeners == listeners.length)
            {
               LMListener[] tmp = new LMListener[listeners.length + 4];
               System.arraycopy(listeners, 0, tmp, 0, nListeners);
               listeners = tmp;
            }
            listeners[nListeners++] = l;
         }
      }
   }


   /**
    *  Constructor used by the LMReacquireReq class.
    *
    *@param  seat  The seat to reacquire.
    */
   protected LMAcquireReq(LMSeat seat)
   {
      super();
      setTimeout(ACQ_TIMEOUT);
      // The seat is known up front here, so getSeat returns it even before the server grants it
      // again.
      this.seat = seat;
      this.partition = seat.getPartition();
   }


   /**
    *  Get the seat granted by the server.
    *
    *@return    The seat granted.
    *@throws  LMException  If the request failed.
    */
   public LMSeat getSeat()
      throws LMException
   {
      // A recorded failure wins over any seat. On a new request that has not been granted yet,
      // this returns null.
      if (reason != null)
         throw reason;
      return seat;
   }


   /**
    *  Callback to process a LMGrantMsg from the server.
    *
    *@param  grant    The grant message.
    *@param  context  The caller's context passed into connection manager
    */
   public void onGrant(LMGrantMsg grant, Object context)
   {
      LMListener[] toNotify = null;

      synchronized (this)
      {
         long now = System.currentTimeMillis();
         if ((getState() != STATE_SENT) || (timeoutAt <= now))
         {
            //  The request is no longer waiting for this grant or has timed out:
            //  release the granted seat again.
            LMReleaseReq rel = new LMReleaseReq(grant.getLicenseSeat());
            // The context must be the LMConnectionMgr that delivered the message; anything else
            // fails this cast.
            LMConnectionMgr mgr = (LMConnectionMgr)context;
            mgr.queueRequest(rel);
         }
         else
         {
            if (timeout != null)
               timeout.cancel();

            seat = grant.getLicenseSeat();
            setComplete();
            toNotify = listeners;
         }
      }

      // Listeners run outside the lock. toNotify stays null when no listener was added or the
      // grant arrived late.
      if (toNotify != null)
         queue.execute(new Notifier(toNotify, seat));
   }


   /**
    *  Callback to process LMDenyMsg from the server.
    *
    *@param  deny     The DenyMessage.
    *@param  context  The caller's context passed into connection manager
    */
   public void onDeny(LMDenyMsg deny, Object context)
   {
      if (timeout != null)
         timeout.cancel();

      setFailed(deny.getReason());
      // With no listeners, as on the blocking requestSeat path, no Notifier is queued and the
      // failure is only recorded.
      if (listeners != null)
         queue.execute(new Notifier(listeners, deny.getReason()));
   }


   /**
    *  Does this request require a response?
    *
    *@return    true
    */
   public boolean responseExpected()
   {
      return true;
   }


   /**
    *  Get the protocol message represented by this request.
    *
    *@return    The message.
    */
   public LMMessage getMessage()
   {
      // A new message is built on each call and carries the current sequence number.
      return new LMAcquireMsg(getSequence(), partition);
   }


   /**
    *  Process request timeout.
    */
   private void doTimeout()
   {
      LMListener[] toNotify = null;

      synchronized (this)
      {
         //  Only time out requests that have not yet finished
         if (getState() < STATE_COMPLETE)
         {
            setTimedOut();
            toNotify = listeners;
         }
      }

      // Each timeout gets a fresh LMTimeoutException. Listeners already cleared by an earlier
      // Notifier on this array are skipped.
      if (toNotify != null)
         queue.execute(new Notifier(toNotify, new LMTimeoutException()));
   }
}
