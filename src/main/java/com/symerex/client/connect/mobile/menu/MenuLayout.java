/*
 * Builds the navigation drawer's content: a list of menu rows made from resource arrays, plus a
 * sign-in button, a switch-user button, a name label and a profile image that show the login
 * state. onFinishInflate finds the child views, sets the sign-in views, wires both buttons, fills
 * the row list and attaches a MenuListAdapter that holds that same list. updateMenu later
 * refreshes the sign-in views, refills the list in place and notifies the adapter. A row click
 * closes the drawer passed to setDrawerLayout and sends the row's index to the hosting
 * BaseMobileActivity. setDrawerLayout must therefore be called before any click, and the context
 * must be that activity.
 */
package com.symerex.client.connect.mobile.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;

public class MenuLayout extends RelativeLayout  {

	ListView menuItemList;
	private Context mContext = null;
	private MenuListAdapter mAdapter;
	/**
	 * Stays -1 until a row is clicked or setSelectedRow accepts a position.
	 */
	private int mSelectedRowIndex = -1;
	private DrawerLayout mDrawerLayout;
	private TextView mSecondaryAuthNameTextView;
	private Button mSignInButton;
	private Button mSwitchUserButton;
	private ImageView mProfileImageView;

	/**
	 * The adapter holds this same list, so fillMenu's clear and refill show up once
	 * notifyDataSetChanged is called.
	 */
	private List<MenuRowItem> menuRowItemList;
	private List<MenuRowItem> bottomMenuRowItemList;

