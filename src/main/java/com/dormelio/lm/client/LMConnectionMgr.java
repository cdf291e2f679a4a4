package com.dormelio.lm.client;

import com.dormelio.lm.LMConnection;
import com.dormelio.lm.LMConnectionListener;
import com.dormelio.lm.LMException;
import com.dormelio.lm.LMMessage;
import com.dormelio.lm.LMTarget;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/** Handles the low-level communications with the license server.
 */
public class LMConnectionMgr extends Thread
{
    /** Connection state change property. Values include: {@link LMConnectionMgr#STATE_DISCONNECTED STATE_DISCONNECTED},
     *  {@link LMConnectionMgr#STATE_CONNECTING STATE_CONNECTING}, {@link LMConnectionMgr#STATE_AUTHENTICATING STATE_AUTHENTICATING},
     *  {@link LMConnectionMgr#STATE_LOGIN STATE_LOGIN}, {@link LMConnectionMgr#STATE_CONNECTED STATE_CONNECTED}
     */
    public static final String STATE_PROPERTY = "state";

    /** State value for STATE_PROPERTY - Licensing server connection is down. Commands will not sent. */
    public static final int STATE_DISCONNECTED = 1;

    /** State value for STATE_PROPERTY - Initial connection attempt in progress. Commands will not be sent. */
    public static final int STATE_CONNECTING = 2;

    /** State value for STATE_PROPERTY - Connection made, authentication is in progress. Commands will not be sent. */
    public static final int STATE_AUTHENTICATING = 3;

    /** State value for STATE_PROPERTY - Connection made and authenticated, session initiation in progress. Commands will not be sent. */
    public static final int STATE_LOGIN = 4;

    /** State value for STATE_PROPERTY - Connection made and authenticated, session active and commands can be sent. */
    public static final int STATE_CONNECTED = 5;

    /** State value for STATE_PROPERTY - Connection has failed to establish or authenticate and cannot be made. */
    public static final int STATE_FAILED = 6;

    /**
     * Guarded by its own monitor. queueRequest appends from any thread, and only the run loop
     * removes entries and sends them.
     */
    private LinkedList requestQ = new LinkedList();
    private Selector selector = null;
    private LMConnection connection = null;
    /**
     * Volatile so that a shutdown call from another thread is seen at the top of the next loop
     * pass.
     */
    private volatile boolean running = true;
    /**
     * Requests waiting for a reply, keyed by their Integer sequence. onMsg looks replies up by
     * request id against these keys.
     */
    private HashMap outstanding = new HashMap();
    private String lmHost;
    private int lmPort;
    private LMTarget target;
    private byte mode;

    //- RSA MODULUS FOR CHALLENGE/RESPONSE
    private BigInteger rsaMod = null;

    //- RSA EXPONENT FOR CHALLENGE/RESPONSE
    private BigInteger rsaExp = null;

    private HashMap pubAttrs = null;
    private HashMap privAttrs = null;
    private int state = STATE_DISCONNECTED;
    /**
     * Set after a failed or lost connection, so that repeated retry failures log only the first
     * error.
     */
    private boolean failLogged = false;
    private boolean logConnect = false;
    /**
     * Seconds, -1 until setTimeout is called. The run loop compares it with its own prevTimeout.
     */
    private int timeout = -1;
    private CPropertyChangeSupport cSupport = new CPropertyChangeSupport(this);

    /** Create the connection manager with an authentication license.
     * @param host The License Manager host name.
     * @param port The License manager port.
     * @param lic The license to use for the connection.
     * @param authMode the mode to authenticate with.
     * @param exp The RSA exponent for the license.
     * @param mod The RSA modulus for the license.
     */
    public LMConnectionMgr(final String host, final int port, final LMTarget lic, final byte authMode, final BigInteger exp, final BigInteger mod)
    {
        super("LM Connection Manager");
        lmHost = host;
        lmPort = port;
        target = lic;
        mode = authMode;
        rsaMod = mod;
        rsaExp = exp;
    }

    /** Create an unauthenticated license connection manager
     * @param host The License Manager host name.
     * @param port The License manager port.
     */
    public LMConnectionMgr(final String host, final int port)
    {
        this(host, port, null, UNAUTHENTICATED, null, null);
    }

    /** Test if the connection is authenticated.
     * @return true if the connection is authenticated. false otherwise.
     */
    public boolean isAuthenticated()
    {
        return mode != UNAUTHENTICATED;
    }

    /** Test if the connection is connected and authenticated (if applicable).
     * @return true if the connection is connected and authenticated. false otherwise.
     */
    public boolean isConnected()
    {
        return state == STATE_CONNECTED;
    }

