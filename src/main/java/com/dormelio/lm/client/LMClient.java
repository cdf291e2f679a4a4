package com.dormelio.lm.client;

import com.dormelio.lm.LMDebug;
import com.dormelio.lm.LMException;
import com.dormelio.lm.LMExpiredException;
import com.dormelio.lm.LMInterruptedException;
import com.dormelio.lm.LMLicenseException;
import com.dormelio.lm.LMLicenseFile;
import com.dormelio.lm.LMSeat;
import com.dormelio.lm.LMTarget;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 *  The client-level interface to the client-side LM framework.
 */
public class LMClient
{
   /**
    *  How long to wait between retries of outstanding reacquire requests
    */
   private final static long RECONNECT_INTERVAL = 20000;
   /**
    *  The default license server port
    */
   public final static int DEFAULT_PORT = 2186;
   /**
    *  The public attributes in the license file take precedence over given public attributes
    *  with the same key
    */
   public final static byte ATTR_DEFAULT = 1;
   /**
    *  The given public attributes override the same keys in the license file; other attributes of
    *  the license file are kept
    */
   public final static byte ATTR_OVERRIDE = 2;
   /**
    *  The given publicAttributes are used without any overrides
    */
   public final static byte ATTR_REPLACE = 3;
   /**
    *  The target this client is operating under
    */
   private LMTarget target;
   /**
    *  The public attributes
    */
   private Map pubAttrs;
   /**
    *  The private attributes
    */
   private Map privAttrs;
   /**
    *  The RSA modulus
    */
   private BigInteger rsaMod;
   /**
    *  The RSA public exponent
    */
   private BigInteger rsaExp;
   /**
    *  The hostname of the license server
    */
   private String lmHost;
   /**
    *  The TCP port for the license server
    */
   private int lmPort;
   /**
    *  The connection manager instance for this client
    */
   private LMConnectionMgr manager;
   /**
    *  The set of active seats for this client
    */
   private HashSet seats = new HashSet();
   /**
    *  I18n support for producing localized error messages
    */
   private I18n i18n = I18n.create(this);
   /**
    *  Flag is set whenever an LMExpiredException is received and cleared when a seat is granted.
    */
   private volatile boolean expired = false;
   /**
    *  The listener used to record seats granted to asynchronous requests
    */
   private SeatListener seatListener = new SeatListener();


   /**
    *  Listener class which monitors connection manager state changes
    */
   private class StateListener
      implements PropertyChangeListener, Runnable
   {
      /**
       *  Timer used to retry outstanding reacquire requests
       */
      private LightweightTimer reconnectTimer = new LightweightTimer(this);
      /**
       *  The set of reacquire requests
       */
      private LinkedList requests = new LinkedList();


      /**
       *  Monitors LMConnectionMgr property change events. On STATE_DISCONNECTED, invalidates all
       *  seats and cancels the retry timer. On STATE_CONNECTED, queues reacquire requests for all
       *  current seats.
       *
       *@param  e  PropertyChangeEvent
       */
      public void propertyChange(PropertyChangeEvent e)
      {
         // The state event must carry an Integer; a null or any other type fails this cast.
         int newState = ((Integer)e.getNewValue()).intValue();
         switch (newState)
         {
            case LMConnectionMgr.STATE_DISCONNECTED:
               // The seats lock also guards requests, which run() walks on the timer thread.
               synchronized (seats)
               {
                  //  All active seats become invalid
                  Iterator i = seats.iterator();
                  while (i.hasNext())
                  {
                     LMSeat s = (LMSeat)i.next();
                     s.invalidate();
                  }

                  //  All outstanding reacquires are cancelled
                  requests.clear();
               }
               // Cancelled outside the lock. Pending retries are dropped along with the list
               // cleared above.
               reconnectTimer.cancel();
               break;

            case LMConnectionMgr.STATE_CONNECTED:
               synchronized (seats)
               {
                  //  Reacquire all active seats
                  Iterator i = seats.iterator();
                  while (i.hasNext())
                  {
                     LMSeat s = (LMSeat)i.next();
                     // One reacquire per seat. The list keeps them so run() can retry those not
                     // yet granted.
                     LMRequest r = new LMReacquireReq(s);
                     requests.add(r);
                     manager.queueRequest(r);
                  }
                  // The retry timer runs only when there were seats to reacquire. It fires
                  // RECONNECT_INTERVAL, 20 seconds, later.
                  if (!seats.isEmpty())
                     reconnectTimer.scheduleIn(RECONNECT_INTERVAL);
               }
               break;

            default:
               //  Ignore the other states
               break;
         }
      }


      /**
       *  Retries any failed reacquires and schedules again as needed. Client manages the queue of
       *  outstanding reacquires, so the connection mgr remains a "dumb" communicator.
       */
      public void run()
      {
         boolean reschedule = false;

         synchronized (seats)
         {
            Iterator i = requests.iterator();
            while (i.hasNext())
            {
               LMReacquireReq r = (LMReacquireReq)i.next();
               // Granted reacquires drop out of the list; failed or unanswered ones are retried.
               if (r.isDone() && !r.isFailed())
                  i.remove();
               else
               {
                  r = r.retry();
                  // A null from retry() means no more attempts for that seat, so it leaves the
                  // list.
                  if (r != null)
                  {
                     manager.queueRequest(r);
                     reschedule = true;
                  }
                  else
                  {
                     i.remove();
                  }
               }
            }
         }

         // The timer is rescheduled only if this pass queued a request again, so an empty list
         // stops it.
         if (reschedule)
            reconnectTimer.scheduleIn(RECONNECT_INTERVAL);
      }
   }


