/*
 * Re-requests a seat that has become invalid. The seat object is shared across retries, and every
 * step runs under this request's monitor so that retry and onGrant see a consistent seat validity.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMGrantMsg;
import com.dormelio.lm.LMSeat;

public class LMReacquireReq extends LMAcquireReq
{
    public LMReacquireReq(LMSeat seat)
    {
        super(seat);
    }

    public LMReacquireReq retry()
    {
        LMReacquireReq req = null;

        synchronized (this)
        {
            // The seat is still invalid, so no grant arrived in time; this request is timed out
            // and a fresh one for the same seat is returned, and null means no retry is needed.
            if (!seat.isValid())
            {
                req = new LMReacquireReq(seat);
                setTimedOut();
            }
        }

        return req;
    }

    @Override
	public void onGrant(final LMGrantMsg msg, final Object context)
    {
        synchronized (this)
        {
            LMSeat s = msg.getLicenseSeat();
            if (!seat.isValid())
            {
                // Revalidates the existing seat object with the granted ID instead of replacing
                // it.
                seat.revalidate(s.getSeatID());
            }
            else
            {
                // The seat became valid meanwhile, so the extra grant is handed back by queueing a
                // release through the connection manager passed as context.
                LMReleaseReq rel = new LMReleaseReq(msg.getLicenseSeat());
                LMConnectionMgr mgr = (LMConnectionMgr) context;
                mgr.queueRequest(rel);
            }
            setComplete();
        }
    }
}