    /** Set the connection timeout delay.
     * @param timeout Connection timeout in seconds.
     */
    public void setTimeout(final int timeout)
    {
        // Read the field once, because the run loop may set it to null at any time.
        Selector s = selector;

        this.timeout = timeout;
        if (s != null)
        {
            // Wakes a blocked select so the loop makes another pass without waiting out
            // CHECK_INTERVAL.
            s.wakeup();
        }
    }

    /** Set the public attributes for connection initiation.
     * @param attributes Public attributes for the login.
     */
    public void setPublicAttributes(final Map attributes)
    {
        // Copied, so later changes to the caller's map are not sent at login. A null map throws
        // NullPointerException.
        pubAttrs = new HashMap(attributes);
    }

    /** Set the private attributes for connection initiation.
     * @param attributes Private attributes for the login.
     */
    public void setPrivateAttributes(final Map attributes)
    {
        privAttrs = new HashMap(attributes);
    }

    /** Register a property change listener with all property events.
     * @param lst The property change listener.
     */
    public void addPropertyChangeListener(final PropertyChangeListener lst)
    {
        cSupport.addPropertyChangeListener(lst);
    }

    /** Register a property change listener for a specific property.
     * @param prop The property to listen for.
     * @param lst The property change listener.
     */
    public void addPropertyChangeListener(final String prop, final PropertyChangeListener lst)
    {
        cSupport.addPropertyChangeListener(prop, lst);
    }

    /** Remove a property change listener from all properties.
     * @param lst The property change listener.
     */
    public void removePropertyChangeListener(final PropertyChangeListener lst)
    {
        cSupport.removePropertyChangeListener(lst);
    }

    /** Remove a property change listener from a specific property.
     * @param prop The property to stop listening for.
     * @param lst The property change listener.
     */
    public void removePropertyChangeListener(final String prop, final PropertyChangeListener lst)
    {
        cSupport.removePropertyChangeListener(prop, lst);
    }

    /** Change the state and fire the change event.
     * @param newState The new state value.
     */
    private void changeState(final int newState)
    {
        final int oldState = state;

        state = newState;
        cSupport.firePropertyChange(STATE_PROPERTY, oldState, newState);
    }