   /**
    * Added to every asynchronous acquire, so granted seats join the set that is reacquired on
    * STATE_CONNECTED and invalidated on STATE_DISCONNECTED.
    */
   private class SeatListener
      implements LMListener
   {
      /**
       *  Called when a seat has been granted. Clears the expired flag and records the seat.
       *
       *@param  seat  The newly granted seat
       */
      public void lmGrant(LMSeat seat)
      {
         expired = false;
         synchronized (seats)
         {
            seats.add(seat);
         }
      }


      /**
       *  Called when a seat request was denied. If the license has expired, all seats are released
       *  and the expired flag is set.
       *
       *@param  lmx  Reason given to deny the acquire.
       */
      public void lmDeny(LMException lmx)
      {
         // Only expiry acts here. Other deny reasons reach the caller's own listener alone.
         if (lmx instanceof LMExpiredException)
            setExpired();
      }
   }


   /**
    *  Create a client instance using the given license file and connect to the license server.
    *
    *@param  serverhost        The IP host name for the server.
    *@param  port              The TCP port number for the server
    *@param  keyfile           A File object pointing to the client's license key file.
    *@exception  LMException  If the client is not licensed with the given key.
    */
   public LMClient(String serverhost, int port, File keyfile)
      throws LMException
   {
      super();
      LMLicenseFile lic = new LMLicenseFile(keyfile);
      // Only license type 1 is accepted. The exception names the key file.
      if (lic.getLicenseType() != 1)
         throw new LMLicenseException(keyfile.toString());

      this.lmHost = serverhost;
      this.lmPort = port;
      this.target = lic.getTarget();
      this.pubAttrs = lic.getAttributes();
      // This constructor takes no private attributes, so an empty map is sent.
      this.privAttrs = new HashMap();
      this.rsaMod = lic.getModulus();
      this.rsaExp = lic.getExponent();

      connect();
   }


