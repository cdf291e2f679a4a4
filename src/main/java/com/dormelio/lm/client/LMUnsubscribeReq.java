/*
 * Sends an unsubscribe message for one target, numbered with this request's sequence, and declares
 * that no response is expected.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMTarget;
import com.dormelio.lm.LMUnsubscribeMsg;

public class LMUnsubscribeReq extends LMRequest
{
    private LMTarget target;

    public LMUnsubscribeReq(LMTarget target)
    {
        this.target = target;
    }

    @Override
	public boolean responseExpected()
    {
        return false;
    }

    @Override
	public LMMessage getMessage()
    {
        return new LMUnsubscribeMsg(getSequence(), target);
    }
}
