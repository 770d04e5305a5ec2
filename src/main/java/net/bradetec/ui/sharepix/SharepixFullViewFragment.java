/*
 * Full-screen view of a shared album event. It takes its media index from the host
 * SharepixFullViewActivity and schedules a DownloadScheduler task only when the network is up, the
 * event and index are known and the event has no video file.
 */
package net.bradetec.ui.sharepix;

import android.os.Bundle;
import android.widget.Toast;

import net.bradetec.R;
import net.bradetec.core.cache.DownloadScheduler;
import net.bradetec.core.cache.DownloadTask;
import net.bradetec.model.MemEvent;
import net.bradetec.ui.EventFullViewFragment;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.MediaFiles;

public class SharepixFullViewFragment extends EventFullViewFragment
{
    public static SharepixFullViewFragment newInstance(int offset, MemEvent event)
    {
        
        SharepixFullViewFragment fragment = new SharepixFullViewFragment();
        bindArguments(offset, event, fragment);
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getMediaIndex() 
    {
        // The host must be a SharepixFullViewActivity or the cast fails. When the fragment is
        // detached it returns -1, which blocks requestDownload.
        SharepixFullViewActivity activity = (SharepixFullViewActivity) getActivity();
        if (activity != null)
        {
            int roomId = activity.logoutNone();
            return roomId;
        }
        
        return -1;
    }

    @Override
    protected void requestDownload()
    {
        if (!DateFormatter.isNetworkAvailable(getActivity())) 
        {
            Toast.makeText(getActivity(), getString(R.string.network_is_not_avaliable), Toast.LENGTH_SHORT).show();
            return;
        }
        
        MemEvent event = getEvent();
        int index = getMediaIndex();
        if (event != null && index != -1)
        {
            // An event that already has a video file is skipped entirely, including the base
            // class's requestDownload.
            if (!MediaFiles.hasVideoFile(event))
            {
                DownloadScheduler scheduler = DownloadScheduler.getInstance(this.getActivity());
                scheduler.schedule(new DownloadTask(index, event));

                super.requestDownload();
            }
        }
    }
}