    /** Run the connection management loop. */
    @Override
    public void run()
    {
        // The handshake requests live across loop passes, and only one of them is active at a
        // time.
        LMAuthReq authReq = null;
        LMLoginReq loginReq = null;
        int prevTimeout = -1;

        while (running)
        {
            Selector s;
            LMConnection c;
            InetSocketAddress addr;

            // Every failure path closes the selector and sets it to null, so a fresh one is opened
            // before reconnecting.
            if ((selector == null) || !selector.isOpen())
            {
                try
                {
                    selector = Selector.open();
                }
                catch (final IOException iox)
                {
                    LogSupport.exception(this, "run", iox, true);

                    // Failing to open a selector ends the thread for good, with no retry.
                    return;
                }
            }

            if (connection == null)
            {
                // A new address is built on each attempt, so the host name is resolved again.
                addr = new InetSocketAddress(lmHost, lmPort);

                changeState(STATE_CONNECTING);

                try
                {
                    // Blocks until connected. Only after that does the channel switch to
                    // non-blocking mode for the selector.
                    final SocketChannel chnl = SocketChannel.open(addr);
                    SelectionKey key;

                    // The channel must be non-blocking before register, or register throws
                    // IllegalBlockingModeException.
                    chnl.configureBlocking(false);
                    key = chnl.register(selector, SelectionKey.OP_READ);
                    connection =
                            new LMConnection(key, chnl, new LMConnectionListener()
                            {
                                public void onMessage(final LMConnection c, final LMMessage m)
                                {
                                    onMsg(m);
                                }

                                public void onDisconnect(final LMConnection c)
                                {
                                    onDisc();
                                }
                            });
                    // Resetting this makes the reliability parameters apply to the new connection.
                    prevTimeout = -1;
                    // logConnect remembers that this connect follows a failure, so "restored" is
                    // logged once. Clearing failLogged lets the next failure be logged again.
                    logConnect = failLogged;
                    failLogged = false;
                    // A non-null exponent selects the authenticated handshake: auth request, then
                    // login, and only then STATE_CONNECTED. Without it the connection is usable at
                    // once.
                    if (rsaExp != null)
                    {
                        changeState(STATE_AUTHENTICATING);
                        authReq = new LMAuthReq(target, rsaExp, rsaMod);
                        // Registered before sending so that a fast reply can still be matched in
                        // onMsg.
                        outstanding.put(new Integer(authReq.getSequence()), authReq);

                        final LMMessage msg = authReq.getMessage();

                        connection.send(msg);
                        authReq.setSent();
                    }
                    else
                    {
                        changeState(STATE_CONNECTED);
                        if (logConnect)
                        {
                            logConnect = false;
                            LogSupport.message(this, "run", "Connection to license server restored.");
                        }
                    }
                }
                catch (final Exception x)
                {
                    // Tear down any partial connection and the selector, then sleep RETRY_INTERVAL
                    // (10 s) before the next attempt. Only the first failure in a run of failures
                    // is logged.
                    LMConnection c2;

                    if (!failLogged)
                    {
                        LogSupport.error(this, "run", "Unable to connect to license server " + lmHost + ":" + lmPort
                                + ":\n  " + x + "\n  Will retry"
                                + " in " + (RETRY_INTERVAL / 1000) + " seconds");
                    }
                    c2 = connection;
                    s = selector;
                    changeState(STATE_DISCONNECTED);
                    connection = null;
                    selector = null;
                    failLogged = true;
                    if (c2 != null)
                    {
                        c2.close(false);
                    }
                    try
                    {
                        if (s != null)
                        {
                            s.close();
                        }
                    }
                    catch (final Throwable t)
                    {
                        // ignore
                    }
                    try
                    {
                        Thread.sleep(RETRY_INTERVAL);
                    }
                    catch (final InterruptedException ix)
                    {
                        // An interrupt only cuts the wait short, and the loop retries right away.
                        continue;
                    }
                    continue;
                }
            }

            // Queued requests are sent only in STATE_CONNECTED. In any other state they stay
            // queued until the handshake ends.
            if (state == STATE_CONNECTED)
            {
                // timeout is in seconds. For example, timeout 40 gives disconnect 40000 ms,
                // warning 30000 ms and ping 20000 ms. While both values are -1 nothing is set.
                if (prevTimeout != timeout)
                {
                    final long disc = timeout * 1000;
                    final long warn = (disc * 3) / 4;
                    final long ping = disc / 2;

                    LMConnection.setReliabilityParameters(disc, warn, ping);
                }
                synchronized (requestQ)
                {
                    while (!requestQ.isEmpty())
                    {
                        LMRequest req;
                        LMMessage msg;

                        req = (LMRequest)requestQ.removeFirst();
                        // A request that is already done by its turn is dropped without being
                        // sent.
                        if (!req.isDone())
                        {
                            msg = req.getMessage();
                            connection.send(msg);
                            req.setSent();
                            // Only requests that expect a reply wait in outstanding. The rest
                            // complete as soon as they are sent.
                            if (req.responseExpected())
                            {
                                outstanding.put(new Integer(req.getSequence()), req);
                            }
                            else
                            {
                                req.setComplete();
                            }
                        }
                    }
                }
            }

            try
            {
                // Bounded by CHECK_INTERVAL, so the handshake checks and connection.check run at
                // least once a second even with no traffic.
                selector.select(CHECK_INTERVAL);
            }
            catch (final Throwable t)
            {
                // Any select failure is handled like a lost connection, and the next pass
                // reconnects.
                try
                {
                    s = selector;
                    c = connection;
                    connection = null;
                    selector = null;
                    LogSupport.exception(this, "run", t, true);
                    changeState(STATE_DISCONNECTED);
                    failLogged = true;
                    if (c != null)
                    {
                        c.close(false);
                    }
                    if (s != null)
                    {
                        s.close();
                    }
                    continue;
                }
                catch (final IOException iox)
                {
                    // ignore - reconnect on the next pass
                    continue;
                }
            }

            // Each handled key is removed, or the selector would report it again on the next
            // select.
            final Iterator i = selector.selectedKeys().iterator();

            while (i.hasNext())
            {
                try
                {
                    final SelectionKey k = (SelectionKey)i.next();

                    // Removed before processing: a lost connection closes the selector, and its
                    // key set can no longer be changed after that.
                    i.remove();
                    if (k == connection.getKey())
                    {
                        // A false return tears the connection down. The next pass reconnects.
                        if (!connection.process())
                        {
                            changeState(STATE_DISCONNECTED);
                            s = selector;
                            c = connection;
                            connection = null;
                            selector = null;
                            if (c != null)
                            {
                                c.close(false);
                            }
                            if (s != null)
                            {
                                s.close();
                            }
                            failLogged = true;
                        }
                    }
                }
                catch (final Throwable t)
                {
                    changeState(STATE_DISCONNECTED);
                    s = selector;
                    c = connection;
                    connection = null;
                    selector = null;
                    LogSupport.exception(this, "run", t, true);
                    if (c != null)
                    {
                        c.close(false);
                    }
                    try
                    {
                        if (s != null)
                        {
                            s.close();
                        }
                    }
                    catch (final IOException iox2)
                    {
                        // ignore
                    }
                    // The selector is closed now, so its key set must not be iterated further.
                    break;
                }
            }

            // Drop finished requests from outstanding, whichever way they finished.
            for (final Iterator i1 = outstanding.values().iterator(); i1.hasNext(); )
            {
                final LMRequest req = (LMRequest)i1.next();

                if (req.isDone())
                {
                    i1.remove();
                }
            }

            // When authentication is done, its key encrypts the connection and its unique value
            // goes into the login request. Any LMException here sets STATE_FAILED and ends the
            // thread without retrying.
            if (state == STATE_AUTHENTICATING)
            {
                if (authReq.isDone())
                {
                    try
                    {
                        final byte[] key = authReq.getKey();

                        connection.setEncryptionKey(key);
                        changeState(STATE_LOGIN);
                        loginReq = new LMLoginReq(target, authReq.getUnique(), mode, pubAttrs, privAttrs);
                        // Cleared so the finished auth request is not handled again.
                        authReq = null;
                        outstanding.put(new Integer(loginReq.getSequence()), loginReq);

                        final LMMessage msg = loginReq.getMessage();

                        connection.send(msg);
                        loginReq.setSent();
                    }
                    catch (final LMException lmx)
                    {
                        LogSupport.exception(this, "run", lmx, true);
                        changeState(STATE_FAILED);

                        return;
                    }
                }
            }
            else if (state == STATE_LOGIN)
            {
                // A login failure sets STATE_FAILED but keeps the loop running. In that state no
                // queued requests are sent.
                if (loginReq.isDone())
                {
                    try
                    {
                        loginReq.check();
                        changeState(STATE_CONNECTED);
                        if (logConnect)
                        {
                            LogSupport.message(this, "run", "Connection to license server restored.");
                            logConnect = false;
                        }
                    }
                    catch (final LMException lmx)
                    {
                        LogSupport.exception(this, "run", lmx, true);
                        changeState(STATE_FAILED);
                    }
                    loginReq = null;
                }
            }
            if (connection != null)
            {
                // Runs on every pass, so at least once per CHECK_INTERVAL.
                connection.check();
            }
        }
    }

