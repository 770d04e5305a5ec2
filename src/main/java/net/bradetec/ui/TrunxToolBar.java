/*
 * A toolbar of three image buttons inflated from a layout, where each button's drawable level
 * serves as its enabled flag: a level of 1 or more counts as enabled. Clicks on enabled buttons go
 * to the TutorialCallbacks listener: tag calls onPrevious, share calls onNext and delete calls
 * onFinish. setImageState sets one level on all three buttons. The per-position methods act on the
 * container's children by index.
 */
package net.bradetec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.bradetec.R;

public class TrunxToolBar extends FrameLayout{

	private LinearLayout container;
	private ImageView tagView, shareView, deleteView;
    TutorialCallbacks toolBarListener;

	public TrunxToolBar(Context context) {
		this(context, null);
	}

	public TrunxToolBar(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public TrunxToolBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initViews();
	}

	private void initViews() {
        View.inflate(getContext(), R.layout.trunx_toolbar, this);

        container = (LinearLayout) findViewById(R.id.container);
        tagView = (ImageView) findViewById(R.id.tag);
        shareView = (ImageView) findViewById(R.id.share);
        deleteView = (ImageView) findViewById(R.id.delete);

        tagView.setOnClickListener(buttonClickListener);
        shareView.setOnClickListener(buttonClickListener);
        deleteView.setOnClickListener(buttonClickListener);
    }

	public void setItemClickListener(int position, final OnClickListener listener) {
		// Positions at or past the child count are ignored. The new listener replaces
		// buttonClickListener on that child, so the toolbar listener no longer receives its
		// clicks.
		if (position < container.getChildCount()) {
			container.getChildAt(position).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// an image level of 1 or more marks the button as enabled
					if (((ImageView)v).getDrawable().getLevel() >= 1) {
						if (listener!=null) {
							listener.onClick(v);
						}
					}
				}
			});
		}
	}

	public void setItemVisibility(int position, int visibility) {
		if (position < container.getChildCount()) {
			ImageView view = (ImageView) container.getChildAt(position);
			if(view != null) {
				view.setVisibility(visibility);
			}
		}
	}

	public void setImageState(int state) {
        // Each level is only set when it differs. Example: setImageState(0) puts every button at
        // level 0, so both click paths then ignore taps.
        if (tagView.getDrawable().getLevel() != state) {
            tagView.setImageLevel(state);
        }
        if (shareView.getDrawable().getLevel() != state) {
            shareView.setImageLevel(state);
        }
        if (deleteView.getDrawable().getLevel() != state) {
            deleteView.setImageLevel(state);
        }
	}

    public void setToolBarListener(TutorialCallbacks toolBarListener) {
        this.toolBarListener = toolBarListener;
    }

    OnClickListener buttonClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			ImageView imageView = (ImageView) view;
			int imageState = imageView.getDrawable().getLevel();
			// Level 0 ignores the tap, and a null toolBarListener drops it as well.
			if (imageState >= 1) {
				switch (view.getId()) {
				case R.id.tag:
                    if (toolBarListener != null) {
                        toolBarListener.onPrevious();
                    }
					break;
				case R.id.share:
                    if (toolBarListener != null) {
                        toolBarListener.onNext();
                    }
					break;
				case R.id.delete:
                    if (toolBarListener != null) {
                        toolBarListener.onFinish();
                    }
					break;
				}
			}
		}
	};

}
