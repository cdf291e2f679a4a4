package com.dormelio.lm.client;

import com.dormelio.lm.LMException;
import com.dormelio.lm.LMListMsg;
import com.dormelio.lm.LMListReqMsg;
import com.dormelio.lm.LMMessage;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** List all known targets known to the server request.
 */
public class LMListReq extends LMRequest
{
    /** Timeout in milliseconds for this listing. */
    private static final long LIST_TIMEOUT = 15000;

    /**
     * Grows across several list messages until one of them is marked complete.
     */
    private LinkedList targets = new LinkedList();

    /** Create a listing request.
     */
    public LMListReq()
    {
        setTimeout(LIST_TIMEOUT);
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
     * @return The listing request message.
     */
    @Override
    public LMMessage getMessage()
    {
        return new LMListReqMsg(getSequence());
    }

    /** Get the list of targets received so far.
     * @return An unmodifiable list of the targets.
     * @throws LMException if the request failed.
     */
    public List getTargets() throws LMException
    {
        // reason holds the failure recorded by the base class.
        if (reason != null)
        {
            throw reason;
        }
        // A view of the live list, so it can still grow if it is read before the request
        // completes.
        return Collections.unmodifiableList(targets);
    }

    /** Accept the list of targets.
     * @param msg The list message to append.
     * @param context The sending connection manager.
     */
    public void onList(final LMListMsg msg, final Object context)
    {
        targets.addAll(msg.getTargets());
        // A listing may span several messages. Only the one flagged complete finishes the request.
        if (msg.isComplete())
        {
            setComplete();
        }
    }
}
