package com.dormelio.util.log;

import java.io.PrintStream;

/**
 *  Writes log lines to standard error. Each line names the level, the source class and the method.
 */
public class LogSupport
{
   /**
    *  Log a message.
    *
    *@param  source  The object or class that logs
    *@param  method  The method that logs
    *@param  text    The message
    */
   public static void message(Object source, String method, String text)
   {
      write("INFO", source, method, text);
   }


   /**
    *  Log an error.
    *
    *@param  source  The object or class that logs
    *@param  method  The method that logs
    *@param  text    The error text
    */
   public static void error(Object source, String method, String text)
   {
      write("ERROR", source, method, text);
   }


   /**
    *  Log an exception, with its stack trace if asked.
    *
    *@param  source  The object or class that logs
    *@param  method  The method that logs
    *@param  t       The exception
    *@param  trace   true to write the stack trace as well
    */
   public static void exception(Object source, String method, Throwable t, boolean trace)
   {
      PrintStream err = System.err;
      synchronized (err)
      {
         write("ERROR", source, method, String.valueOf(t));
         if (trace)
            t.printStackTrace(err);
      }
   }


   /**
    *  Write one log line.
    */
   private static void write(String level, Object source, String method, String text)
   {
      Class c = (source instanceof Class) ? (Class)source : source.getClass();
      System.err.println("[" + level + "] " + c.getName() + "." + method + ": " + text);
   }
}