    /** Handle an incoming message by relaying it to the LMRequest instance waiting for it.
     * @param msg The new message.
     */
    void onMsg(final LMMessage msg)
    {
        try
        {
            // Replies carry the request's sequence as their request id.
            final LMRequest req = (LMRequest)outstanding.get(new Integer(msg.getRequestID()));

            if (req == null)
            {
                LogSupport.error(this, "onMsg", "Received message for unknown request " + msg.getRequestID() + ":\n  " + msg);
            }
            else
            {
                // The message chooses which handler on the request to call. This manager is passed
                // as the context.
                msg.dispatch(req, this);
            }
        }
        catch (final Throwable t)
        {
            // Throwable is caught so that one bad message does not escape into connection
            // processing.
            LogSupport.exception(this, "onMsg", t, true);
        }
    }

    /** Handle a disconnection by requeuing pending requests that are not yet ready. */
    void onDisc()
    {
        // Unfinished requests go back to the head of the queue, so they are resent first after the
        // reconnect. Handshake requests are dropped, because each new connection builds its own.
        // LMReacquireReq requests are also dropped.
        changeState(STATE_DISCONNECTED);
        synchronized (requestQ)
        {
            for (final Iterator i = outstanding.values().iterator(); i.hasNext(); )
            {
                final LMRequest req = (LMRequest)i.next();

                i.remove();
                if (!req.isReady() && !(req instanceof LMAuthReq) && !(req instanceof LMLoginReq)
                        && !(req instanceof LMReacquireReq))
                {
                    // These go ahead of requests queued in the meantime. Their order among
                    // themselves follows HashMap iteration and is not defined.
                    requestQ.addFirst(req);
                }
            }
        }
        connection = null;
        try
        {
            selector.close();
        }
        catch (final IOException iox)
        {
            // ignore
        }
        selector = null;
    }

    /** Stop the connection management loop. */
    public void shutdown()
    {
        // Read once, because the run loop may set the field to null at any time.
        final Selector s = selector;

        // The loop exits at the top of its next pass. wakeup cuts a pending select short.
        running = false;
        if (s != null)
        {
            s.wakeup();
        }
    }

    /** Add a new request to the managed queue. The request is sent by the management loop.
     * @param req The new request.
     */
    public void queueRequest(final LMRequest req)
    {
        final Selector s = selector;

        synchronized (requestQ)
        {
            // Appended at the tail, so requests are sent in the order they were queued.
            requestQ.addLast(req);
        }
        if (s != null)
        {
            s.wakeup();
        }
    }

    //- CONSTANTS

    /** Time between login retries in milliseconds. */
    private static final long RETRY_INTERVAL = 10000;

    /** Check interval in milliseconds. */
    private static final long CHECK_INTERVAL = 1000;

    /** Unauthenticated access mode. */
    private static final byte UNAUTHENTICATED = -1;
}
