/*
 * Lets the user pick a shared album from a list fragment, or type a name to create a new one, and
 * returns the choice to the caller. onCreate adds the list fragment under the tag
 * "select_fragment". finishWithResult and the keyboard listener look it up by that tag to read the
 * selected room id or to enable and disable the list. A layout listener keeps keyboardVisible
 * current, and the cancel and accept buttons ignore clicks while it is true.
 */
package net.bradetec.ui.sharepix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.bradetec.R;
import net.bradetec.lib.SLLib;
import net.bradetec.ui.Action;
import net.bradetec.ui.BaseActivity;
import net.bradetec.ui.MenuContainer;
import net.bradetec.ui.TrunxMainMenu;
import net.bradetec.util.FontUtils;

public class SelectSharedpixActivity extends BaseActivity
{

    /**
     * One listener serves the cancel, accept and clear buttons, told apart by view id. Cancel and
     * accept do nothing while keyboardVisible is true; clear works at any time.
     */
    private android.view.View.OnClickListener     clickListener  = new android.view.View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.cancle:
                    if (!keyboardVisible)
                    {
                        // Cancel reports RESULT_CANCELED even when a room is selected in the list.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    break;
                case R.id.accept:
                    if (!keyboardVisible)
                    {
                        Toast toast = Toast.makeText(SelectSharedpixActivity.this, "Done", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
                        toast.show();
                        // The toast appears before the selection is checked, so it shows even when
                        // finishWithResult ends up setting RESULT_CANCELED.
                        finishWithResult();
                    }
                    break;
                case R.id.clear:
                    roomNameEdit.setText("");
                    InputMethodManager inputMethodManager = (InputMethodManager) SelectSharedpixActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    break;
            }

        }
    };

    private MenuContainer                         menuContainer;

    EditText                                      roomNameEdit;

    private View                                  acceptButton;

    private View                                  cancelButton;
    private View                                  clearButton;
    
    boolean                                       creatingRoom   = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_sharedpix_list_view);

        SharepixSelectRoomListFragment fragment = new SharepixSelectRoomListFragment();
        // finishWithResult and registerKeyboardListener find this fragment by the tag
        // "select_fragment", so the tag must match in all three places.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "select_fragment").commit();

        menuContainer = (MenuContainer) this.findViewById(R.id.topContainer);

        // Cancelling from the top menu goes through finishWithResult, so unlike the cancel button
        // it still returns the selected room when there is one.
        menuContainer.setCancleListener(new Action()
        {

            @Override
            public void perform()
            {
                finishWithResult();
            }
        });

        roomNameEdit = (EditText) findViewById(R.id.edit);
        roomNameEdit.setTextSize(15.0F);
        roomNameEdit.setTypeface(FontUtils.proximaLight());
        roomNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // Accepts the IME Done action, or a hardware Enter key, which arrives with
                // actionId 0 and a non-null KeyEvent. Any other action returns false and gets
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == 0 && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {

                    EditText edit = (EditText) v;
                    String roomName = edit.getText().toString();
                    // TextUtils.isEmpty checks only for null or zero length, so a name made only
                    // of spaces still creates a room.
                    if (!TextUtils.isEmpty(roomName))
                    {
                        SLLib.createRoom(roomName);
                        // The dialog is indeterminate and the user can cancel it. The reference is
                        // kept so dismissProgressDialog and onDestroy can close it.
                        progressDialog3 = ProgressDialog.show(SelectSharedpixActivity.this, "", getString(R.string.sharepix_creating_sharedpix_album), true, true);
                    }
                    // The field is cleared and the keyboard hidden whether or not a room was
                    // created. Returning true marks the action as consumed.
                    edit.setText("");
                    InputMethodManager im = (InputMethodManager) SelectSharedpixActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        TextView nameEdit = (TextView) findViewById(R.id.editname);
        nameEdit.setTypeface(FontUtils.proximaRegular());
        nameEdit.setTextSize(18.0F);

        cancelButton = findViewById(R.id.cancle);
        acceptButton = findViewById(R.id.accept);
        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        acceptButton.setOnClickListener(clickListener);

        // This must run after setContentView, because the listener attaches to rootView from the
        // inflated layout. Without a rootView, keyboardVisible stays false.
        registerKeyboardListener();

    }
    /**
     * The global layout listener writes this and the button clicks read it. It is false until a
     * layout pass reports a keyboard.
     */
    boolean keyboardVisible;
    
    ProgressDialog progressDialog3;
    
    protected void dismissProgressDialog()
    {
        if (progressDialog3 != null)
            progressDialog3.dismiss();
    }

    /**
     * Tracks whether the soft keyboard is shown and disables the room list while it is.
     */
    private void registerKeyboardListener()
    {
        final View rootView = findViewById(R.id.rootView);
        if (rootView != null)
        {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Compares the root view height with the height of the visible window frame.
                    // For example, a 1920-pixel root with a visible frame from top 0 to bottom
                    // 1100 gives 820, which is above 100, so the keyboard counts as shown. A
                    // difference of 100 or less counts as hidden.
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootView.getRootView().getHeight();
                    int heightDiff = screenHeight - (r.bottom - r.top);
                    if (heightDiff > 100)
                    {
                        keyboardVisible = true;
                        // The fragment or its list may not exist yet, hence both null checks
                        // before the list is disabled.
                        SharepixSelectRoomListFragment fragment = (SharepixSelectRoomListFragment) SelectSharedpixActivity.this.getSupportFragmentManager().findFragmentByTag(
                                "select_fragment");
                        if (fragment != null)
                        {
                            ListView list = fragment.getRoomListView();
                            if (list != null)
                                list.setEnabled(false);
                        }
                    } else
                    {
                        keyboardVisible = false;
                        SharepixSelectRoomListFragment fragment = (SharepixSelectRoomListFragment) SelectSharedpixActivity.this.getSupportFragmentManager().findFragmentByTag(
                                "select_fragment");
                        if (fragment != null)
                        {
                            ListView list = fragment.getRoomListView();
                            if (list != null)
                                list.setEnabled(true);
                        }
                    }
                }

            }

            );
        }
    }

    public void setMenu(TrunxMainMenu menu)
    {
        menuContainer.show(menu);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open menu. The default back handling runs only when no menu is
        // showing.
        if (menuContainer.isShowing())
        {
            menuContainer.hide();
        } else
        {
            super.onBackPressed();
        }
    }

    /**
     * Hides the soft keyboard from roomNameEdit's window. If that call returns true, it shows the
     * keyboard again for roomNameEdit and returns true; otherwise it returns false and the
     * keyboard stays hidden.
     */
    protected boolean refreshSoftInput()
    {
        InputMethodManager im = (InputMethodManager) SelectSharedpixActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        boolean showed = im.hideSoftInputFromWindow(roomNameEdit.getWindowToken(), 0);
        if (showed)
        {
            im.showSoftInput(roomNameEdit, 0);
            return true;
        }
        return false;
    }

    /**
     * A selected id other than -1 is returned as the "room_id" extra with RESULT_OK, and -1 gives
     * RESULT_CANCELED. If the fragment is missing, no result is set and the activity's default
     * result applies. finish runs in every case.
     */
    protected void finishWithResult()
    {
        SharepixSelectRoomListFragment fragment = (SharepixSelectRoomListFragment) getSupportFragmentManager().findFragmentByTag("select_fragment");
        if (fragment != null)
        {
            int roomId = fragment.getSelectedRoomId();
            if (roomId != -1)
            {
                Intent intent = new Intent();
                intent.putExtra("room_id", roomId);
                setResult(RESULT_OK, intent);
            } else
            {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (progressDialog3 != null)
        {
            progressDialog3.dismiss();
        }
    }

}
