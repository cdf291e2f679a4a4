/*
 * Keeps a client-side mirror of one target's licensing state: the seat limit, the seats in use,
 * partitions and consumers. Changes arrive either as single LMStateChange objects dispatched to
 * the inner ChangeHandler, or as a whole other LMState whose difference is worked out and replayed
 * through the same handler. Handler methods add or remove map entries by copying the map and
 * swapping the reference, while seat counts and partition limits are changed in place on the
 * stored objects. Every applied change is then passed to the registered listeners outside the
 * lock.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMChangeHandler;
import com.dormelio.lm.LMStateChange;
import com.dormelio.lm.LMStateChangeConsumer;
import com.dormelio.lm.LMStateChangePartition;
import com.dormelio.lm.LMStateChangeSeats;
import com.dormelio.lm.LMStateChangeTargetDef;
import com.dormelio.lm.LMTarget;
import com.dormelio.util.log.LogSupport;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class LMState
{
    private LMTarget target = null;
    /**
     * Seat limit from the latest target definition.
     */
    private int limit = 0;
    /**
     * Running total of every seat delta applied by adjustSeats, including seats held outside any
     * partition.
     */
    private int count = 0;
    private Date expiry = null;

    /**
     * Maps a consumer socket address to its LMConsumer; adding or removing an entry swaps in a
     * modified copy, so an iterator over the old map is not disturbed.
     */
    private HashMap consumers = new HashMap();
    /**
     * Maps a partition name to its LMPartition, replaced by a copy on insertion or removal in the
     * same way as consumers.
     */
    private HashMap partitions = new HashMap();

    private ChangeHandler handler = new ChangeHandler();

    /**
     * Holds LMStateListener entries; the list is copied on every change so that fireStateChanged
     * can iterate it without locking.
     */
    private LinkedList listeners = new LinkedList();

    /**
     * Applies single changes to the enclosing state. Each method locks the handler, not the
     * LMState, and fires the change only after leaving the lock.
     */
    class ChangeHandler implements LMChangeHandler
    {
        public void setTargetDefinition(int count, java.util.Date expiry)
        {
            synchronized (this)
            {
                LMState.this.limit = count;
            }
            fireStateChanged(new LMStateChangeTargetDef(count, expiry));
        }

        public void addConsumer(
            InetSocketAddress addr,
            Map attrs
        )
        {
            synchronized(this)
            {
                // A duplicate address is logged and ignored, and no change is fired.
                if (consumers.containsKey(addr))
                {
                    LogSupport.error
                    (
                        this, "addConsumer",
                        "Synchronization error: processing add for existing consumer: " +
                            addr
                    );
                    return;
                }

                // Build a new consumers table based on the current table
                HashMap update = (HashMap) consumers.clone();
                update.put(addr, new LMConsumer(addr, attrs));

                // Replace the existing table with the updated one.
                consumers = update;
            }
            fireStateChanged(new LMStateChangeConsumer(addr, attrs, true));
        }

        public void delConsumer(InetSocketAddress addr)
        {
            synchronized(this)
            {
                // Build a new consumers table based on the current table
                HashMap update = (HashMap) consumers.clone();
                LMConsumer c = (LMConsumer) update.remove(addr);

                // An unknown address is logged and nothing is fired; the unmodified consumers
                // table stays because the copy is discarded.
                if (c == null)
                {
                    LogSupport.error
                    (
                        this, "delConsumer",
                        "Synchronized error: processing delete for non-existent consumer: " +
                            addr
                    );
                    return;
                }

                // A consumer must hold zero seats before it can be deleted, which is why merge
                // releases its seats first; on refusal the copy is discarded and nothing is fired.
                if (c.getCount() != 0)
                {
                    LogSupport.error
                    (
                        this, "delConsumer",
                        "Sequence error: processing delete for consumer " + addr +
                            " while it still holds " +  c.getCount() + " license seats."
                    );
                    return;
                }

                // Replace the existing table with the updated one.
                consumers = update;
            }
            fireStateChanged(new LMStateChangeConsumer(addr, false));
        }

        /**
         * For an existing name the limits are changed in place without copying the table, and a
         * new name is added through a copied table; in both cases an add change is fired.
         */
        public void addPartition(String nm, int min, int max)
        {
            synchronized(this)
            {
                if (partitions.containsKey(nm))
                {
                    LMPartition p = (LMPartition) partitions.get(nm);
                    p.setLimits(min, max);
                }
                else
                {
                    // Build a new partitions table based on the current table
                    HashMap update = (HashMap) partitions.clone();
                    update.put(nm, new LMPartition(nm, min, max));

                    // Replace the existing table with the updated one.
                    partitions = update;
                }
            }
            fireStateChanged(new LMStateChangePartition(nm, min, max, true));
        }

        public void delPartition(String nm)
        {
            synchronized(this)
            {
                // Build a new partitions table based on the current table
                HashMap update = (HashMap) partitions.clone();
                LMPartition p = (LMPartition) update.remove(nm);

                // An unknown name is logged and nothing is fired.
                if (p == null)
                {
                    LogSupport.error
                    (
                        this, "delPartition",
                        "Synchronized error: processing delete for non-existent partition: " +
                            nm
                    );
                    return;
                }

                // Deletion requires the partition to hold zero seats; merge releases every
                // consumer's seats in it first.
                if (p.getCount() != 0)
                {
                    LogSupport.error
                    (
                        this, "delPartition",
                        "Sequence error: processing delete for partition " + nm +
                            " while it still holds " +  p.getCount() + " license seats."
                    );
                    return;
                }

                // Replace the existing table with the updated one.
                partitions = update;
            }
            fireStateChanged(new LMStateChangePartition(nm, 0, 0, false));
        }

        /**
         * Applies delta, positive to take seats and negative to release them, to the consumer, its
         * partition and the total. An empty partition name means seats outside any partition, so
         * no partition is touched. An unknown consumer aborts with nothing changed or fired, while
         * an unknown partition is logged but the consumer and the total are still adjusted. For
         * example, a delta of -2 in partition A lowers A's count, the consumer's count for A and
         * the total by 2 each.
         */
        public void adjustSeats
            (InetSocketAddress addr, String part, int delta)
        {
            synchronized(this)
            {
                LMConsumer c = (LMConsumer) consumers.get(addr);
                LMPartition p = null;
                if (c == null)
                {
                    LogSupport.error
                    (
                        this, "adjustSeats",
                        "Synchronization error: seat adjustment for non-existent consumer: " +
                            addr
                    );
                    return;
                }

                if (!"".equals(part))
                {
                    p = (LMPartition) partitions.get(part);
                    if (p == null)
                    {
                        LogSupport.error
                        (
                            this, "adjustSeats",
                            "Synchronization error: seat adjustment in non-existent partition: " +
                                part
                        );
                    }
                    else
                    {
                        p.adjust(delta);
                    }
                }
                c.adjust(part, delta);
                count += delta;
            }
            fireStateChanged(new LMStateChangeSeats(addr, part, delta));
        }
    }

    public LMState(LMTarget target)
    {
        this.target = target;
    }

    public LMTarget getTarget()
    {
        return target;
    }

    public int getCount()
    {
        return count;
    }

    public int getLimit()
    {
        return limit;
    }

    public Date getExpiry()
    {
        return expiry;
    }

    /**
     * Read-only view of the map current at call time; later additions or removals swap the map and
     * are not seen, while in-place count and limit changes are.
     */
    public Map getPartitions()
    {
        return Collections.unmodifiableMap(partitions);
    }

    public Map getConsumers()
    {
        return Collections.unmodifiableMap(consumers);
    }

    /**
     * Adds a listener once, ignoring one already present by equals; this locks the LMState, which
     * is a different monitor from the handler's.
     */
    public void addStateListener(LMStateListener lst)
    {
        synchronized(this)
        {
            if (!listeners.contains(lst))
            {
                // Build a new listeners list based on the current list
                LinkedList copy = (LinkedList) listeners.clone();
                copy.add(lst);

                // Replace the existing list with the new list.
                listeners = copy;
            }
        }
    }

    /**
     * The copy is kept only when the listener was present.
     */
    public void removeStateListener(LMStateListener lst)
    {
        synchronized(this)
        {
            // Build a new listeners list based on the current list
            LinkedList copy = (LinkedList) listeners.clone();
            if (copy.remove(lst))
            {
                // Replace the existing list with the new list.
                listeners = copy;
            }
        }
    }

    /**
     * Iterates the list reference current at entry, so listeners added or removed during firing
     * take effect from the next change. Any exception or error from one listener is logged and the
     * remaining listeners are still called.
     */
    protected void fireStateChanged(LMStateChange chg)
    {
        for (Iterator i=listeners.iterator(); i.hasNext(); )
        {
            LMStateListener lst = (LMStateListener) i.next();
            try
            {
                lst.targetStatusChanged(this, chg);
            }
            catch (Throwable t)
            {
                LogSupport.exception(this, "fireStateChanged", t, true);
            }
        }
    }

    /**
     * The change dispatches itself to the matching handler method.
     */
    void merge(LMStateChange chg)
    {
        chg.dispatch(handler);
    }

    /**
     * Brings this state in line with another state, issuing the
     * corresponding changes through the change handler.
     */
    void merge(LMState other)
    {
        // Check if the state limits have changed
        if ( (other.limit != limit) || (other.expiry != expiry) )
        {
            handler.setTargetDefinition(other.limit, other.expiry);
        }

        // Process changes to partitions for added or changed structure
        LinkedList del = new LinkedList();
        // Partitions are added before consumers so that the seat adjustments below find their
        // partitions in the table. A new name, or one whose LMPartition is not equal, goes through
        // addPartition with reserved as min and limit as max.
        for (Iterator i=other.partitions.values().iterator(); i.hasNext(); )
        {
            LMPartition np = (LMPartition) i.next();
            LMPartition op = (LMPartition) partitions.get(np.getName());

            // Do we have an existing partition with this name
            if ((op == null) || (!np.equals(op)))
            {
                handler.addPartition
                    (np.getName(), np.getReserved(), np.getLimit());
            }
        }

        // Process changes to consumers for added or changed structure or membership
        for (Iterator i=other.consumers.values().iterator(); i.hasNext(); )
        {
            // A consumer not yet known is added and each positive partition count is replayed as a
            // seat take; for example, 3 seats in A and 0 in B yield one +3 adjustment for A.
            LMConsumer nc = (LMConsumer) i.next();
            LMConsumer oc = (LMConsumer) consumers.get(nc.getAddr());

            // Do we have a matching consumer?
            if (oc == null)
            {
                // This is a new consumer that we have never seen before
                handler.addConsumer(nc.getAddr(), nc.getAttributes());

                // Now adjust all memberships in the new consumer
                for
                (
                    Iterator pi = nc.partitions().iterator();
                    pi.hasNext();
                )
                {
                    String p = (String) pi.next();
                    int nCnt = nc.getPartitionCount(p);

                    if (nCnt > 0)
                    {
                        handler.adjustSeats(nc.getAddr(), p, nCnt);
                    }
                }
            }

            // If structures do not match add and delete consumer and memberships
            else
            {
                // When the structures differ, every seat the consumer holds is released so that
                // delConsumer accepts the deletion, and the consumer is then added again with its
                // new attributes. The partition names are copied before iterating, so adjustments
                // that change the consumer's own set cannot disturb the loop.
                if (!nc.equals(oc))
                {
                    // There are differences between old and new.
                    // Delete and re-add the consumer.

                    // Remove all existing memberships
                    HashSet parts = new HashSet(oc.partitions());
                    Iterator s;
                    for
                    (
                        s = parts.iterator();
                        s.hasNext();
                    )
                    {
                        String p = (String) s.next();
                        int cnt = oc.getPartitionCount(p);
                        handler.adjustSeats(oc.getAddr(), p, -cnt);
                    }

                    // Delete and re-add consumer
                    handler.delConsumer(oc.getAddr());
                    handler.addConsumer(nc.getAddr(), nc.getAttributes());
                }

                // Then adjust membership of this consumer. A re-added consumer holds no seats yet,
                // so it gets all of its new seats.
                {
                    Set ncp = nc.partitions();
                    Set ocp = oc.partitions();
                    Iterator pi;

                    // Now adjust all memberships in the new consumer
                    for
                    (
                        pi = ncp.iterator();
                        pi.hasNext();
                    )
                    {
                        // For a consumer whose structure matches, a count for A going from 2 to 5
                        // gives +3, and a partition B with 4 seats present only in the old
                        // consumer is handled by the second loop with -4.
                        String p = (String) pi.next();
                        int oCnt = oc.getPartitionCount(p);
                        int nCnt = nc.getPartitionCount(p);
                        if (oCnt != nCnt)
                        {
                            handler.adjustSeats(nc.getAddr(), p, nCnt - oCnt);
                        }
                    }

                    // Release the seats of partitions where the consumer holds none now
                    for (pi = ocp.iterator(); pi.hasNext(); )
                    {
                        String p = (String) pi.next();
                        if (!ncp.contains(p))
                        {
                            handler.adjustSeats(oc.getAddr(), p, -oc.getPartitionCount(p));
                        }
                    }
                }
            }
        }

        // Process existing consumers for deletion
        for (Iterator i=consumers.values().iterator(); i.hasNext(); )
        {
            LMConsumer c = (LMConsumer) i.next();
            // Missing consumers are collected first and deleted in a separate pass.
            if (!other.consumers.containsKey(c.getAddr()))
            {
                del.add(c);
            }
        }

        // Now process the deletion of the consumers
        for (Iterator i=del.iterator(); i.hasNext(); )
        {
            LMConsumer c = (LMConsumer) i.next();
            InetSocketAddress addr = c.getAddr();

            // Remove all existing memberships
            HashSet parts = new HashSet(c.partitions());
            Iterator pi;
            for
            (
                pi = parts.iterator();
                pi.hasNext();
            )
            {
                // Releasing every seat first brings the consumer's count to zero, which
                // delConsumer requires.
                String p = (String) pi.next();
                int cnt = c.getPartitionCount(p);
                handler.adjustSeats(addr, p, -cnt);
            }

            // Now delete the consumer
            handler.delConsumer(addr);
            // Empties del so that the same list can collect partitions next.
            i.remove();
        }

        // Process existing partitions for deletion
        for (Iterator i=partitions.values().iterator(); i.hasNext(); )
        {
            LMPartition p = (LMPartition) i.next();
            // Partitions are removed after consumers, so only seats held by surviving consumers
            // remain to be released.
            if (!other.partitions.containsKey(p.getName()))
            {
                del.add(p);
            }
        }

        // Now process the deletion of the partitions
        for (Iterator i=del.iterator(); i.hasNext(); )
        {
            LMPartition p = (LMPartition) i.next();
            String pName = p.getName();

            // Remove all memberships in this partition
            if (p.getCount() > 0)
            {
                for (Iterator ci=consumers.values().iterator(); ci.hasNext(); )
                {
                    LMConsumer c = (LMConsumer) ci.next();
                    int cnt = c.getPartitionCount(pName);
                    if (cnt != 0)
                    {
                        handler.adjustSeats(c.getAddr(), pName, -cnt);
                    }
                }
            }

            // Now delete the partition
            handler.delPartition(pName);
            i.remove();
        }
    }

    @Override
	public String toString()
    {
        return toString("");
    }

    /**
     * Writes the target, then count over limit, then the partitions and consumers, with every line
     * started by prefix; for example, 3 seats used of 10 gives "  3/10 seats used.".
     */
    public String toString(String prefix)
    {
        StringBuffer buf = new StringBuffer();

        buf.append(prefix);
        buf.append(target);
        buf.append("\n");

        buf.append(prefix);
        buf.append("  ");
        buf.append(count);
        buf.append("/");
        buf.append(limit);
        buf.append(" seats used.\n");

        if (!partitions.isEmpty())
        {
            buf.append(prefix);
            buf.append("  Partitions:\n");
            for (Iterator i=partitions.values().iterator(); i.hasNext(); )
            {
                LMPartition p = (LMPartition) i.next();
                buf.append(prefix);
                buf.append("    ");
                buf.append(p);
                buf.append("\n");
            }
        }

        if (!consumers.isEmpty())
        {
            buf.append(prefix);
            buf.append("  Consumers:\n");
            for (Iterator i=consumers.values().iterator(); i.hasNext(); )
            {
                LMConsumer c = (LMConsumer) i.next();
                buf.append(c.toString(prefix + "    "));
            }
        }

        return buf.toString();
    }
}
