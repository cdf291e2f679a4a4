package com.dormelio.lm.client;

import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMPartitionDelMsg;

/** Partition delete request.
 */
public class LMPartitionDelReq extends LMPartitionReq
{
    /** Create a partition deletion request.
     * @param nm The partition name being deleted.
     */
    public LMPartitionDelReq(final String nm)
    {
        super(nm);
    }

    /** Get the message for the partition deletion request.
     * @return The partition deletion message.
     */
    @Override
    public LMMessage getMessage()
    {
        // Deletion sends only the partition name.
        return new LMPartitionDelMsg(getSequence(), name);
    }
}
