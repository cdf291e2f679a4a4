/*
 * Base request whose lifecycle is a byte state that rises from queued through sent and in progress
 * to complete, failed or timed out. Subclasses supply the outgoing message and say whether a reply
 * is expected. Message handlers move the state through the setters, which run under the request's
 * monitor and notify one waiter. waitFor blocks until the request is in progress or later, and
 * waitComplete blocks until it is complete or later; both turn into a timeout once the deadline
 * passes. Sequence numbers come from one counter shared by every request and guarded by its own
 * lock.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMException;
import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMMessageHandlerAdapter;
import com.dormelio.lm.LMTimeoutException;

public abstract class LMRequest extends LMMessageHandlerAdapter
{
    /**
     * Shared by all request types; it is read and incremented only inside nextSequence, under
     * seqLock.
     */
    private static int nextID = 1;
    private static Object seqLock = new Object();

    /**
     * The values are ordered so that isReady, isDone and isFailed can test with >=, and any added
     * state must keep that order.
     */
    public static final byte STATE_QUEUED = 1;
    public static final byte STATE_SENT = 2;
    public static final byte STATE_IN_PROGRESS = 3;
    public static final byte STATE_COMPLETE = 4;
    public static final byte STATE_FAILED = 5;
    public static final byte STATE_TIMEOUT = 6;

    private int sequence;
    private byte state;

    protected LMException reason;

    /**
     * Absolute deadline in epoch milliseconds; Long.MAX_VALUE means wait without limit.
     */
    protected long timeoutAt = Long.MAX_VALUE;


    protected LMRequest()
    {
        sequence = nextSequence();
        state = STATE_QUEUED;
    }

    /**
     * Gives the request a new sequence and puts it back in the queued state for resending;
     * timeoutAt and reason keep their current values.
     */
    protected void restart()
    {
        sequence = nextSequence();
        state = STATE_QUEUED;
    }

    public int getSequence()
    {
        return sequence;
    }

    /**
     * The deadline is fixed at call time, so when this is called from a constructor the clock
     * starts at construction. For example, a delay of 20000 at time T gives timeoutAt = T + 20000,
     * and a negative delay removes the limit.
     */
    protected void setTimeout(long delay)
    {
        if (delay < 0)
        {
            timeoutAt = Long.MAX_VALUE;
        }
        else
        {
            timeoutAt = System.currentTimeMillis() + delay;
        }
    }

    public abstract LMMessage getMessage();

    public byte waitFor()
        throws InterruptedException
    {
        synchronized (this)
        {
            try
            {
                // The condition is rechecked after every wake because a timed wait can return
                // before the state changes. Once the deadline passes, setTimedOut sets the timeout
                // state, which satisfies isReady and ends the loop.
                while (!isReady())
                {
                    long delay = timeoutAt - System.currentTimeMillis();
                    if (delay <= 0)
                    {
                        setTimedOut();
                    }
                    else
                    {
                        wait(delay);
                    }
                }
            }
            catch (InterruptedException ix)
            {
                // An interrupt that arrives after completion is swallowed and the complete state
                // is returned; otherwise the request is marked timed out before the interrupt
                // propagates.
                if (state != STATE_COMPLETE)
                {
                    setTimedOut();
                    throw ix;
                }
            }
        }
        return state;
    }

    /**
     * Works like waitFor but waits for complete, failed or timeout, so a request that is only in
     * progress keeps the caller waiting.
     */
    public byte waitComplete()
        throws InterruptedException
    {
        synchronized (this)
        {
            try
            {
                while (!isDone())
                {
                    long delay = timeoutAt - System.currentTimeMillis();
                    if (delay <= 0)
                    {
                        setTimedOut();
                    }
                    else
                    {
                        wait(delay);
                    }
                }
            }
            catch (InterruptedException ix)
            {
                if (state != STATE_COMPLETE)
                {
                    setTimedOut();
                    throw ix;
                }
            }
        }
        return state;
    }

    public abstract boolean responseExpected();

    public byte getState()
    {
        return state;
    }

    public boolean isReady()
    {
        return state >= STATE_IN_PROGRESS;
    }

    public boolean isDone()
    {
        return state >= STATE_COMPLETE;
    }

    /**
     * True for both the failed and the timeout states.
     */
    public boolean isFailed()
    {
        return state >= STATE_FAILED;
    }

    public void setSent()
    {
        synchronized(this)
        {
            state = STATE_SENT;
        }
    }

    public void setInProgress()
    {
        synchronized(this)
        {
            state = STATE_IN_PROGRESS;
            reason = null;
            // Wakes one thread blocked in waitFor or waitComplete on this request.
            notify();
        }
    }

    public void setComplete()
    {
        synchronized(this)
        {
            state = STATE_COMPLETE;
            reason = null;
            notify();
        }
    }

    public void setFailed(LMException reason)
    {
        synchronized(this)
        {
            this.reason = reason;
            state = STATE_FAILED;
            notify();
        }
    }

    /**
     * Unlike the other setters this does not notify; in this class it is called by the waiting
     * thread itself when its deadline has passed.
     */
    protected void setTimedOut()
    {
        synchronized(this)
        {
            state = STATE_TIMEOUT;
            reason = new LMTimeoutException();
        }
    }

    /**
     * Numbers start at 1 and grow by one for each construction or restart; past Integer.MAX_VALUE
     * the increment wraps to negative values.
     */
    private static int nextSequence()
    {
        int seq;

        synchronized(seqLock)
        {
            seq = nextID++;
        }

        return seq;
    }
}
