package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

/**
 *  Named daemon threads that take the tasks of a CircularWorkQueue and run them.
 */
public class WorkerPool
{
   /**
    *  Start the worker threads.
    *
    *@param  name     The name of the pool; each thread is named after it
    *@param  queue    The queue whose tasks are run
    *@param  threads  The number of threads
    */
   public WorkerPool(String name, final CircularWorkQueue queue, int threads)
   {
      for (int i = 0; i < threads; i++)
      {
         Thread t =
            new Thread(name + "-" + (i + 1))
            {
               public void run()
               {
                  while (true)
                  {
                     Runnable task;
                     try
                     {
                        task = queue.take();
                     } catch (InterruptedException ix)
                     {
                        return;
                     }
                     try
                     {
                        task.run();
                     } catch (Throwable x)
                     {
                        LogSupport.exception(WorkerPool.this, "run", x, true);
                     }
                  }
               }
            };
         t.setDaemon(true);
         t.start();
      }
   }
}
