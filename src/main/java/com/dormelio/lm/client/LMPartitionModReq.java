/*
 * Builds a partition modification message that carries the partition name and its min and max
 * limits, numbered with this request's sequence.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMPartitionModMsg;

public class LMPartitionModReq extends LMPartitionReq
{
    private int min;
    private int max;

    protected LMPartitionModReq(String nm, int min, int max)
    {
        super(nm);

        this.min = min;
        this.max = max;
    }

    @Override
	public LMMessage getMessage()
    {
        return new LMPartitionModMsg(getSequence(), name, min, max);
    }
}
