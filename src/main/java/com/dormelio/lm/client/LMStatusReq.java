/*
 * Runs a one-shot status query for a target. It sends a status request with a 30-second deadline,
 * merges every change from the incoming status messages into a fresh LMState, and completes once a
 * message is marked complete. The accumulated state is read through getStatus after waitComplete
 * returns.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMStatReqMsg;
import com.dormelio.lm.LMStateChange;
import com.dormelio.lm.LMStatusMsg;
import com.dormelio.lm.LMTarget;

import java.util.Iterator;

public class LMStatusReq extends LMRequest
{
    private static final long STATUS_TIMEOUT = 30000;

    private LMState state;

    public LMStatusReq(LMTarget target)
    {
        state = new LMState(target);
        setTimeout(STATUS_TIMEOUT);
    }

    public LMTarget getTarget()
    {
        return state.getTarget();
    }

    public LMState getStatus()
    {
        return  state;
    }

    @Override
	public boolean responseExpected()
    {
        return true;
    }

    @Override
	public LMMessage getMessage()
    {
        return new LMStatReqMsg(getSequence(), getTarget());
    }

    @Override
	public void onStatus(LMStatusMsg msg, Object context)
    {
    	for ( Iterator i = msg.getChanges().iterator(); i.hasNext(); )
    	{
    		LMStateChange chg = (LMStateChange) i.next();
            state.merge(chg);
    	}

    	// Status can span several messages; only the one marked complete wakes the waiters.
    	if (msg.isComplete())
    	{
            setComplete();
    	}
    }
}
