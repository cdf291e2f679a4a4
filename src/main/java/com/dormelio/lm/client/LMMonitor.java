package com.dormelio.lm.client;

import com.dormelio.lm.LMAuthException;
import com.dormelio.lm.LMException;
import com.dormelio.lm.LMInterruptedException;
import com.dormelio.lm.LMLicenseFile;
import com.dormelio.lm.LMTarget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/** Primary interface class to the license server API.
 */
public class LMMonitor
{
    private LMTarget target = null;
    private LMConnectionMgr mgr = null;
    /**
     * Keyed by target and holding the latest subscribe request for it. These requests are renewed
     * on reconnect.
     */
    private HashMap subscriptions = new HashMap();

    /** Resubscribe to all the subscriptions if the manager reconnects.
     */
    private class StateListener implements PropertyChangeListener
    {
        /**
         * Called from changeState, so it runs on the thread that changed the state, normally the
         * manager loop.
         */
        @Override
        public void propertyChange(final PropertyChangeEvent e)
        {
            final int newState;

            newState = ((Integer)e.getNewValue()).intValue();
            // Every entry into STATE_CONNECTED renews all subscriptions, the first connect
            // included.
            if (newState == LMConnectionMgr.STATE_CONNECTED)
            {
                for (final Iterator i = subscriptions.values().iterator(); i.hasNext(); )
                {
                    final LMSubscribeReq req = (LMSubscribeReq)i.next();

                    req.retry(mgr);
                }
            }
        }
    }

    /** Create a client with no pre-defined target.
     * @param serverhost The license server hostname/address.
     * @param port The license server port on the server machine.
     */
    public LMMonitor(final String serverhost, final int port)
    {
        mgr = new LMConnectionMgr(serverhost, port);
        // The listener is registered before start, so the first state changes are not missed.
        mgr.addPropertyChangeListener(LMConnectionMgr.STATE_PROPERTY, new StateListener());
        mgr.start();
    }

    /** Create a monitor with a pre-defined target.
     * @param serverhost The license server hostname/address.
     * @param port The license server port on the server machine.
     * @param lic The target for this monitor.
     */
    public LMMonitor(final String serverhost, final int port, final LMLicenseFile lic)
    {
        target = lic.getTarget();
        // Any mode other than the manager's unauthenticated value makes isAuthenticated true.
        mgr = new LMConnectionMgr(serverhost, port, target, (byte) 2, lic.getExponent(), lic.getModulus());
        mgr.addPropertyChangeListener(LMConnectionMgr.STATE_PROPERTY, new StateListener());
        mgr.start();
    }

    /** Create a monitor with a pre-defined target.
     * @param serverhost The license server hostname/address.
     * @param port The license server port on the server machine.
     * @param target The target for this monitor.
     * @param mod The RSA modulus for the license.
     * @param exp The RSA exponent for the license.
     */
    public LMMonitor(final String serverhost, final int port, final LMTarget target, final BigInteger mod, final BigInteger exp)
    {
        this.target = target;
        // The manager takes the exponent before the modulus, the reverse of this constructor's
        // parameter order.
        mgr = new LMConnectionMgr(serverhost, port, target, (byte) 2, exp, mod);
        mgr.addPropertyChangeListener(LMConnectionMgr.STATE_PROPERTY, new StateListener());
        mgr.start();
    }

    /** Set the heartbeat read timeout.
     * @param secs Timeout in seconds.
     */
    public void setTimeout(final int secs)
    {
        mgr.setTimeout(secs);
    }

    /** Get the target for a single-target client or null for a multi-target client.
     * @return The client target (if set) or null.
     */
    public LMTarget getTarget()
    {
        return target;
    }

    /** Test if the client is connected to the server. While the connection is down the client
     * attempts to reconnect every 10 seconds.
     * @return true if the client is connected to the server. false otherwise.
     */
    public boolean isConnected()
    {
        return mgr.isConnected();
    }

    /** List all known targets from the server.
     * @return A collection of known targets.
     * @throws LMException if an error occurs during the listing.
     */
    public Collection listTargets() throws LMException
    {
        LMListReq req;

        req = new LMListReq();
        // Same pattern for every blocking call: queue, wait, and turn an interrupt into
        // LMInterruptedException.
        mgr.queueRequest(req);
        try
        {
            req.waitFor();
        }
        catch (final InterruptedException ix)
        {
            throw new LMInterruptedException();
        }
        // Throws the failure if the listing failed.
        return req.getTargets();
    }

