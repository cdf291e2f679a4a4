/*
 * Unit tests of LMState with no network. state builds a state from the same change messages a
 * server sends, and tests then apply either single changes or a whole second state through merge.
 * They check seat counts for the state, its partitions and its consumer, and which changes reach a
 * state listener.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMStateChangeConsumer;
import com.dormelio.lm.LMStateChangePartition;
import com.dormelio.lm.LMStateChangeSeats;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 *  LMState: the change handler's rules and merging one state into another.
 */
public class LMStateTest
{
   static final InetSocketAddress ALICE = LMMonitorTest.ALICE;


   /**
    *  A state with partitions cad and viewer, and Alice holding the seats given per partition.
    */
   private static LMState state(Map attrs, int cad, int viewer)
   {
      LMState s = new LMState(LMClientTest.TARGET);
      s.merge(new LMStateChangePartition("cad", 0, 6, true));
      s.merge(new LMStateChangePartition("viewer", 0, 4, true));
      s.merge(new LMStateChangeConsumer(ALICE, attrs, true));
      // Seats are merged only for a positive count, so 0 gives Alice no seats in that partition at
      // all.
      if (cad > 0)
         s.merge(new LMStateChangeSeats(ALICE, "cad", cad));
      if (viewer > 0)
         s.merge(new LMStateChangeSeats(ALICE, "viewer", viewer));
      return s;
   }


   private static int seats(LMState s, String partition)
   {
      return ((LMPartition)s.getPartitions().get(partition)).getCount();
   }


   @Test
   public void mergeReleasesSeatsOfAPartitionTheConsumerLeft()
   {
      LMState s = state(Map.of("user", "alice"), 2, 1);
      // The merged-in state has Alice without viewer seats: viewer goes from 1 to 0 and the total
      // from 3 to 2.
      s.merge(state(Map.of("user", "alice"), 2, 0));
      assertEquals(2, s.getCount());
      assertEquals(0, seats(s, "viewer"));
      assertEquals(0, ((LMConsumer)s.getConsumers().get(ALICE)).getPartitionCount("viewer"));
   }


   @Test
   public void mergeGivesAReaddedConsumerItsSeats()
   {
      LMState s = state(Map.of("user", "alice"), 2, 0);
      // The merged state replaces Alice's attributes and seats, so her counts become 1 and 3 (4 in
      // all), not 2 plus 4.
      s.merge(state(Map.of("user", "alice", "site", "Berlin"), 1, 3));
      LMConsumer alice = (LMConsumer)s.getConsumers().get(ALICE);
      assertEquals("Berlin", alice.getAttributes().get("site"));
      assertEquals(4, alice.getCount());
      assertEquals(4, s.getCount());
      assertEquals(1, seats(s, "cad"));
      assertEquals(3, seats(s, "viewer"));
   }


   @Test
   public void consumerAndPartitionAreNotEqualToNull()
   {
      LMState s = state(Map.of("user", "alice"), 2, 0);
      assertFalse(s.getConsumers().get(ALICE).equals(null));
      assertFalse(s.getPartitions().get("cad").equals(null));
   }


   @Test
   public void handlerRejectsChangesOutOfSequence()
   {
      LMState s = state(Map.of("user", "alice"), 2, 0);
      List heard = new ArrayList();
      // Added after set-up, so only the changes below can be heard.
      s.addStateListener((st, change) -> heard.add(change));

      // A second add of the same consumer keeps the first one.
      s.merge(new LMStateChangeConsumer(ALICE, Map.of("user", "mallory"), true));
      assertEquals("alice", ((LMConsumer)s.getConsumers().get(ALICE)).getAttributes().get("user"));
      // A consumer or partition still holding seats is not deleted.
      s.merge(new LMStateChangeConsumer(ALICE, false));
      s.merge(new LMStateChangePartition("cad", 0, 0, false));
      assertTrue(s.getConsumers().containsKey(ALICE));
      assertTrue(s.getPartitions().containsKey("cad"));
      // None of these rejected changes reached the listener.
      assertTrue(heard.isEmpty());

      // Seats of an unknown partition still count for the consumer and the total.
      s.merge(new LMStateChangeSeats(ALICE, "nowhere", 1));
      assertEquals(3, s.getCount());
      assertEquals(1, ((LMConsumer)s.getConsumers().get(ALICE)).getPartitionCount("nowhere"));
      assertNull(s.getPartitions().get("nowhere"));
      assertEquals(1, heard.size());
   }
}
