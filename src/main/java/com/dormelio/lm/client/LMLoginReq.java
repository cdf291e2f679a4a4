package com.dormelio.lm.client;

import com.dormelio.lm.LMException;
import com.dormelio.lm.LMLoginMsg;
import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMResponseMsg;
import com.dormelio.lm.LMTarget;

import java.math.BigInteger;
import java.util.Map;

/** Session login request for a license server connection. This also sends the global attribute maps.
 */
public class LMLoginReq extends LMRequest
{
    private LMTarget target;
    private BigInteger unique;
    private byte mode;
    private Map publicMap;
    private Map privateMap;

    /** Session access request.
     * @param t The initial license target for the session.
     * @param unique The unique value obtained during authentication.
     * @param mode The session mode.
     * @param pub The public global attribute map.
     * @param priv The private global attribute map.
     */
    public LMLoginReq(final LMTarget t, final BigInteger unique, final byte mode, final Map pub, final Map priv)
    {
        target = t;
        this.unique = unique;
        this.mode = mode;

        // Stored by reference. Either map is null if its attributes were never set on the manager.
        publicMap = pub;
        privateMap = priv;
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
     * @return The login message for this request.
     */
    @Override
    public LMMessage getMessage()
    {
        // The sequence is also the key this request is filed under in the manager's outstanding
        // map.
        return new LMLoginMsg(getSequence(), unique, mode, publicMap, privateMap);
    }

    /** Check for errors. This will throw an exception if an error has occurred.
     * @throws LMException if an error occurred with this request.
     */
    public void check() throws LMException
    {
        // The manager calls this once the request is done. The stored failure is thrown unchanged.
        if (reason != null)
        {
            throw reason;
        }
    }

    /** Accept a response reporting an error or LMException.NONE for success.
     * @param msg The response message.
     * @param context The sending connection manager.
     */
    public void onResponse(final LMResponseMsg msg, final Object context)
    {
        // LMException.NONE marks success and is compared by identity.
        if (msg.getException() != LMException.NONE)
        {
            setFailed(msg.getException());
        }
        else
        {
            setComplete();
        }
    }
}
