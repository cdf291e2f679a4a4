package com.dormelio.lm.client;

import com.dormelio.lm.LMDenyMsg;
import com.dormelio.lm.LMLimitMsg;
import com.dormelio.lm.LMLimitReqMsg;
import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMTarget;

/** Get the license limit from the server request.
 */
public class LMLimitReq extends LMRequest
{
    /** Timeout in milliseconds for this limit request. */
    public static final long LIMIT_TIMEOUT = 15000;

    private LMTarget target;
    /**
     * Null selects the message form without a partition. The two-argument constructor never leaves
     * it null.
     */
    private String partition = null;
    /**
     * Stays -1 unless a limit reply arrives. A denial leaves it at -1.
     */
    private int limit = -1;

    /** Create a limit request.
     * @param target The target to get the seat limit for.
     */
    public LMLimitReq(final LMTarget target)
    {
        this.target = target;
        setTimeout(LIMIT_TIMEOUT);
    }

    /** Create a limit request for a partition.
     * @param target The target to get the seat limit for.
     * @param partition The client partition.
     */
    public LMLimitReq(final LMTarget target, final String partition)
    {
        this.target = target;
        // A null partition becomes "", so this constructor always sends the partitioned message
        // form.
        this.partition = (partition == null) ? "" : partition;
        setTimeout(LIMIT_TIMEOUT);
    }

    /** Test if a response is expected for this request. This will always return true since each request
     * must contain a response of some sort, including a timeout.
     * @return Always true.
     */
    @Override
    public boolean responseExpected()
    {
        return true;
    }

    /** Get the message for the request.
     * @return The limit request message.
     */
    @Override
    public LMMessage getMessage()
    {
        if (partition == null)
        {
            return new LMLimitReqMsg(getSequence(), target);
        }
        return new LMLimitReqMsg(getSequence(), target, partition);
    }

    /** Get the seat limit. This will be set after the request completes successfully. Otherwise, it will be -1.
     * @return The seat limit, or -1 if not yet received.
     */
    public int getLimit()
    {
        return limit;
    }

    /** Accept the limit response.
     * @param resp The limit response.
     * @param context The sending connection manager.
     */
    public void onLimit(final LMLimitMsg resp, final Object context)
    {
        // Stored before setComplete, so the value is in place once the request counts as done.
        limit = resp.getLimit();
        setComplete();
    }

    /** Accept the denial reason code.
     * @param resp The denial response.
     * @param context The sending connection manager.
     */
    public void onDeny(final LMDenyMsg resp, final Object context)
    {
        // Keeps the server's reason as the failure.
        setFailed(resp.getReason());
    }
}
