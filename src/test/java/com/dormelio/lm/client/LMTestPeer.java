package com.dormelio.lm.client;

import com.dormelio.lm.LMConnection;
import com.dormelio.lm.LMConnectionListener;
import com.dormelio.lm.LMMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 *  The tests' licence server: a socket on loopback whose connections are LMConnection objects.
 *  It records what it receives and answers through the responder that a test sets.
 */
public class LMTestPeer
   implements LMConnectionListener, Runnable
{
   /**
    *  Messages received, in order
    */
   private final LinkedBlockingQueue received = new LinkedBlockingQueue();
   /**
    *  Connections accepted
    */
   final AtomicInteger accepts = new AtomicInteger();
   /**
    *  Answers to each message received; null for none
    */
   volatile Function<LMMessage, List<LMMessage>> responder = null;
   /**
    *  The latest connection accepted while beSilent was true
    */
   volatile SocketChannel silent = null;
   /**
    *  While true, new connections are accepted but never read: pings go unanswered
    */
   volatile boolean beSilent = false;

   private final Selector selector;
   private final ServerSocketChannel server;
   private volatile LMConnection current;


   public LMTestPeer()
      throws IOException
   {
      selector = Selector.open();
      server = ServerSocketChannel.open();
      server.bind(new InetSocketAddress("localhost", 0));
      server.configureBlocking(false);
      server.register(selector, SelectionKey.OP_ACCEPT);
      Thread t = new Thread(this, "LMTestPeer");
      t.setDaemon(true);
      t.start();
   }


   public int port()
   {
      return server.socket().getLocalPort();
   }


   public void run()
   {
      try
      {
         while (selector.isOpen())
         {
            selector.select();
            if (!selector.isOpen())
               return;
            for (Iterator i = selector.selectedKeys().iterator(); i.hasNext(); )
            {
               SelectionKey k = (SelectionKey)i.next();
               i.remove();
               if (k.isValid() && k.isAcceptable())
               {
                  SocketChannel ch = server.accept();
                  accepts.incrementAndGet();
                  if (beSilent)
                  {
                     silent = ch;
                     continue;
                  }
                  ch.configureBlocking(false);
                  SelectionKey ck = ch.register(selector, SelectionKey.OP_READ);
                  current = new LMConnection(ck, ch, this);
                  ck.attach(current);
               }
               else if (k.isValid() && k.isReadable())
               {
                  ((LMConnection)k.attachment()).process();
               }
            }
         }
      } catch (Exception x)
      {
         // The peer was closed.
      }
   }


   public void onMessage(LMConnection c, LMMessage m)
   {
      received.add(m);
      Function<LMMessage, List<LMMessage>> r = responder;
      List<LMMessage> replies = (r == null) ? null : r.apply(m);
      if (replies != null)
      {
         for (int i = 0; i < replies.size(); i++)
            c.send(replies.get(i));
      }
   }


   public void onDisconnect(LMConnection c)
   {
   }


   /**
    *  Take the next message received, which must be of the given type.
    */
   public <T extends LMMessage> T expect(Class<T> type)
      throws InterruptedException
   {
      Object m = received.poll(10, TimeUnit.SECONDS);
      assertTrue("expected " + type.getSimpleName() + " but got " + m, type.isInstance(m));
      return type.cast(m);
   }


   /**
    *  Check that nothing arrives for a while.
    */
   public void expectNothing(long ms)
      throws InterruptedException
   {
      assertNull(received.poll(ms, TimeUnit.MILLISECONDS));
   }


   /**
    *  Send a message on the latest connection.
    */
   public void send(LMMessage m)
   {
      current.send(m);
   }


   /**
    *  Drop the latest connection, as a lost network would.
    */
   public void drop()
   {
      current.close(false);
   }


   public void close()
      throws IOException
   {
      selector.close();
      server.close();
   }
}
