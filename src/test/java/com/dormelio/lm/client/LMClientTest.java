/*
 * Exercises LMClient against an LMTestPeer on loopback. Each test gets a fresh peer whose
 * responder is serve, connects a client, and drives one path: seat, limit, release, reconnect,
 * expiry or shutdown. It then checks both what the client returned and which messages the peer
 * received, in order. Asynchronous answers are caught by Recorder, whose latch lets a test block
 * for up to 20 seconds. stop puts System.err back, shuts down any client still held and closes the
 * peer.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMAcquireMsg;
import com.dormelio.lm.LMConnection;
import com.dormelio.lm.LMDebug;
import com.dormelio.lm.LMDenyMsg;
import com.dormelio.lm.LMException;
import com.dormelio.lm.LMExpiredException;
import com.dormelio.lm.LMGrantMsg;
import com.dormelio.lm.LMLicenseException;
import com.dormelio.lm.LMLimitMsg;
import com.dormelio.lm.LMLimitReqMsg;
import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMProtocolTest;
import com.dormelio.lm.LMReleaseMsg;
import com.dormelio.lm.LMSeat;
import com.dormelio.lm.LMTarget;
import com.dormelio.lm.LMTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 *  What the client does, through LMClient made with a target and no key, against the tests' peer.
 */
public class LMClientTest
{
   /**
    * The same target object is used by the monitor and state tests.
    */
   static final LMTarget TARGET = new LMTarget("engineering");

   private LMTestPeer peer;
   private LMClient client;
   /**
    * Incremented before use, so the first seat granted in a test has ID 101. JUnit builds a new
    * test instance per test, so every test starts from 100.
    */
   private final AtomicInteger seatIDs = new AtomicInteger(100);
   /**
    * Volatile because serve reads it on the peer's selector thread while the test thread writes
    * it.
    */
   private volatile boolean answerWait = false;
   private PrintStream savedErr;
   private ByteArrayOutputStream log;


   /**
    *  Records what an asynchronous request hears.
    */
   static class Recorder
      implements LMListener
   {
      /**
       * A count of one means the first answer releases await. A later answer would only overwrite
       * result and thread.
       */
      final CountDownLatch done = new CountDownLatch(1);
      volatile Object result;
      /**
       * The name of the thread that delivered the answer, compared with the LMNotifier prefix.
       */
      volatile String thread;

      public void lmGrant(LMSeat seat)
      {
         hear(seat);
      }

      public void lmDeny(LMException x)
      {
         hear(x);
      }

      private void hear(Object o)
      {
         result = o;
         thread = Thread.currentThread().getName();
         done.countDown();
      }

      /**
       * Fails the test if nothing was heard within 20 seconds, which is longer than the acquire
       * timeout. Otherwise returns the seat or the exception heard.
       */
      Object await()
         throws InterruptedException
      {
         assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
         return result;
      }
   }


   @Before
   public void startPeer()
      throws Exception
   {
      peer = new LMTestPeer();
      // The peer calls serve on its own thread once for each message it receives, and sends
      // whatever list it returns.
      peer.responder = this::serve;
   }


   @After
   public void stop()
      throws Exception
   {
      // Runs whether the test passed or not. client is null when a test never connected or shut
      // the client down itself.
      if (savedErr != null)
         System.setErr(savedErr);
      if (client != null)
         client.shutdown();
      peer.close();
   }


   /**
    *  The peer's answers: seats from any partition but "full" (denied), "expired" (denied as
    *  expired) and "wait" (no answer until answerWait); limits 10 for the target and 6 for "cad".
    */
   private List<LMMessage> serve(LMMessage m)
   {
      // Every reply carries the request's ID so the client can match it to the pending request.
      int id = m.getRequestID();
      if (m instanceof LMAcquireMsg)
      {
         String p = ((LMAcquireMsg)m).getPartition();
         if (p.equals("full"))
            return List.of(new LMDenyMsg(id, new LMLicenseException("partition full")));
         if (p.equals("expired"))
            return List.of(new LMDenyMsg(id, new LMExpiredException()));
         // Returning null sends nothing, so the request stays pending. Once answerWait is true, a
         // resent request for "wait" is granted.
         if (p.equals("wait") && !answerWait)
            return null;
         return List.of(new LMGrantMsg(id, new LMSeat(seatIDs.incrementAndGet(), p)));
      }
      if (m instanceof LMLimitReqMsg)
      {
         String p = ((LMLimitReqMsg)m).getPartition();
         // A null partition asks for the target's limit. Any partition other than "cad" is denied,
         // and the client reports that as -1.
         if ((p == null) || p.equals("cad"))
            return List.of(new LMLimitMsg(id, (p == null) ? 10 : 6));
         return List.of(new LMDenyMsg(id, new LMLicenseException("no partition " + p)));
      }
      // Releases and every other message get no reply.
      return null;
   }


