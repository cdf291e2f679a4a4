/*
 *  STAND-IN, NOT THE PRODUCT: a licence-server stand-in for trying the client here, where no real
 *  licence server can be had. It speaks the project's own protocol through com.dormelio.lm and
 *  always refuses licences: every authentication, seat request and partition change is refused,
 *  and nothing in it grants a seat, whatever its settings. It answers only the read-only requests
 *  (list, status, subscribe, limit) from the state in a properties file:
 *
 *     target.NAME=LIMIT                   a target and its seat limit
 *     partition.TARGET.NAME=MIN,MAX       a partition of a target
 *
 *  Start: java -cp target/classes stubs/LicenseServer.java [PORT [PROPERTIES]]
 */

import com.dormelio.lm.LMAcquireMsg;
import com.dormelio.lm.LMAuthException;
import com.dormelio.lm.LMAuthFailMsg;
import com.dormelio.lm.LMAuthReqMsg;
import com.dormelio.lm.LMConnection;
import com.dormelio.lm.LMConnectionListener;
import com.dormelio.lm.LMDenyMsg;
import com.dormelio.lm.LMLicenseException;
import com.dormelio.lm.LMLimitMsg;
import com.dormelio.lm.LMLimitReqMsg;
import com.dormelio.lm.LMListMsg;
import com.dormelio.lm.LMListReqMsg;
import com.dormelio.lm.LMLoginMsg;
import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMPartitionAddMsg;
import com.dormelio.lm.LMPartitionDelMsg;
import com.dormelio.lm.LMPartitionModMsg;
import com.dormelio.lm.LMResponseMsg;
import com.dormelio.lm.LMStatReqMsg;
import com.dormelio.lm.LMStateChangePartition;
import com.dormelio.lm.LMStateChangeTargetDef;
import com.dormelio.lm.LMStatusMsg;
import com.dormelio.lm.LMSubscribeMsg;
import com.dormelio.lm.LMTarget;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 *  The licence-server stand-in: refuses every licence, answers the read-only requests.
 */
@SuppressWarnings("unchecked")
public class LicenseServer
   implements LMConnectionListener
{
   /**
    *  Target name to seat limit
    */
   private TreeMap limits = new TreeMap();
   /**
    *  Target name to a map of partition name to {min, max}
    */
   private TreeMap partitions = new TreeMap();


   /**
    *  Read the state.
    *
    *@param  p  The properties
    */
   public LicenseServer(Properties p)
   {
      for (Iterator i = p.stringPropertyNames().iterator(); i.hasNext(); )
      {
         String k = (String)i.next();
         String v = p.getProperty(k).trim();
         if (k.startsWith("target."))
         {
            limits.put(k.substring(7), Integer.valueOf(v));
         }
         else if (k.startsWith("partition."))
         {
            String[] tp = k.substring(10).split("\\.", 2);
            String[] mm = v.split(",");
            int[] bounds = {Integer.parseInt(mm[0].trim()), Integer.parseInt(mm[1].trim())};
            ((Map)partitions.computeIfAbsent(tp[0], t -> new TreeMap())).put(tp[1], bounds);
         }
      }
   }


   /**
    *  Answer one message.
    *
    *@param  c  The connection
    *@param  m  The message
    */
   public void onMessage(LMConnection c, LMMessage m)
   {
      int id = m.getRequestID();
      if (m instanceof LMListReqMsg)
      {
         List targets = new LinkedList();
         for (Iterator i = limits.keySet().iterator(); i.hasNext(); )
            targets.add(new LMTarget((String)i.next()));
         c.send(new LMListMsg(id, targets, true));
      }
      else if ((m instanceof LMStatReqMsg) || (m instanceof LMSubscribeMsg))
      {
         LMTarget t = (m instanceof LMStatReqMsg) ? ((LMStatReqMsg)m).getTarget() : ((LMSubscribeMsg)m).getTarget();
         List changes = new LinkedList();
         Integer limit = (Integer)limits.get(t.toString());
         if (limit != null)
         {
            changes.add(new LMStateChangeTargetDef(limit.intValue(), null));
            Map parts = (Map)partitions.getOrDefault(t.toString(), new TreeMap());
            for (Iterator i = parts.keySet().iterator(); i.hasNext(); )
            {
               String name = (String)i.next();
               int[] b = (int[])parts.get(name);
               changes.add(new LMStateChangePartition(name, b[0], b[1], true));
            }
         }
         c.send(new LMStatusMsg(id, changes, true));
      }
      else if (m instanceof LMLimitReqMsg)
      {
         LMLimitReqMsg r = (LMLimitReqMsg)m;
         String target = r.getTarget().toString();
         Object found = (r.getPartition() == null) ? limits.get(target)
            : ((Map)partitions.getOrDefault(target, new TreeMap())).get(r.getPartition());
         if (found == null)
            c.send(new LMDenyMsg(id, new LMLicenseException("Unknown target or partition: " + target + " " + r.getPartition())));
         else
            c.send(new LMLimitMsg(id, (found instanceof int[]) ? ((int[])found)[1] : ((Integer)found).intValue()));
      }
      else if (m instanceof LMAuthReqMsg)
      {
         c.send(new LMAuthFailMsg(id, new LMAuthException("This stand-in server authenticates no one.")));
      }
      else if (m instanceof LMAcquireMsg)
      {
         c.send(new LMDenyMsg(id, new LMLicenseException("This stand-in server grants no seats.")));
      }
      else if ((m instanceof LMPartitionAddMsg) || (m instanceof LMPartitionModMsg) || (m instanceof LMPartitionDelMsg)
         || (m instanceof LMLoginMsg))
      {
         c.send(new LMResponseMsg(id, new LMAuthException("This stand-in server refuses every change.")));
      }
      // Releases and unsubscribes get no answer.
   }


   /**
    *  A client went away.
    *
    *@param  c  The connection
    */
   public void onDisconnect(LMConnection c)
   {
   }


   /**
    *  Serve until stopped.
    *
    *@param  args  The port (2186 if none) and the properties file (stubs/targets.properties if none)
    *@exception  IOException  If the port or the file cannot be opened
    */
   public static void main(String[] args)
      throws IOException
   {
      int port = (args.length > 0) ? Integer.parseInt(args[0]) : 2186;
      Properties p = new Properties();
      try (InputStream in = new FileInputStream((args.length > 1) ? args[1] : "stubs/targets.properties"))
      {
         p.load(in);
      }
      LicenseServer server = new LicenseServer(p);
      Selector selector = Selector.open();
      ServerSocketChannel listen = ServerSocketChannel.open();
      listen.bind(new InetSocketAddress("127.0.0.1", port));
      listen.configureBlocking(false);
      listen.register(selector, SelectionKey.OP_ACCEPT);
      System.out.println("Licence-server stand-in (refuses every licence) listening on 127.0.0.1:" + port);
      while (true)
      {
         selector.select();
         for (Iterator i = selector.selectedKeys().iterator(); i.hasNext(); )
         {
            SelectionKey k = (SelectionKey)i.next();
            i.remove();
            if (k.isValid() && k.isAcceptable())
            {
               SocketChannel ch = listen.accept();
               ch.configureBlocking(false);
               SelectionKey ck = ch.register(selector, SelectionKey.OP_READ);
               ck.attach(new LMConnection(ck, ch, server));
            }
            else if (k.isValid() && k.isReadable())
            {
               ((LMConnection)k.attachment()).process();
            }
         }
      }
   }
}
