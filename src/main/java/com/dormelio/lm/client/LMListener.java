package com.dormelio.lm.client;

import com.dormelio.lm.LMException;
import com.dormelio.lm.LMSeat;

/** License callback interface.
 */
public interface LMListener
{
    /** Handle a successful license grant.
     * @param seat The new seat grant.
     */
    void lmGrant(LMSeat seat);

    /** Handle a failure to grant a license.
     * @param x The exception indicating the reason for license denial.
     */
    void lmDeny(LMException x);
}