   /**
    *  Create a client instance using the given license file and connect to the license server. If
    *  the license file contains public attributes and the given public attributes has the same keys,
    *  the attributeMode determines how they are treated.
    *
    *@param  serverhost        Server host
    *@param  port              Server port
    *@param  keyfile           The license file name
    *@param  publicAttrs       A Set of name/value pairs to be placed in the login for this client.
    *@param  privateAttrs      A Set of attributes that will be communicated to the server but not
    *      sent to peers of the server by the server.
    *@param  attributeMode     ATTR_DEFAULT, ATTR_OVERRIDE or ATTR_REPLACE
    *@exception  LMException  If the client is not licensed with the given key.
    */
   public LMClient(String serverhost, int port, File keyfile, Map publicAttrs, Map privateAttrs, byte attributeMode)
      throws LMException
   {
      super();

      LMLicenseFile lic = new LMLicenseFile(keyfile);
      if (lic.getLicenseType() != 1)
         throw new LMLicenseException(keyfile.toString());

      this.lmHost = serverhost;
      this.lmPort = port;
      this.target = lic.getTarget();

      switch (attributeMode)
      {
         // File values are copied last and win. Example: given {a=1} and file {a=2, b=3}, the
         // result is {a=2, b=3}.
         case ATTR_DEFAULT:
            this.pubAttrs = new HashMap(publicAttrs);
            Iterator i = lic.getAttributes().keySet().iterator();
            while (i.hasNext())
            {
               Object k = i.next();
               Object v = lic.getAttributes().get(k);
               this.pubAttrs.put(k, v);
            }
            break;
         // Given values are copied last and win. The same input gives {a=1, b=3}.
         case ATTR_OVERRIDE:
            this.pubAttrs = new HashMap(lic.getAttributes());
            i = publicAttrs.keySet().iterator();
            while (i.hasNext())
            {
               Object k = i.next();
               Object v = publicAttrs.get(k);
               this.pubAttrs.put(k, v);
            }
            break;
         // File attributes are ignored. The same input gives {a=1}.
         case ATTR_REPLACE:
            this.pubAttrs = new HashMap(publicAttrs);
            break;
      }

      // A null privateAttrs map throws NullPointerException from the HashMap copy.
      this.privAttrs = new HashMap(privateAttrs);
      this.rsaMod = lic.getModulus();
      this.rsaExp = lic.getExponent();

      connect();
   }


   /**
    *  Create a client instance and connect to the license server.
    *
    *@param  serverhost        Server host
    *@param  port              Server port
    *@param  target            The client target definition
    *@param  publicAttrs       A Set of name/value pairs to be placed in the login for this client.
    *@param  privateAttrs      A Set of attributes that will be communicated to the server but not
    *      sent to peers of the server by the server.
    *@param  modulus           The modulus component of the key used to authenticate the for this
    *      client
    *@param  exponent          The public exponent component of the key used to authenticate the for
    *      this client
    */
   public LMClient(String serverhost, int port, LMTarget target, Map publicAttrs, Map privateAttrs, BigInteger modulus,
                   BigInteger exponent)
   {
      super();

      this.lmHost = serverhost;
      this.lmPort = port;
      this.target = target;
      // The maps are copied, so later changes to the caller's maps do not reach the manager.
      this.pubAttrs = new HashMap(publicAttrs);
      this.privAttrs = new HashMap(privateAttrs);
      this.rsaMod = modulus;
      this.rsaExp = exponent;

      connect();
   }


   /**
    *  Get the target to which this client is attached.
    *
    *@return    The target.
    */
   public LMTarget getTarget()
   {
      return target;
   }


   /**
    *  Has this client expired? The flag is set when a seat request is denied with an
    *  LMExpiredException and cleared when a seat is granted.
    *
    *@return    true if the client has expired.
    */
   public boolean isExpired()
   {
      return expired;
   }


   /**
    *  Set the connection manager timeout in seconds.
    *
    *@param  seconds  The timeout.
    */
   public void setTimeout(int seconds)
   {
      // manager is set by connect(), which every constructor calls.
      manager.setTimeout(seconds);
   }


   /**
    *  Request a seat. Blocks until a seat is either granted or an error occurs due to failure or
    *  timeout.
    *
    *@param  partition         The partition to request from.
    *@return                   The seat instance
    *@exception  LMException   If the seat was denied, the request timed out or was interrupted
    */
   public LMSeat requestSeat(String partition)
      throws LMException
   {
      LMAcquireReq req = new LMAcquireReq(partition);
      manager.queueRequest(req);

      //  Wait for the request to be serviced
      try
      {
         // Timeout handling here rests on waitFor, since no listener is added and LMAcquireReq
         // schedules its timer only for listeners.
         req.waitFor();
      } catch (InterruptedException x)
      {
         // The interrupt is turned into an LMException, so callers need to catch only one
         // exception type.
         throw new LMInterruptedException();
      }

      LMSeat seat = null;
      try
      {
         seat = req.getSeat();
      }catch (LMExpiredException x)
      {
         //  We're expired. Dump all seats and set the expired
         //  flag.
         this.setExpired();
         throw x;
      }
      
      // Any successful grant clears the flag set by an earlier expiry.
      expired = false;

      //  Save the seat for future reacquires, etc.
      synchronized (seats)
      {
         // Recorded so the seat is invalidated on STATE_DISCONNECTED and reacquired on
         // STATE_CONNECTED.
         seats.add(seat);
      }

      return seat;
   }
   
