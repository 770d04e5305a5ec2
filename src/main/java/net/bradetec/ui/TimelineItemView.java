/*
 * Builds the whole row in code in its constructor: a horizontal layout with a wrap-width date
 * column beside a content column that takes the remaining width. The content column stacks the
 * place texts, a frame holding the cover, a hidden grid and a one-line caption editor.
 * Package-visible fields expose the children to the binder, and titleView, subtitleView,
 * placeContainer, singleContainer and cover are only second names for views already held in other
 * fields. Focusing the caption and pressing its action key both call back into the owning
 * TimelineFragment. The binder calls clearState or resetViews before each bind, depending on the
 * row's mode.
 */
package net.bradetec.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.model.SPPartialMoment;
import net.bradetec.util.FontUtils;

/**
 * Timeline row: day and weekday beside the moment, with its place, its cover (or, expanded, a
 * grid of its events), an upload mark and an inline caption editor. TimelineAdapter binds it.
 */
class TimelineItemView extends LinearLayout {
    final TimelineFragment fragment;
    View cover, titleView, subtitleView, placeContainer, singleContainer, backgroundView;
    TextView dayText, weekText, placeName, placeDetail;
    EditText captionEdit;
    ImageView momentImage;
    GridView eventGrid;
    private ImageView uploadIcon;

    TimelineItemView(TimelineFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
        setOrientation(HORIZONTAL);
        // getDimension gives a float that the cast truncates, whereas getDimensionPixelSize
        // rounds; for example, 7.6 px becomes 7 here but would become 8 the other way.
        int space = (int) getResources().getDimension(R.dimen.main_timeline_grid_space);
        int thumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        // The same space value sets the row padding, the gap after the date column, the cover
        // border and the grid spacing.
        setPadding(space, space, space, space);

        LinearLayout dateColumn = new LinearLayout(context);
        dateColumn.setOrientation(VERTICAL);
        dateColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView icon = new ImageView(context);
        icon.setId(R.id.icon);
        dateColumn.addView(icon);
        dayText = createText(context, 18, FontUtils.proximaSemibold());
        weekText = createText(context, 12, FontUtils.proximaLight());
        dateColumn.addView(dayText);
        dateColumn.addView(weekText);
        // These are aliases rather than separate views: anything done through titleView or
        // subtitleView acts on the day and weekday texts.
        titleView = dayText;
        subtitleView = weekText;
        addView(dateColumn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setPadding(space, 0, 0, 0);
        LinearLayout place = new LinearLayout(context);
        place.setOrientation(VERTICAL);
        placeName = createText(context, 15, FontUtils.proximaRegular());
        placeDetail = createText(context, 12, FontUtils.proximaLight());
        place.addView(placeName);
        place.addView(placeDetail);
        placeContainer = place;
        content.addView(place);

        FrameLayout single = new FrameLayout(context);
        backgroundView = new View(context);
        // Both children sit at the frame's top-left. With thumbSize 100 and space 8, a 108x108
        // background lies behind a 100x100 image and shows as an 8 px band along its right and
        // bottom edges.
        single.addView(backgroundView, new FrameLayout.LayoutParams(thumbSize + space, thumbSize + space));
        momentImage = new ImageView(context);
        momentImage.setId(R.id.moment_image);
        momentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        single.addView(momentImage, new FrameLayout.LayoutParams(thumbSize, thumbSize));
        uploadIcon = new ImageView(context);
        // Pinned to the top-right of the frame, which is sized by the larger background view.
        single.addView(uploadIcon, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        singleContainer = single;
        cover = single;
        content.addView(single, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        eventGrid = new GridView(context);
        eventGrid.setId(R.id.moment_grid);
        eventGrid.setHorizontalSpacing(space);
        eventGrid.setVerticalSpacing(space);
        // GONE, so it takes no room in a cover row; when it is shown, its height is fixed by the
        // expand dimension, not by its content.
        eventGrid.setVisibility(GONE);
        content.addView(eventGrid, new LayoutParams(LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.timeline_expand_moment_height)));

        captionEdit = new EditText(context);
        captionEdit.setId(R.id.moment_caption);
        // A null background removes the default EditText underline and its padding, so the caption
        // lines up with the texts above it.
        captionEdit.setBackgroundDrawable(null);
        // A single line makes Enter run the DONE action instead of adding a new line.
        captionEdit.setSingleLine(true);
        captionEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        captionEdit.setTypeface(FontUtils.proximaLight());
        captionEdit.setTextColor(0xFFFFFFFF);
        captionEdit.setTextSize(14);
        // While the caption is edited, list refreshes are held back (commitCaptionEdits ends it).
        captionEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus does nothing here.
                if (hasFocus) {
                    TimelineItemView.this.fragment.setSliderPending(true);
                }
            }
        });
        captionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for any action id and for hardware Enter events alike. Returning true marks
                // the action as handled, so the system's default handling is skipped. This row
                // passes nothing to the fragment.
                TimelineItemView.this.fragment.commitCaptionEdits();
                return true;
            }
        });
        content.addView(captionEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A width of 0 with weight 1 lets the content column fill whatever the date column leaves.
        addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * The size is passed in sp; every text built here is white.
     */
    private static TextView createText(Context context, int size, Typeface typeface) {
        TextView text = new TextView(context);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(size);
        text.setTypeface(typeface);
        return text;
    }

    /** Before an expanded bind: hides what only a single cover row shows. */
    void clearState() {
        // Focus is cleared before the field is hidden, so a hidden editor keeps no focus; the
        // focus listener ignores the loss.
        captionEdit.clearFocus();
        captionEdit.setVisibility(GONE);
        // INVISIBLE rather than GONE, so the place area keeps its height and the grid below does
        // not move up.
        placeContainer.setVisibility(INVISIBLE);
        uploadIcon.setVisibility(GONE);
    }

    /** Before a cover bind: undoes clearState on a recycled row. */
    void resetViews() {
        captionEdit.setVisibility(VISIBLE);
        // Clears the previous cover, so a recycled row shows no old image while the new one loads.
        momentImage.setImageDrawable(null);
    }

    void setMoment(SPPartialMoment moment) {
        captionEdit.setText(moment.getCaption());
    }

    /** A moment not yet fully uploaded gets the upload mark (the error mark over quota). */
    void setUploaded(boolean uploaded) {
        if (uploaded) {
            uploadIcon.setVisibility(GONE);
        } else {
            uploadIcon.setVisibility(VISIBLE);
            // The quota state is read only at bind time; the mark changes only when the row is
            // bound again.
            uploadIcon.setImageResource(MomentStore.getInstance().isQuotaExceeded()
                    ? R.drawable.gridmode_elem_uploading_error : R.drawable.gridmode_elem_upload_icon);
        }
    }

    void resetCaption() {
        captionEdit.setText("");
    }
}
