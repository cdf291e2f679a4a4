/*
 * Checks LMMonitor against LMTestPeer: target listing, status, subscription and partition edits.
 * serve answers each request from fixed data; limit is the only value a test changes mid-run. The
 * subscription test pushes updates with the peer's send and forces a reconnect with drop. Monitors
 * built from host and port alone are unauthenticated, and their partition edits are refused before
 * anything is sent. Monitors built with the target and two nulls are allowed to make them.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMAuthException;
import com.dormelio.lm.LMException;
import com.dormelio.lm.LMLicenseException;
import com.dormelio.lm.LMListMsg;
import com.dormelio.lm.LMListReqMsg;
import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMPartitionAddMsg;
import com.dormelio.lm.LMPartitionDelMsg;
import com.dormelio.lm.LMPartitionModMsg;
import com.dormelio.lm.LMResponseMsg;
import com.dormelio.lm.LMStatReqMsg;
import com.dormelio.lm.LMStateChange;
import com.dormelio.lm.LMStateChangeConsumer;
import com.dormelio.lm.LMStateChangePartition;
import com.dormelio.lm.LMStateChangeSeats;
import com.dormelio.lm.LMStateChangeTargetDef;
import com.dormelio.lm.LMStatusMsg;
import com.dormelio.lm.LMSubscribeMsg;
import com.dormelio.lm.LMTarget;
import com.dormelio.lm.LMUnsubscribeMsg;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 *  What the monitor does, through LMMonitor against the tests' peer.
 */
public class LMMonitorTest
{
   static final LMTarget TARGET = LMClientTest.TARGET;
   /**
    * Only a key for consumer data. Nothing connects to this address.
    */
   static final InetSocketAddress ALICE = new InetSocketAddress("localhost", 4000);

   private LMTestPeer peer;
   private LMMonitor monitor;
   /**
    *  The target's seat limit as the peer reports it
    */
   private volatile int limit = 10;


   @Before
   public void startPeer()
      throws Exception
   {
      peer = new LMTestPeer();
      peer.responder = this::serve;
   }


   @After
   public void stop()
      throws Exception
   {
      // Every test assigns monitor, so it is never null here.
      monitor.shutdown();
      peer.close();
   }


   /**
    *  The peer's answers: a listing in two messages, the status of the target (Alice holds two
    *  seats of partition cad), any partition change accepted but deleting "cad" refused.
    */
   private List<LMMessage> serve(LMMessage m)
   {
      int id = m.getRequestID();
      if (m instanceof LMListReqMsg)
         return List.of(new LMListMsg(id, List.of(TARGET), false), new LMListMsg(id, List.of(new LMTarget("office")), true));
      if ((m instanceof LMStatReqMsg) || (m instanceof LMSubscribeMsg))
      {
         // Built anew on each request from the current limit, so a subscription renewed after a
         // reconnect reports whatever limit the test set last.
         List<LMStateChange> status = List.of(new LMStateChangeTargetDef(limit, null),
            new LMStateChangePartition("cad", 2, 6, true), new LMStateChangeConsumer(ALICE, Map.of("user", "alice"), true),
            new LMStateChangeSeats(ALICE, "cad", 2));
         return List.of(new LMStatusMsg(id, status, true));
      }
      if ((m instanceof LMPartitionAddMsg) || (m instanceof LMPartitionModMsg))
         return List.of(new LMResponseMsg(id, LMException.NONE));
      if (m instanceof LMPartitionDelMsg)
         return List.of(new LMResponseMsg(id, new LMLicenseException("partition in use")));
      return null;
   }


   @Test
   public void listingSpansSeveralMessages()
      throws Exception
   {
      monitor = new LMMonitor("localhost", peer.port());
      // Copying into an ArrayList lets equals check order as well as content.
      assertEquals(List.of(TARGET, new LMTarget("office")), new ArrayList(monitor.listTargets()));
   }


   @Test
   public void statusHoldsLimitSeatsPartitionsAndConsumers()
      throws Exception
   {
      monitor = new LMMonitor("localhost", peer.port());
      LMState state = monitor.getStatus(TARGET);
      assertEquals(10, state.getLimit());
      // The total comes from the seats change for Alice in "cad".
      assertEquals(2, state.getCount());
      assertEquals(2, ((LMPartition)state.getPartitions().get("cad")).getCount());
      LMConsumer alice = (LMConsumer)state.getConsumers().get(ALICE);
      assertEquals(Map.of("user", "alice"), alice.getAttributes());
      assertEquals(2, alice.getPartitionCount("cad"));
   }


   @Test
   public void subscriptionFollowsChangesAndIsRenewedAfterAReconnect()
      throws Exception
   {
      monitor = new LMMonitor("localhost", peer.port(), TARGET, null, null);
      List heard = Collections.synchronizedList(new ArrayList());
      LMState state = monitor.subscribe(TARGET, (s, change) -> heard.add(change.toString()));
      // The subscription's request ID, reused below so the pushed status is matched to this
      // subscription.
      int id = peer.expect(LMSubscribeMsg.class).getRequestID();

      // Not flagged final and holding one more seat for Alice in "cad", so the count goes from 2
      // to 3.
      peer.send(new LMStatusMsg(id, List.of(new LMStateChangeSeats(ALICE, "cad", 1)), false));
      // The listener hears a change after the state holds it, so the wait is for the listener.
      for (int i = 0; (i < 50) && (heard.size() < 1); i++)
         Thread.sleep(100);
      assertEquals(3, state.getCount());
      assertEquals(1, heard.size());

      // After the reconnect the peer reports Alice's two seats and a new limit: only those
      // differences reach the listener.
      heard.clear();
      // The status sent after the reconnect has limit 12 and Alice back at two seats. Only the
      // limit change and the -1 seat delta (3 to 2) are heard; the unchanged partition and
      // consumer are not.
      limit = 12;
      peer.drop();
      assertEquals(TARGET, peer.expect(LMSubscribeMsg.class).getTarget());
      for (int i = 0; (i < 50) && (heard.size() < 2); i++)
         Thread.sleep(100);
      assertEquals(12, state.getLimit());
      assertEquals(2, state.getCount());
      assertEquals(2, heard.size());
      assertTrue(heard.toString(), heard.get(0).toString().startsWith("LMStateChangeTargetDef"));
      assertTrue(heard.toString(), heard.get(1).toString().contains("delta=-1"));

      // The peer does not answer an unsubscribe; it only queues the message checked here.
      monitor.unsubscribe(TARGET);
      assertEquals(TARGET, peer.expect(LMUnsubscribeMsg.class).getTarget());
   }


   @Test
   public void partitionChangesGetTheServersAnswer()
      throws Exception
   {
      monitor = new LMMonitor("localhost", peer.port(), TARGET, null, null);
      // Both edits get a NONE response and return normally. The delete of "cad" gets the peer's
      // refusal as an LMLicenseException carrying its text.
      monitor.createPartition("viewer", 0, 4);
      monitor.changePartition("viewer", 1, 4);
      try
      {
         monitor.deletePartition("cad");
         fail();
      } catch (LMLicenseException x)
      {
         assertEquals("partition in use", x.getMessage());
      }
   }


   @Test
   public void unauthenticatedMonitorMayNotChangePartitions()
      throws Exception
   {
      monitor = new LMMonitor("localhost", peer.port());
      try
      {
         monitor.createPartition("viewer", 0, 4);
         fail();
      } catch (LMAuthException x)
      {
         // The refusal is raised locally: no message reaches the peer within 500 ms.
         peer.expectNothing(500);
      }
   }
}
