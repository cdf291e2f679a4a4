/*
 * Callback notified of each change after it has been applied to an LMState.
 */
package com.dormelio.lm.client;

import com.dormelio.lm.LMStateChange;

import java.util.EventListener;

public interface LMStateListener extends EventListener
{
    void targetStatusChanged(LMState state, LMStateChange chg);
}
