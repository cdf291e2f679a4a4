/*
 * Subscribes to live state changes for a target. The first complete status message moves the
 * request to in progress, which releases waitFor callers, and later messages keep merging into the
 * same LMState. retry restarts the request with a fresh shadow state that collects the new initial
 * status; once that status is complete, the shadow is merged into the existing state so that
 * listeners see only the difference. An unsubscribe reply completes the request, and a status that
 * arrives after that queues an unsubscribe when a shadow state is still pending.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMStateChange;
import com.dormelio.lm.LMStatusMsg;
import com.dormelio.lm.LMSubscribeMsg;
import com.dormelio.lm.LMTarget;
import com.dormelio.lm.LMUnsubscribeMsg;

import java.util.Iterator;

public class LMSubscribeReq extends LMRequest
{
    private static final long SUBSCRIBE_TIMEOUT = 30000;

    private LMTarget target;
    private LMState state = null;
    private LMState newState = null;

    public LMSubscribeReq(LMTarget target)
    {
        this.target = target;
        state = new LMState(target);
        setTimeout(SUBSCRIBE_TIMEOUT);
    }

    public LMTarget getTarget()
    {
        return target;
    }

    public LMState getStatus()
    {
        return state;
    }

    @Override
	public boolean responseExpected()
    {
        return true;
    }

    @Override
	public LMMessage getMessage()
    {
        return new LMSubscribeMsg(getSequence(), target);
    }

    public void retry(LMConnectionMgr mgr)
    {
        restart();
        newState = new LMState(target);
        mgr.queueRequest(this);
    }

    @Override
	public void onStatus(LMStatusMsg msg, Object context)
    {
        LMConnectionMgr mgr = (LMConnectionMgr) context;

        if (isDone())
        {
            // If we have a new retry state, this is something left
            // behind by an old thread, so issue a delete
            if (newState != null)
            {
                LMUnsubscribeReq undo = new LMUnsubscribeReq(target);
                mgr.queueRequest(undo);
                newState = null;
            }
            return;
        }

    	for ( Iterator i = msg.getChanges().iterator(); i.hasNext(); )
    	{
    		LMStateChange chg = (LMStateChange) i.next();
            if (newState != null)
            {
                newState.merge(chg);
            }
            else
            {
                state.merge(chg);
            }
    	}

        // Only the first complete message after sending or a retry gets here, because
        // setInProgress moves the state past SENT; later updates only merge.
        if ((getState() == STATE_SENT) && msg.isComplete())
        {
            if (newState != null)
            {
                state.merge(newState);
                newState = null;
            }
            setInProgress();
        }
    }

    @Override
	public void onUnsubscribe(LMUnsubscribeMsg msg, Object context)
    {
        setComplete();
    }
}