	public MenuLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The context is cast to BaseMobileActivity for selection and login calls, and it is also
		// used to load resources.
		mContext = context;
	}

	public MenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MenuLayout(Context context) {
		super(context);
		mContext = context;
	}

	public void setDrawerLayout(DrawerLayout drawerLayout) {
		mDrawerLayout = drawerLayout;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		menuItemList = (ListView) findViewById(R.id.menu_list);
		mSecondaryAuthNameTextView = (TextView) findViewById(R.id.secondary_auth_id);
		mSignInButton = (Button) findViewById(R.id.sign_in_button);
		mSwitchUserButton = (Button) findViewById(R.id.switch_user_button);
    	mProfileImageView = (ImageView) findViewById(R.id.account_image);

		// In the layout editor preview only the view lookups run; the login state, listeners and
		// menu rows are set up only at runtime.
		if (!isInEditMode()) {
		    menuRowItemList = new ArrayList<MenuRowItem>();
		    updateMenuSignInState();
		    setUpSignInBtnListener();
		    setUpSwitchUserBtnListener();

		    fillMenu();
		    // The adapter is created after fillMenu and keeps a reference to menuRowItemList
		    // rather than its own copy.
		    mAdapter = new MenuListAdapter(mContext, menuRowItemList);
		    menuItemList.setAdapter(mAdapter);

			menuItemList.setOnItemClickListener(clickListener);
		}
	}

	private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// The drawer is closed on every click before the row is handled, so mDrawerLayout must
        	// already be set.
        	mDrawerLayout.closeDrawers();
            if(parent.getId() == R.id.menu_list) {
            	// The id equals the position because MenuListAdapter.getItemId returns the
            	// position. The stored index counts only the rows fillMenu kept: with text rows A,
            	// Media, B, clicking B at position 1 sends index 1.
            	mSelectedRowIndex = menuRowItemList.get((int)id).getIndex();
            	((BaseMobileActivity)mContext).selectItem(mSelectedRowIndex, false);
            } else if(parent.getId() == R.id.bottom_menu_list) {
            	// Bottom-list clicks pass true to selectItem and clear the list's checked state,
            	// so none of its rows stays highlighted.
            	int mSelectedIndex = bottomMenuRowItemList.get((int)id).getIndex();
            	((BaseMobileActivity)mContext).selectItem(mSelectedIndex, true);
            	((ListView)parent).clearChoices();
            }
        }
	};

	public int getSelectedRowIndex() {
		return mSelectedRowIndex;
	}

	public void setSelectedRow(int id) {
		// The id is a position in menuRowItemList. The row's stored index is checked against the
		// adapter count, and a value out of range leaves the checked row and mSelectedRowIndex
		// unchanged.
		int position = menuRowItemList.get(id).getIndex();
		
		ListView listView = (ListView) findViewById(R.id.menu_list);
		
		if (position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		listView.setItemChecked(position, true);
		mSelectedRowIndex = position;
	}

	public void updateMenu() {
		// The sign-in views are refreshed first, then the rows are rebuilt in place, and finally
		// the adapter is told to redraw them.
		updateMenuSignInState();
		fillMenu();
		mAdapter.notifyDataSetChanged();
	}

	private void setUpSignInBtnListener() {
		mSignInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				// After the login sequence the callback redraws the sign-in views from the current
				// login state.
				Login.forceInteractiveLoginSequence((BaseMobileActivity)mContext, new Action0() {
					@Override
					public void call() {
						updateMenuSignInState();
					}
				});
			}
		});
	}

	private void setUpSwitchUserBtnListener() {
		mSwitchUserButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				Login.forceInteractiveLoginSequence((BaseMobileActivity)mContext, new Action0() {
					@Override
					public void call() {
						// After a user switch the auth type picks the view: FACEBOOK gets the
						// secondary-account view, and any other type gets the carrier view.
						if(Login.getAuthType(AppManager.getContext()) == Login.AuthType.FACEBOOK)
						{
							updateMenuWithFacebookInfo();
						}
						else {
							updateMenuWithCarrierInfo();
						}
					}
				});
			}
		});
	}

	/**
	 * Shows a signed-in secondary account. The button is made unclickable, its arrow is removed
	 * and it uses the status colour. The name label shows the display name, or an empty string if
	 * the name is invalid, and a 100 by 100 profile picture is requested.
	 */
	private void updateMenuWithFacebookInfo() {
		mSignInButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mSignInButton.setTextColor(ContextCompat.getColor(mContext, R.color.menu_signin_text_color));
		mSignInButton.setClickable(false);

		String displayName    = Login.getSecondaryAccountDisplayName(mContext);
		Uri profilePictureUri = Login.getSecondaryAccountProfilePictureUri(mContext, 100, 100);

		mSecondaryAuthNameTextView.setVisibility(View.VISIBLE);
		mSecondaryAuthNameTextView.setText(MobiUtil.isValid(displayName) ? displayName : "");

		mSignInButton.setText(mContext.getString(R.string.menu_signed_in));
		mSignInButton.setTextColor(ContextCompat.getColor(mContext, R.color.menu_signin_status_text_color));

		mProfileImageView.setImageURI((profilePictureUri != null) ? profilePictureUri : null);
	}


	private void updateMenuWithCarrierInfo() {
		// The signed-in label is formatted with the carrier name. The name label is hidden and the
		// profile image is cleared, because the carrier login has no picture here.
		mSignInButton.setText(mContext.getString(R.string.menu_signed_in_with_carrier, mContext.getString(R.string.carrier_name)));
		mSignInButton.setClickable(false);
		mSignInButton.setTextColor(ContextCompat.getColor(mContext, R.color.menu_signin_status_text_color));
        mSignInButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		mSecondaryAuthNameTextView.setVisibility(View.GONE);

		mProfileImageView.setImageURI(null);
	}

	private void updateMenuWithAnonymousInfo() {
		mSignInButton.setText(mContext.getString(R.string.menu_sign_in));
		mSignInButton.setClickable(true);
		mSignInButton.setTextColor(ContextCompat.getColor(mContext, R.color.menu_signin_text_color));
        // Only the signed-out state makes the button clickable and puts the arrow drawable in its
        // right-hand slot.
        mSignInButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.signin_arrow),
        		null);

		mSecondaryAuthNameTextView.setVisibility(View.GONE);

		mProfileImageView.setImageURI(null);
	}

	private void updateMenuSignInState() {
		boolean bIsLoggedIn            = Login.isUserLoggedIn(mContext);
		boolean bSecondaryAuthSupported = Login.isFacebookSupported(mContext);

		// update the sign in status label
		if (bIsLoggedIn) {
			// A logged-in user with CARRIER auth gets the carrier view; a logged-in user with any
			// other auth type gets the secondary-account view.
			if (Login.getAuthType(mContext) == Login.AuthType.CARRIER) {
				updateMenuWithCarrierInfo();
			}
			else {
				updateMenuWithFacebookInfo();
			}
		}
		else {
			updateMenuWithAnonymousInfo();
		}

		// only show the Switch User button if secondary auth is supported and the user is logged in
		if (bSecondaryAuthSupported && bIsLoggedIn) {
			mSwitchUserButton.setVisibility(View.VISIBLE);
		}
		else {
			mSwitchUserButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The three arrays are read at the same position i, so menu_row_implemented must be at least
	 * as long as menu_row_array. A missing icon gives resource id -1, which the adapter treats as
	 * having no icon.
	 */
	private void fillMenu() {
        TypedArray menuRowText   = getResources().obtainTypedArray(R.array.menu_row_array);
        TypedArray menuRowIcons  = getResources().obtainTypedArray(R.array.menu_icons_array);
        int[] menuRowImplemented = getResources().getIntArray(R.array.menu_row_implemented);
                        
        menuRowItemList.clear();
        // index counts only the rows that are kept. With text rows Home, Media and Settings, Home
        // gets index 0 and Settings gets index 1.
        int index = 0;
        for (int i = 0; i < menuRowText.length(); i++) {

            // The "Media" row is left out of the menu
            if (!menuRowText.getString(i).equals("Media")) {
                menuRowItemList.add(new MenuRowItem(menuRowIcons.getResourceId(i, -1),
                        menuRowText.getString(i), menuRowImplemented[i], index++));
            }
        }
	}

	@Deprecated
    private void fillBottomMenu() {
        ListView bottomMenuList = (ListView) findViewById(R.id.bottom_menu_list);
        TypedArray bottomMenuIcons   = getResources().obtainTypedArray(R.array.bottom_menu_icons_array);
        TypedArray bottomMenuRowText = getResources().obtainTypedArray(R.array.bottom_menu_row_array);
        int[] bottomMenuVisibility   = getResources().getIntArray(R.array.bottom_menu_row_visibility);
        
        if (bottomMenuRowText.length() > 0) {
            bottomMenuRowItemList = new ArrayList<MenuRowItem>();
            for (int index = 0; index < bottomMenuRowText.length(); index++) {
            	if ("Configuration".equalsIgnoreCase(bottomMenuRowText.getString(index))) {
            		continue;
            	}
            	if (bottomMenuVisibility.length <= index || bottomMenuVisibility[index] != 1) {
            	    continue;
            	}
            	Context context = getContext();
            	MenuRowItem item = new MenuRowItem(
            		(bottomMenuIcons.length() > index && MobiUtil.isValid(bottomMenuIcons.getString(index))) ? bottomMenuIcons.getResourceId(index, -1) : -1,
                    (index == getResources().getInteger(R.integer.bottom_menu_logout_option)) ?
                        (Login.isUserLoggedIn(getContext()) ? context.getString(R.string.action_sign_out) : context.getString(R.string.action_sign_in)) :
                            bottomMenuRowText.getString(index), 1, index);    // Setting isImplemented as 1 for always
            	bottomMenuRowItemList.add(item);
            }
            
            if (!bottomMenuRowItemList.isEmpty()) {
                bottomMenuList.setAdapter(new MenuListAdapter(mContext, bottomMenuRowItemList));
                bottomMenuList.setOnItemClickListener(clickListener);
            }
        }
	}
}
