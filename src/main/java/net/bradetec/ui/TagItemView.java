/*
 * Builds one tag cell from an inflated layout and exposes its cover, name, rename field and icon
 * views so TagsAdapter can bind them directly. The cell starts in display mode with the top cover,
 * rename field and right icon hidden. Name text is opaque black and rename text opaque white, both
 * in 15sp light type.
 */
package net.bradetec.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

class TagItemView extends FrameLayout {
    /**
     * TagsAdapter.getView reads these fields directly when binding a tag.
     */
    public ImageView coverView, topCoverView, rightIconView;
    public TextView nameView;
    public EditText renameView;
    final TagsFragment fragment;

    public TagItemView(TagsFragment f, Context context) {
        super(context);
        this.fragment = f;
        View.inflate(context, R.layout.tag_item, this);
        coverView = (ImageView) findViewById(R.id.tagcover);
        topCoverView = (ImageView) findViewById(R.id.tagTopcover);
        topCoverView.setVisibility(View.GONE);
        nameView = (TextView) findViewById(R.id.tagname);
        rightIconView = (ImageView) findViewById(R.id.righticon);
        renameView = (EditText) findViewById(R.id.rename);
        nameView.setTypeface(FontUtils.proximaLight());
        nameView.setTextSize(15);
        nameView.setTextColor(0xFF000000);

        renameView.setTypeface(FontUtils.proximaLight());
        renameView.setTextSize(15);
        renameView.setTextColor(0xFFFFFFFF);
        renameView.setVisibility(View.GONE);
        rightIconView.setVisibility(View.GONE);
    }
}
