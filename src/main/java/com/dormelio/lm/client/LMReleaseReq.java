/*
 * Releases one seat without waiting for a reply: it builds a release message under this request's
 * sequence and declares that no response is expected.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMReleaseMsg;
import com.dormelio.lm.LMSeat;

public class LMReleaseReq extends LMRequest
{
    private LMSeat seat;

    public LMReleaseReq(LMSeat seat)
    {
        this.seat = seat;
    }

    @Override
	public LMMessage getMessage()
    {
        return new LMReleaseMsg(getSequence(), seat);
    }

    @Override
	public boolean responseExpected()
    {
        return false;
    }
}
