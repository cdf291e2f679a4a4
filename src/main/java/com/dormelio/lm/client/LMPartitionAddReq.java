package com.dormelio.lm.client;

import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMPartitionAddMsg;

/** Add a partition request.
 */
public class LMPartitionAddReq extends LMPartitionReq
{
    private int min;
    private int max;

    /** Create a partition definition addition request.
     * @param nm The new partition name.
     * @param min The minimum number of reserved seats.
     * @param max The maximum number of simultaneous seats.
     */
    protected LMPartitionAddReq(final String nm, final int min, final int max)
    {
        // The name is kept by the base request. min and max are used only by the add message.
        super(nm);
        this.min = min;
        this.max = max;
    }

    /** Get the message for the partition addition request.
     * @return The partition addition message.
     */
    @Override
    public LMMessage getMessage()
    {
        // Built fresh on each call with the current sequence.
        return new LMPartitionAddMsg(getSequence(), name, min, max);
    }
}