   private LMClient connect()
   {
      // Each call opens a new client on the peer's ephemeral port. No key file is involved, so the
      // client is unauthenticated.
      return new LMClient("localhost", peer.port(), TARGET, new HashMap(), new HashMap(), null, null);
   }


   private void captureLog()
   {
      savedErr = System.err;
      log = new ByteArrayOutputStream();
      // Autoflush makes everything written to System.err visible at once through log.toString().
      System.setErr(new PrintStream(log, true));
   }


   static File keyFile(int type)
      throws Exception
   {
      // Type 2 is the kind that LMClient and its main refuse as not a client key.
      // LMProductProviderTest reads the product line back from the same file.
      return LMProtocolTest.write("type=" + type + "\nproduct=Test Product\ntarget=engineering\nmodulus=ff\nexponent=3\n");
   }


   @Test
   public void mainRefusesAKeyThatIsNotAClientKey()
      throws Exception
   {
      File key = keyFile(2);
      // main runs in a separate JVM with the same class path, so its exit status and combined
      // output can be checked.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
         System.getProperty("java.class.path"), LMClient.class.getName(), "localhost", "" + peer.port(),
         key.toString()).redirectErrorStream(true).start();
      // Reading all output before waitFor keeps the child from blocking on a full pipe.
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(p.waitFor(30, TimeUnit.SECONDS));
      assertEquals(1, p.exitValue());
      assertTrue(out, out.contains("LMLicenseException: " + key));
      // No accepted connection shows the key was refused before any connection was made.
      assertEquals(0, peer.accepts.get());
   }


   @Test
   public void fileConstructorsRefuseAnyButAClientKey()
      throws Exception
   {
      File key = keyFile(2);
      try
      {
         new LMClient("localhost", peer.port(), key);
         fail();
      } catch (LMLicenseException x)
      {
         assertEquals(key.toString(), x.getMessage());
      }
      try
      {
         new LMClient("localhost", peer.port(), key, new HashMap(), new HashMap(), LMClient.ATTR_OVERRIDE);
         fail();
      } catch (LMLicenseException x)
      {
         assertEquals(key.toString(), x.getMessage());
      }
      try
      {
         // A missing file must fail with some LMException that is not a licence refusal, which
         // keeps "unreadable" apart from "wrong kind of key".
         new LMClient("localhost", peer.port(), new File(key + ".missing"));
         fail();
      } catch (LMException x)
      {
         assertFalse(x instanceof LMLicenseException);
      }
      assertEquals(0, peer.accepts.get());
   }


   @Test
   public void unauthenticatedClientGetsLimitsOrMinusOneAfterADeny()
      throws Exception
   {
      client = connect();
      assertEquals(10, client.getTargetLimit());
      assertEquals(6, client.getPartitionLimit("cad"));
      // The peer denies any partition but "cad", and the client turns that deny into -1 rather
      // than throwing.
      assertEquals(-1, client.getPartitionLimit("nope"));
      // The first message the peer queued is the target-limit request, and it carries TARGET.
      assertEquals(TARGET, peer.expect(LMLimitReqMsg.class).getTarget());
   }


   @Test
   public void blockingRequestGivesTheSeatOrTheServersReason()
      throws Exception
   {
      client = connect();
      LMSeat seat = client.requestSeat("cad");
      assertEquals("cad", seat.getPartition());
      // 101 is the first value handed out by seatIDs.
      assertEquals(101, seat.getSeatID());
      assertTrue(seat.isValid());
      try
      {
         client.requestSeat("full");
         fail();
      } catch (LMLicenseException x)
      {
         assertEquals("partition full", x.getMessage());
      }
   }


   @Test
   public void unansweredRequestsTimeOutAfterFifteenSeconds()
      throws Exception
   {
      client = connect();
      Recorder heard = new Recorder();
      long start = System.currentTimeMillis();
      // Both requests go to the unanswered "wait" partition: first an asynchronous one, then a
      // blocking one that must throw LMTimeoutException.
      client.requestSeat("wait", heard);
      try
      {
         client.requestSeat("wait");
         fail();
      } catch (LMTimeoutException x)
      {
         // The blocking call started after the asynchronous one and must have waited at least
         // ACQ_TIMEOUT. The 100 milliseconds of slack covers clock granularity.
         assertTrue(System.currentTimeMillis() - start >= LMAcquireReq.ACQ_TIMEOUT - 100);
      }
      // The asynchronous request times out too, and its listener hears the exception rather than a
      // seat.
      assertTrue(heard.await() instanceof LMTimeoutException);
   }


   @Test
   public void listenerHearsGrantAndDenyOffTheConnectionThread()
      throws Exception
   {
      client = connect();
      Recorder granted = new Recorder();
      Recorder denied = new Recorder();
      client.requestSeat("cad", granted);
      client.requestSeat("full", denied);
      assertEquals("cad", ((LMSeat)granted.await()).getPartition());
      // The listener runs on a thread named LMNotifier..., not on the connection thread.
      assertTrue(granted.thread.startsWith("LMNotifier"));
      assertEquals("partition full", ((LMLicenseException)denied.await()).getMessage());
   }


   @Test
   public void releaseSendsOneMessageForAHeldSeatOnly()
      throws Exception
   {
      client = connect();
      LMSeat seat = client.requestSeat("cad");
      LMSeat lost = client.requestSeat("cad");
      // Drains the two acquires so that only messages sent after them remain queued.
      peer.expect(LMAcquireMsg.class);
      peer.expect(LMAcquireMsg.class);
      client.releaseSeat(seat);
      // Releasing the same seat twice, and releasing a seat that was already invalidated, must
      // send nothing. The 1500 ms silence below checks that only one release message went out.
      client.releaseSeat(seat);
      lost.invalidate();
      client.releaseSeat(lost);
      assertEquals(seat.getSeatID(), peer.expect(LMReleaseMsg.class).getSeat().getSeatID());
      peer.expectNothing(1500);
   }


   @Test
   public void lostConnectionInvalidatesSeatsResendsRequestsAndReacquires()
      throws Exception
   {
      client = connect();
      LMSeat seat = client.requestSeat("cad");
      List changes = Collections.synchronizedList(new ArrayList());
      // Records each property change's new value. The expected sequence is false when the drop
      // invalidates the seat, then true when it is reacquired.
      seat.addPropertyChangeListener(e -> changes.add(e.getNewValue()));
      Recorder waiting = new Recorder();
      client.requestSeat("wait", waiting);
      peer.expect(LMAcquireMsg.class);
      peer.expect(LMAcquireMsg.class);

      // Set before the drop so the resent "wait" request is granted on the new connection.
      answerWait = true;
      peer.drop();
      // A set, because the order in which the two requests are resent is not asserted.
      HashSet again = new HashSet();
      again.add(peer.expect(LMAcquireMsg.class).getPartition());
      again.add(peer.expect(LMAcquireMsg.class).getPartition());
      assertEquals(new HashSet(List.of("cad", "wait")), again);
      assertEquals("wait", ((LMSeat)waiting.await()).getPartition());
      // Polls for up to five seconds, since the changes arrive on other threads.
      for (int i = 0; (i < 50) && (changes.size() < 2); i++)
         Thread.sleep(100);
      assertEquals(List.of(false, true), changes);
      // Reacquiring gets a fresh seat ID from the peer, so the seat object now carries a number
      // other than 101.
      assertNotEquals(101, seat.getSeatID());
      // One connection before the drop and one reconnect.
      assertEquals(2, peer.accepts.get());
   }


   @Test
   public void expiryReleasesEverySeatUntilTheNextGrant()
      throws Exception
   {
      client = connect();
      LMSeat seat = client.requestSeat("cad");
      try
      {
         client.requestSeat("expired");
         fail();
      } catch (LMExpiredException x)
      {
         // The expired deny marks the whole client as expired.
         assertTrue(client.isExpired());
      }
      peer.expect(LMAcquireMsg.class);
      peer.expect(LMAcquireMsg.class);
      // After the two acquires, the client releases the seat it still held.
      assertEquals(seat.getSeatID(), peer.expect(LMReleaseMsg.class).getSeat().getSeatID());
      client.requestSeat("cad");
      // The next grant clears the expired state.
      assertFalse(client.isExpired());
   }


   @Test
   public void silentServerIsPingedWarnedOfAndDropped()
      throws Exception
   {
      captureLog();
      peer.beSilent = true;
      client = connect();
      // Shortens the client's silence timeout so the warning and the drop both happen within the
      // five-second polls below.
      client.setTimeout(2);
      // The peer sets silent when it accepts a connection while beSilent is true, and never reads
      // that connection.
      for (int i = 0; (i < 50) && (peer.silent == null); i++)
         Thread.sleep(100);
      // Cleared so the client's reconnection is served normally.
      peer.beSilent = false;
      ByteBuffer ping = ByteBuffer.allocate(4);
      // The first four bytes the client wrote on the unread connection must form an int of zero,
      // the ping.
      peer.silent.read(ping);
      assertEquals(0, ping.getInt(0));
      for (int i = 0; (i < 50) && (peer.accepts.get() < 2); i++)
         Thread.sleep(100);
      assertEquals(2, peer.accepts.get());
      String text = log.toString();
      assertTrue(text, text.contains("Warning: nothing received"));
      assertTrue(text, text.contains("Dropping the connection"));
      client.shutdown();
      // Shut down here and set to null, so stop does not shut the client down a second time.
      client = null;
      Thread.sleep(1500);
      // setReliabilityParameters is static, so what it sets here reaches every later connection in
      // this JVM.
      LMConnection.setReliabilityParameters(0, 0, 0);
   }


   @Test
   public void shutdownStopsTheConnectionManager()
      throws Exception
   {
      client = connect();
      assertEquals(10, client.getTargetLimit());
      client.shutdown();
      // After shutdown, dropping the peer's side must not lead to a reconnect, so the peer still
      // counts only one accept.
      Thread.sleep(1500);
      peer.drop();
      Thread.sleep(1500);
      assertEquals(1, peer.accepts.get());
   }


   @Test
   public void protocolTraceLogsEachMessageSentAndReceived()
      throws Exception
   {
      client = connect();
      captureLog();
      // LMDebug.PROTOCOL is shared, so it is enabled only around one request and turned off in
      // finally.
      LMDebug.PROTOCOL.setEnabled(true);
      try
      {
         client.getTargetLimit();
      } finally
      {
         LMDebug.PROTOCOL.setEnabled(false);
      }
      String text = log.toString();
      assertTrue(text, text.contains("LMConnection.send: -> LMLimitReqMsg"));
      assertTrue(text, text.contains("LMConnection.process: <- LMLimitMsg"));
   }


   @Test
   public void lateGrantIsReleasedAgain()
      throws Exception
   {
      // Drives the connection manager directly, with no LMClient around it.
      LMConnectionMgr mgr = new LMConnectionMgr("localhost", peer.port());
      mgr.start();
      try
      {
         LMAcquireReq req = new LMAcquireReq("cad");
         req.setSent();
         // A timeout in the past makes the grant arrive after the request gave up, so onGrant
         // hands the seat back through mgr as a release.
         req.timeoutAt = System.currentTimeMillis() - 1;
         req.onGrant(new LMGrantMsg(req.getSequence(), new LMSeat(9, "cad")), mgr);
         assertEquals(9, peer.expect(LMReleaseMsg.class).getSeat().getSeatID());
      } finally
      {
         mgr.shutdown();
      }
   }


   @Test
   public void everyListenerIsNotifiedBeyondTheFourth()
      throws Exception
   {
      // Five listeners, one more than four. Every one must receive the very same seat object.
      LMAcquireReq req = new LMAcquireReq("cad");
      Recorder[] heard = new Recorder[5];
      for (int i = 0; i < heard.length; i++)
      {
         heard[i] = new Recorder();
         req.addListener(heard[i]);
      }
      req.setSent();
      LMSeat seat = new LMSeat(3, "cad");
      req.onGrant(new LMGrantMsg(req.getSequence(), seat), null);
      for (int i = 0; i < heard.length; i++)
         assertSame(seat, heard[i].await());
   }
}
