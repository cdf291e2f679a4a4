package com.dormelio.util;

/**
 *  A bounded ring of tasks waiting to be run. execute() waits while the ring is full; the threads
 *  of a WorkerPool take the tasks in order.
 */
public class CircularWorkQueue
{
   /**
    *  The ring
    */
   private Runnable[] ring;
   /**
    *  Index of the oldest task
    */
   private int head = 0;
   /**
    *  Number of tasks in the ring
    */
   private int count = 0;


   /**
    *  Create a queue.
    *
    *@param  capacity  The most tasks the queue holds
    */
   public CircularWorkQueue(int capacity)
   {
      ring = new Runnable[capacity];
   }


   /**
    *  Queue a task to be run, waiting while the queue is full.
    *
    *@param  task  The task
    */
   public synchronized void execute(Runnable task)
   {
      boolean interrupted = false;
      while (count == ring.length)
      {
         try
         {
            wait();
         } catch (InterruptedException ix)
         {
            interrupted = true;
         }
      }
      ring[(head + count) % ring.length] = task;
      count++;
      notifyAll();
      if (interrupted)
         Thread.currentThread().interrupt();
   }


   /**
    *  Take the oldest task, waiting while the queue is empty.
    *
    *@return                          The task
    *@exception  InterruptedException  If the waiting thread is interrupted
    */
   synchronized Runnable take()
      throws InterruptedException
   {
      while (count == 0)
         wait();
      Runnable task = ring[head];
      ring[head] = null;
      head = (head + 1) % ring.length;
      count--;
      notifyAll();
      return task;
   }
}
