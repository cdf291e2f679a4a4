/*
 * Base for partition requests. Each one sets a 20-second deadline when it is constructed and
 * expects a response. A response without an exception completes the request, and any other
 * response fails it with that exception, which check() then rethrows to the caller.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMException;
import com.dormelio.lm.LMResponseMsg;

public abstract class LMPartitionReq extends LMRequest
{
    private static final long PARTITION_TIMEOUT = 20000;

    protected String name;

    protected LMPartitionReq(String nm)
    {
        name = nm;
        setTimeout(PARTITION_TIMEOUT);
    }

    @Override
	public boolean responseExpected()
    {
        return true;
    }

    @Override
	public void onResponse(LMResponseMsg msg, Object context)
    {
        if (msg.getException() == LMException.NONE)
        {
            setComplete();
        }
        else
        {
            setFailed(msg.getException());
        }
    }

    public void check()
        throws LMException
    {
        // reason is set only by setFailed or setTimedOut and is cleared on completion, so a
        // successfully completed request passes without throwing.
        if (reason != null)
        {
            throw reason;
        }
    }
}