   private void setExpired()
   {
      LMSeat[] s = null;
      synchronized (seats)
      {
         // Copied under the lock and released outside it. releaseSeat takes the same lock and
         // removes from the set, which would break an iterator over it.
         s = (LMSeat[])seats.toArray(new LMSeat[0]);
      }

      for (int i = 0; i < s.length; i++)
      {
         releaseSeat(s[i]);
      }
      
      // The flag is raised only after every seat release has been queued.
      expired = true;
   } 

   /**
    *  Asynchronously request a seat. Use this method to request a seat when the caller is unable
    *  or unwilling to wait for the initial license acquisition. The LMListener will be notified when
    *  a grant or deny is received from the server.
    *
    *@param  partition  The partition to request from.
    *@param  listener   Handler for the grant or deny.
    */
   public void requestSeat(String partition, LMListener listener)
   {
      LMAcquireReq req = new LMAcquireReq(partition);
      // The caller's listener is added first, so it is notified before seatListener records the
      // seat.
      req.addListener(listener);
      req.addListener(seatListener);
      // Both listeners are added before queuing, so the timeout timer is already scheduled when
      // the request is queued.
      manager.queueRequest(req);
   }


   /**
    *  Release a seat.
    *
    *@param  seat  The seat.
    */
   public void releaseSeat(LMSeat seat)
   {
      //  Refuse to release an invalid seat
      boolean release;

      synchronized (seats)
      {
         // The seat leaves the set even when it is invalid, so it is not reacquired. A second
         // release finds nothing to remove and queues nothing.
         release = seats.remove(seat) && seat.isValid();
      }

      //  Queue the release request
      if (release)
      {
         LMReleaseReq req = new LMReleaseReq(seat);
         manager.queueRequest(req);
      }
   }


   /**
    *  Get the maximum number of seats available for the target to which the client is attached.
    *
    *@return    The maximum.
    *@throws  LMException  if an IO error occurs during the request.
    */
   public int getTargetLimit()
      throws LMException
   {
      LMLimitReq req = new LMLimitReq(target);
      manager.queueRequest(req);

      //  Wait for the request to be serviced
      try
      {
         req.waitFor();
      } catch (InterruptedException x)
      {
         throw new LMInterruptedException();
      }

      return req.getLimit();
   }


   /**
    *  Get the maximum number of seats available for a partition of the target to which the client
    *  is attached.
    *
    *@param  partition         The partition.
    *@return                   The maximum.
    *@exception  LMException   if an IO error occurs during the request.
    */
   public int getPartitionLimit(String partition)
      throws LMException
   {
      LMLimitReq req = new LMLimitReq(target, partition);
      manager.queueRequest(req);

      //  Wait for the request to be serviced
      try
      {
         req.waitFor();
      } catch (InterruptedException x)
      {
         throw new LMInterruptedException();
      }

      return req.getLimit();
   }


   /**
    *  Shutdown the client and clear the seat list.
    */
   public void shutdown()
   {
      synchronized (seats)
      {
         // Clearing first means a later state change neither invalidates nor reacquires these
         // seats. No release requests are queued for them.
         seats.clear();
      }

      manager.shutdown();
   }


   /**
    *  Connect to the license server
    */
   private void connect()
   {
      //  Create the connection manager
      manager = new LMConnectionMgr(lmHost, lmPort, target, (byte) 1, rsaExp, rsaMod);
      manager.setPublicAttributes(pubAttrs);
      manager.setPrivateAttributes(privAttrs);
      // The state listener is added before start(), so it receives state changes from the
      // manager's first run on.
      manager.addPropertyChangeListener(LMConnectionMgr.STATE_PROPERTY, new StateListener());
      manager.start();

      new LMAcquireReq("");
   }


