/*
 * Implements both SnsInfoListener callbacks as empty methods, so subclasses override only the ones
 * they use.
 */
package net.bradetec;

import net.bradetec.model.SnsInfo;

public class SnsInfoListenerAdapter implements SnsInfoListener
{
    @Override
    public void onSnsInfo(SnsInfo snsInfo)
    {
        
    }

    @Override
    public void onSnsInfoChanged(boolean isSetSns, SnsInfo snsInfo)
    {
        
    }
}