    /** Get the status for a specific license target.
     * @return current monitored version of the status.
     * @throws LMException if an error occurs during the request.
     * @param target Target The desired target to monitor.
     */
    public LMState getStatus(final LMTarget target) throws LMException
    {
        final LMStatusReq req = new LMStatusReq(target);

        mgr.queueRequest(req);
        try
        {
            req.waitFor();
        }
        catch (final InterruptedException ix)
        {
            throw new LMInterruptedException();
        }
        return req.getStatus();
    }

    /** Subscribe to the status for a specific license target.
     * @return current monitored version of the status.
     * @throws LMException if an error occurs during the request.
     * @param target Target The desired target to monitor.
     * @param listener A listener that will be automatically registered with the returned state. null for no listener.
     */
    public LMState subscribe(final LMTarget target, final LMStateListener listener) throws LMException
    {
        final LMSubscribeReq req = new LMSubscribeReq(target);

        mgr.queueRequest(req);
        try
        {
            req.waitFor();
        }
        catch (final InterruptedException ix)
        {
            throw new LMInterruptedException();
        }

        final LMState state;

        state = req.getStatus();
        // Recorded only after waitFor returns. A second subscribe to the same target replaces the
        // earlier request in the map.
        subscriptions.put(target, req);
        if (listener != null)
        {
            state.addStateListener(listener);
        }
        return state;
    }

    /** Unsubscribe from a target's subscription feed. This will not cause an exception
     * to be thrown.
     * @param target the target to unsubscribe from.
     */
    public void unsubscribe(final LMTarget target)
    {
        // An unknown target is ignored, so no exception is thrown.
        final LMSubscribeReq orig = (LMSubscribeReq)subscriptions.remove(target);

        if (orig == null)
        {
            return;
        }
        // The old request is completed locally. The server is told through a separate request,
        // which is not waited for.
        orig.setComplete();

        final LMUnsubscribeReq req = new LMUnsubscribeReq(target);

        mgr.queueRequest(req);
    }

    /** Create a new partition on this target. This will only succeed during an authenticated connection.
     * @param name The new partition name.
     * @param min The number of reserved seats for the partition.
     * @param max The maximum number of seats allowed for the partition.
     * @throws LMException if an error occurred during partition creation.
     */
    public void createPartition(final String name, final int min, final int max) throws LMException
    {
        // Only the connection mode is checked here, not whether the connection is currently up.
        if (!mgr.isAuthenticated())
        {
            throw new LMAuthException("Partitioning can only be performed over an authenticated connection.");
        }

        LMPartitionReq req;

        req = new LMPartitionAddReq(name, min, max);
        mgr.queueRequest(req);
        try
        {
            req.waitFor();
        }
        catch (final InterruptedException ix)
        {
            throw new LMInterruptedException();
        }
        // Throws the server's failure, if any, after the reply arrives.
        req.check();
    }

    /** Modify an exsiting partition on this target. This will only succeed during an authenticated connection.
     * @param name The partition name.
     * @param min The number of reserved seats for the partition.
     * @param max The maximum number of seats allowed for the partition.
     * @throws LMException if an error occurred during the partition change.
     */
    public void changePartition(final String name, final int min, final int max)
            throws LMException
    {
        if (!mgr.isAuthenticated())
        {
            throw new LMAuthException("Partitioning can only be performed over an authenticated connection.");
        }

        LMPartitionReq req;

        req = new LMPartitionModReq(name, min, max);
        mgr.queueRequest(req);
        try
        {
            req.waitFor();
        }
        catch (final InterruptedException ix)
        {
            throw new LMInterruptedException();
        }
        req.check();
    }

    /** Remove an exsiting partition on this target. This will only succeed during an authenticated connection.
     * @param name The partition name.
     * @throws LMException if an error occurred during partition removal.
     */
    public void deletePartition(final String name) throws LMException
    {
        if (!mgr.isAuthenticated())
        {
            throw new LMAuthException("Partitioning can only be performed over an authenticated connection.");
        }

        LMPartitionReq req;

        req = new LMPartitionDelReq(name);
        mgr.queueRequest(req);
        try
        {
            req.waitFor();
        }
        catch (final InterruptedException ix)
        {
            throw new LMInterruptedException();
        }
        req.check();
    }

    /** Shutdown the client.
     */
    public void shutdown()
    {
        mgr.shutdown();
    }
}