   /**
    *  Debugging main method.
    *
    *@param  args  Command-line arguments specifying the server name, port, and license key file.
    */
   public static void main(String[] args)
   {
      // Needs three arguments: server host, port and key file. Fewer throw
      // ArrayIndexOutOfBoundsException.
      String host = args[0];
      int port = Integer.parseInt(args[1]);
      File key = new File(args[2]);
      LMClient client = null;
      // Local index-to-seat map for the commands. TreeMap keeps the list output in index order.
      TreeMap seats = new TreeMap();
      int next = 1;

      LMDebug.PROTOCOL.setEnabled(true);

      try
      {
         client = new LMClient(host, port, key);
      } catch (LMException lmx)
      {
         LogSupport.exception(LMClient.class, "main", lmx, true);
         System.exit(1);
      }

      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out));

      class ValidListener
         implements PropertyChangeListener
      {
         PrintWriter o;


         public ValidListener(PrintWriter out)
         {
            o = out;
         }


         public void propertyChange(PropertyChangeEvent e)
         {
            String prop = e.getPropertyName();
            if (prop.equals("valid"))
            {
               boolean valid = ((Boolean)e.getNewValue()).booleanValue();
               o.println("!!! " + e.getSource() + " is now " + (valid ? "valid" : "invalid"));
               o.flush();
            }
            else if (prop.equals("revoked"))
            {
               o.println("!!! " + e.getSource() + " has been revoked");
               o.flush();
            }
         }
      }
      ValidListener vListen = new ValidListener(out);

      try
      {
         out.print("> ");
         out.flush();
         String line;
         while ((line = in.readLine()) != null)
         {
            StringTokenizer parser = new StringTokenizer(line.trim());
            if (parser.hasMoreTokens())
            {
               String cmd = parser.nextToken();
               String arg = null;

               if (cmd.equals("quit"))
               {
                  break;
               }
               else if (cmd.equals("list"))
               {
                  Iterator i = seats.keySet().iterator();
                  while (i.hasNext())
                  {
                     Integer idx = (Integer)i.next();
                     LMSeat seat = (LMSeat)seats.get(idx);
                     out.println("  " + idx + "\t" + seat);
                  }
               }
               else if (cmd.equals("dump"))
               {
                  out.println("Seats:");
                  // Reads the client's own seat set under its lock, since grants and state changes
                  // update it from other threads.
                  synchronized (client.seats)
                  {
                     Iterator i = client.seats.iterator();
                     while (i.hasNext())
                     {
                        out.println("  " + i.next());
                     }
                  }
               }
               else if (cmd.equals("acquire"))
               {
                  if (parser.hasMoreTokens())
                  {
                     arg = parser.nextToken();
                  }
                  else
                  {
                     // With no argument, an empty partition name is sent.
                     arg = "";
                  }

                  try
                  {
                     LMSeat seat = client.requestSeat(arg);
                     seat.addPropertyChangeListener(vListen);
                     seats.put(new Integer(next), seat);
                     out.println("done: " + next + " = " + seat);
                     // next advances only on success, so indexes stay consecutive.
                     next++;
                  } catch (LMException lmx)
                  {
                     out.println("acquire failed: " + lmx);
                  }
               }
               else if (cmd.equals("release"))
               {
                  if (parser.hasMoreTokens())
                  {
                     arg = parser.nextToken();
                     try
                     {
                        // A non-numeric index throws here and is reported by the catch below as an
                        // invalid argument.
                        Integer idx = new Integer(arg);
                        LMSeat seat = (LMSeat)seats.get(idx);
                        if (seat == null)
                        {
                           out.println("Unknown key index: " + idx);
                        }
                        else
                        {
                           seats.remove(idx);
                           client.releaseSeat(seat);
                           seat.removePropertyChangeListener(vListen);
                        }
                     } catch (Throwable t)
                     {
                        // This also catches any failure from releaseSeat.
                        out.println("Invalid argument: " + arg);
                     }
                  }
                  else
                  {
                     out.println("Usage: release keyIndex");
                  }
               }
               else if (cmd.equals("limit"))
               {
                  try
                  {
                     int limit;
                     if (parser.hasMoreTokens())
                     {
                        arg = parser.nextToken();
                        limit = client.getPartitionLimit(arg);
                     }
                     else
                     {
                        // With no argument, the limit for the whole target is shown.
                        limit = client.getTargetLimit();
                     }

                     out.println(limit + " seats");
                  } catch (LMException lmx)
                  {
                     out.println("limit failed - " + lmx.getMessage());
                  }
               }
               else
               {
                  out.println("Unknown command: " + cmd);
               }
            }

            out.print("> ");
            out.flush();
         }
      } catch (IOException iox)
      {
         LogSupport.exception(LMClient.class, "main", iox, true);
      }

      // Reached on quit, at end of input, or after a read error.
      client.shutdown();
      System.exit(0);
   }
}
