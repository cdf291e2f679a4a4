package com.dormelio.lm.client;

/** License seat acquisition partition.
 */
public class LMPartition
{
    private String name = null;
    private int min = 0;
    /**
     * No default, so it is 0 until set by the constructor.
     */
    private int max;
    private int count;

    /** Create a partition.
     * @param nm The partition name.
     * @param mn The minimum seat count for this partition.
     * @param mx The maximum seat count for this partition.
     */
    LMPartition(final String nm, final int mn, final int mx)
    {
        name = nm;
        min = mn;
        max = mx;
    }

    /** Get the partition name.
     * @return The partition name.
     */
    public String getName()
    {
        return name;
    }

    /** Get the upper limit on simultaneous seat uses from this partition.
     * @return the upper limit on simultaneous seat uses from this partition.
     */
    public int getLimit()
    {
        return max;
    }

    /** Get the minimum reserved seat count for this partition.
     * @return The minimum reserved seat count for this partition.
     */
    public int getReserved()
    {
        return min;
    }

    /** Set the partition limits.
     * @param mn The new minimum limit.
     * @param mx The new maximum limit.
     */
    void setLimits(final int mn, final int mx)
    {
        // Both limits change under one lock. The getters read without locking.
        synchronized (this)
        {
            min = mn;
            max = mx;
        }
    }

    /** Get the seat count used from the partition.
     * @return The seat count used from the partition.
     */
    public int getCount()
    {
        return count;
    }

    /** Change the consumption count for the partition by delta. */
    void adjust(final int delta)
    {
        synchronized (this)
        {
            count += delta;
        }
    }

    /** Get the number of seats available for acquisition for this partition.
     * @return The number of seats available.
     */
    public int getAvailable()
    {
        // Negative results are clamped to zero. For example, max 10 with count 7 gives 3, and with
        // count 12 gives 0.
        final int n = getCount();

        return (max > n) ? (max - n) : 0;
    }

    /** Get a formatted string describing the partition.
     * @return A formatted string describing the partition.
     */
    @Override
    public String toString()
    {
        String str = name + "(" + count + " of " + max + " seats used";

        // The reserved count is shown only when it is positive.
        if (min > 0)
        {
            return str + ", " + min + " reserved)";
        }
        return str + ")";
    }

    /** Test this partition for equality with another object. Another object is
     * equal to this partition if it is also a partition and has the same name,
     * min, and max parameters.
     * @param o The test object.
     * @return true if this object is equal to o. false otherwise.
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
            final LMPartition p = (LMPartition)o;

            // count is left out of both equality and the hash code, so seat usage does not change
            // either one.
            return name.equals(p.name) && (min == p.min) && (max == p.max);
        }
        catch (final ClassCastException ccx)
        {
            return false;
        }
    }

    /** Get a hash code for this partition for use in indexed structures.
     * @return The hash code for this partition.
     */
    @Override
    public int hashCode()
    {
        // XOR of the name hash with both limits, matching the fields used by equals.
        return name.hashCode() ^ min ^ max;
    }
}
