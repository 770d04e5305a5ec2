/*
 * Event detail page that resolves the event's location when it is created, and checks network,
 * server presence and the host activity before handing a video download to EventDetailActivity.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.widget.Toast;

import net.bradetec.R;
import net.bradetec.model.MemEvent;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.LocationResolver;

public class EventDetailFragment extends EventFullViewFragment {

    public static EventDetailFragment newInstance(int position, MemEvent event) {
        EventDetailFragment fragment = new EventDetailFragment();
        bindArguments(position, event, fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationResolver.geocodeIfNeeded(getEvent());
    }

    @Override
    protected void requestDownload() {
        if (!DateFormatter.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.network_is_not_avaliable),
                    Toast.LENGTH_SHORT).show();
        } else {
            MemEvent event = getEvent();
            if (event != null && event.isInServer()) {
                EventDetailActivity activity = (EventDetailActivity) getActivity();
                if (activity != null) {
                    activity.downloadVideo(event);
                    super.requestDownload();
                }
            }
        }
    }

}
