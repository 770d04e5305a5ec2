/*
 * Declares callbacks for receiving SnsInfo and for changes to it.
 */
package net.bradetec;

import net.bradetec.model.SnsInfo;

public interface SnsInfoListener
{
    public void onSnsInfo(SnsInfo snsInfo);

    public void onSnsInfoChanged(boolean isSetSns, SnsInfo snsInfo);
}
