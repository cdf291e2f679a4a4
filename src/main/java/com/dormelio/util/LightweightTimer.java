package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  Runs a Runnable once at a given time on a daemon timer thread shared by every instance. Only one
 *  run is pending at a time: a new schedule replaces the pending one.
 */
public class LightweightTimer
{
   /**
    *  The timer thread shared by all instances
    */
   private static Timer timer = new Timer("LightweightTimer", true);
   /**
    *  What to run
    */
   private Runnable target;
   /**
    *  The pending run, or null
    */
   private TimerTask pending = null;


   /**
    *  Create a timer for a task.
    *
    *@param  target  The task to run when the timer fires
    */
   public LightweightTimer(Runnable target)
   {
      this.target = target;
   }


   /**
    *  Run the task once after a delay, replacing any pending run.
    *
    *@param  ms  The delay in milliseconds
    */
   public void scheduleIn(long ms)
   {
      scheduleAt(System.currentTimeMillis() + ms);
   }


   /**
    *  Run the task once at a given time, replacing any pending run.
    *
    *@param  epochMs  The time in milliseconds since the epoch
    */
   public synchronized void scheduleAt(long epochMs)
   {
      cancel();
      pending =
         new TimerTask()
         {
            public void run()
            {
               synchronized (LightweightTimer.this)
               {
                  if (pending == this)
                     pending = null;
               }
               try
               {
                  target.run();
               } catch (Throwable t)
               {
                  // A failing task must not end the shared timer thread.
                  LogSupport.exception(LightweightTimer.this, "run", t, true);
               }
            }
         };
      timer.schedule(pending, new Date(epochMs));
   }


   /**
    *  Cancel the pending run, if any.
    */
   public synchronized void cancel()
   {
      if (pending != null)
      {
         pending.cancel();
         pending = null;
      }
   }
}
