/*
 * Lets the user pick an event from the tag grid and opens AvatarCropActivity on that event's
 * image. When the image file is not on the device, the fragment downloads it first.
 * onEventSelected looks for a local file, first at the optimised path and then at the event's
 * valid major path. If neither exists, requestMajorImage starts a download, remembers the event in
 * mPendingEvent and shows a cancellable progress dialog. When onMediaReady later receives the
 * event's major media, it closes the dialog and runs the selection again. The MomentStore listener
 * added in onCreate is removed in onDestroy.
 */
package net.bradetec.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import net.bradetec.R;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.model.TagDetail;
import net.bradetec.ui.tag.TagGridEventsListFragmentBase;
import net.bradetec.util.DateFormatter;

public class ChooseAvatarGalleryFragment extends TagGridEventsListFragmentBase {
    ProgressDialog mProgressDialog;
    MemEvent mPendingEvent;
    private AvatarGalleryCallback mListener;

    public ChooseAvatarGalleryFragment() {
        mListener = new AvatarGalleryCallback(this);
    }

    /**
     * Builds the fragment with a "mode" argument of 0 and a "tag_DATA" TagDetail made from fixed
     * values.
     */
    public static ChooseAvatarGalleryFragment readLayoutMetrics() {
        ChooseAvatarGalleryFragment fragment = new ChooseAvatarGalleryFragment();
        Bundle b = new Bundle();
        b.putInt("mode", 0);
        b.putParcelable("tag_DATA",
                TagDetail.createInstance(0L, "", 0, "", 2));
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeMomentListener in onDestroy; keep both in step.
        MomentStore.getInstance().addMomentListener(mListener);
    }

    @Override
    protected void onEventSelected(MemEvent event) {
        if (event != null) {
            String displayedPath = OptizePitctureHelper.getInstance()
                    .getFileOptimizePath(event.getHash(),
                            event.getMajorMedia().mime);
            File majorMediaFile = new File(displayedPath);
            if (majorMediaFile.exists() && majorMediaFile.isFile()) {
                Intent intent = new Intent(getActivity()
                        .getApplicationContext(),
                        AvatarCropActivity.class);
                intent.putExtra("ExtraStartParam_MemEvent", event);
                intent.setExtrasClassLoader(MemMedia.class.getClassLoader());
                intent.setExtrasClassLoader(MemEvent.class.getClassLoader());
                intent.putExtra("data_type", "data_event");
                getActivity().startActivityForResult(intent, 0);
            } else {
                // Try get major file.
                String majorFilePath = event.getValidMajorPath();
                // With no optimised file and no major path, the selection is dropped without any
                // message or download.
                if (TextUtils.isEmpty(majorFilePath)) {
                    return;
                }
                File f = new File(majorFilePath);
                if (f.exists() && f.isFile()) {
                    Intent intent = new Intent(getActivity()
                            .getApplicationContext(),
                            AvatarCropActivity.class);
                    intent.putExtra("ExtraStartParam_MemEvent",
                            event);
                    intent.setExtrasClassLoader(MemMedia.class
                            .getClassLoader());
                    intent.setExtrasClassLoader(MemEvent.class
                            .getClassLoader());
                    intent.putExtra("data_type", "data_event");
                    getActivity().startActivityForResult(intent, 0);
                } else {
                    // time to download the image.
                    requestMajorImage(event);
                }
            }
        }

    }

    private void requestMajorImage(MemEvent event) {
        // Offline, only a long toast is shown and nothing is downloaded. A download also starts
        // only for events with isInServer; otherwise nothing happens.
        if (!DateFormatter.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(),
                    getString(R.string.network_is_not_avaliable),
                    Toast.LENGTH_LONG).show();
        } else {
            if (event != null && event.isInServer()) {
                SLLib.downloadMajorImage(
                        event.getTime(),
                        event.getHash(),
                        OptizePitctureHelper.getInstance()
                                .getLongerScreenSide(),
                        OptizePitctureHelper.getInstance()
                                .getShorterScreenSide(),
                        OptizePitctureHelper.getInstance()
                                .getLongerScreenSide(),
                        OptizePitctureHelper.getInstance()
                                .getShorterScreenSide());

                // The pending event is stored before the dialog appears, so onMediaReady can match
                // the arriving media against it.
                mPendingEvent = event;
                startLoadingAll();
            }
        }

    }

    /**
     * Ignores any media unless a download is pending and the media is a major media item belonging
     * to the pending event. It closes the dialog and clears the pending event before retrying
     * onEventSelected, so a retry that still finds no file can start a fresh request.
     */
    void onMediaReady(MemMedia media) {
        if (mPendingEvent != null) {
            if (media != null && media.isMajor() && mPendingEvent.containsMedia(media)) {
                MemEvent event = mPendingEvent;
                initSlider();
                mPendingEvent = null;
                onEventSelected(event);
            }
        }
    }

    /**
     * Dismisses and forgets any open progress dialog. It is used after a download completes and on
     * destroy.
     */
    private void initSlider() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The dialog is indeterminate and cancellable. If the user cancels, the dismiss listener
     * clears mPendingEvent, so a later download result is ignored.
     */
    private void startLoadingAll() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialog.show(getActivity(), "", "Downloading...", true, true);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                // The identity check stops the dismissal of an older dialog, such as the one
                // replaced just above, from clearing the state of the current one.
                if (dialog == mProgressDialog) {
                    mProgressDialog = null;
                    mPendingEvent = null;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        initSlider();
        mPendingEvent = null;
        MomentStore.getInstance().removeMomentListener(mListener);
    }
}
