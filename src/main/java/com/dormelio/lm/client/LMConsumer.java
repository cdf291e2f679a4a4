package com.dormelio.lm.client;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Consumer declaring itself to the LMClient.
 */
public class LMConsumer
{
    private InetSocketAddress addr;
    private int count;
    private HashMap attributes;
    /**
     * adjust never changes a map once it has been published. It swaps in an altered clone, so a
     * set returned by partitions() does not change while a caller reads it.
     */
    private HashMap perPartition = new HashMap();

    /** Partition count record.
     */
    class Count
    {
        public int count = 0;
    }

    /** Create a consumer record.
     * @param in The connection address.
     * @param attrs The additional application defined attributes.
     */
    LMConsumer(final InetSocketAddress in, final Map attrs)
    {
        addr = in;
        // Copied, so the caller's later changes do not affect equals or hashCode. A null map
        // throws NullPointerException.
        attributes = new HashMap(attrs);
    }

    /** Get the address (user host and incoming port).
     * @return The address (user host and incoming port).
     */
    public InetSocketAddress getAddr()
    {
        return addr;
    }

    /** Get the total number of seats consumed.
     * @return The total number of seats consumed.
     */
    public int getCount()
    {
        return count;
    }

    /** Get all the names partitions with seats.
     * @return The set of partition names.
     */
    public Set partitions()
    {
        return Collections.unmodifiableSet(perPartition.keySet());
    }

    /** Get the number of seats consumed from a particular partition.
     * @param nm The partition name.
     * @return The number of seats consumed from the given partition.
     */
    public int getPartitionCount(final String nm)
    {
        final Count c = (Count)perPartition.get(nm);

        if (c == null)
        {
            return 0;
        }
        return c.count;
    }

    /** Internal routine to change consumption counts.
     * @param part The partition name.
     * @param delta The number of seats acquired or released.
     */
    void adjust(final String part, final int delta)
    {
        // Updates the total and the partition entry together under this object's lock.
        synchronized (this)
        {
            count += delta;
            Count c = (Count)perPartition.get(part);

            // The first use of a partition publishes a clone that holds the new entry.
            if (c == null)
            {
                final HashMap update = (HashMap)perPartition.clone();

                c = new Count();
                update.put(part, c);
                perPartition = update;
            }
            c.count += delta;
            // The entry is removed only when its count reaches exactly zero. For example,
            // adjust("a", 2) then adjust("a", -2) removes "a".
            if (c.count == 0)
            {
                final HashMap update = (HashMap)perPartition.clone();

                update.remove(part);
                perPartition = update;
            }
        }
    }

    /** Get the application defined attributes for this cosnumer.
     * @return The additional application defined attributes.
     */
    public Map getAttributes()
    {
        return Collections.unmodifiableMap(attributes);
    }

    /** Convert the consumer record to a formatted string.
     * @return A formatted string describing this consumer.
     */
    @Override
    public String toString()
    {
        return toString("");
    }

    /** Convert the consumer record to a formatted string.
     * @param prefix Prefix to apply to each line.
     * @return A formatted string describing this consumer.
     */
    public String toString(final String prefix)
    {
        final StringBuffer buf = new StringBuffer(prefix);

        buf.append(addr);
        buf.append(" (");
        buf.append(count);
        buf.append(" seats)\n");
        if (!attributes.isEmpty())
        {
            for (final Iterator i = attributes.keySet().iterator(); i.hasNext(); )
            {
                final String k = (String)i.next();
                // Assumes String keys and values. Any other type throws ClassCastException here.
                final String v = (String)attributes.get(k);

                buf.append(prefix);
                buf.append("    ");
                buf.append(k);
                buf.append('=');
                buf.append(v);
                buf.append("\n");
            }
        }
        return buf.toString();
    }

    /** Test this consumer against another object for equality. An object is equal to
     * this consumer if and only if it is also an LMConsumer instance, has the same
     * address, and the same consumer attributes.
     * @return true if this object is an equal consumer. false otherwise.
     */
    @Override
    public boolean equals(final Object o)
    {
        // The cast lets null through, so null is tested first.
        if (o == null)
        {
            return false;
        }
        try
        {
            // The cast serves as the type test. A non-consumer object ends in the
            // ClassCastException branch.
            final LMConsumer c = (LMConsumer)o;

            if (!addr.equals(c.addr))
            {
                return false;
            }
            return attributes.equals(c.attributes);
        }
        catch (final ClassCastException ccx)
        {
            return false;
        }
    }

    /** Get the hash code for use in indexed structures.
     * @return The hash code for this object. For this implementation the address and attribute
     * hash codes are XORed together to form the code.
     */
    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal consumers hash alike.
        return addr.hashCode() ^ attributes.hashCode();
    }
}
