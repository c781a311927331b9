package com.symerex.client.connect.mobile.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.mobile.R;

import java.util.List;

/**
 * Turns MenuRowItems into drawer rows. A row with text inflates a cell with a title and an icon; a
 * row with empty text becomes a full-width image. A row that isn't implemented takes every touch
 * and plays a coming-soon fade instead of acting. A row titled "Media" opens an installed app, or
 * a web page if the app is missing. The list is held by reference, so changes made by its owner
 * appear after notifyDataSetChanged. The context must be an Activity, because it is cast to one
 * for the UI-thread run and the Flow calls.
 */
public class MenuListAdapter extends BaseAdapter {
	
	private List<MenuRowItem> mRowItems;
	private Context mContext;
	
	private LayoutInflater inflater = null;

	public MenuListAdapter(Context context, List<MenuRowItem> menuRowItemList) {
		super();
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The caller's list is stored as given, so MenuLayout's in-place refills reach this
		// adapter.
		mRowItems = menuRowItemList;
	}

	public MenuListAdapter(Context context, TypedArray menuRowText,
			TypedArray menuRowIcons) {
		super();
		mContext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mRowItems.size();
	}

	@Override
	public Object getItem(int position) {
		MenuRowItem item = mRowItems.get(position);
		// Returns the same thing getView uses to draw the row: the text, or the image resource id
		// when the text is empty.
		return !item.getText().isEmpty() ? item.getText() : item.getResourceId();
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id; MenuLayout's click listener uses the id to index its own
		// row list.
		return position;
	}

	private void setComingSoon(final View view) {
		((Activity) mContext).runOnUiThread(new Runnable() {

			public void run() {
				final TextView comingSoonText = (TextView) view.findViewById(R.id.cell_txt_comingsoon);
				final TextView menuText       = (TextView) view.findViewById(R.id.cell_edit_screen);

				AlphaAnimation startAnim = new AlphaAnimation(1.0f, 0.0f);
				final AlphaAnimation endAnim   = new AlphaAnimation(0.0f, 1.0f);
				startAnim.setDuration(2000);
				endAnim.setDuration(2000);

				startAnim.setFillAfter(true);
				endAnim.setFillAfter(true);
				comingSoonText.setVisibility(View.VISIBLE);
				comingSoonText.startAnimation(startAnim);

				startAnim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						comingSoonText.setText(mContext.getResources()
								.getString(R.string.coming_soon));
						menuText.startAnimation(endAnim);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						comingSoonText.setVisibility(View.GONE);
					}
				});
			}

		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuRowItem item = mRowItems.get(position);
		
		View v;
		
		if (!item.getText().isEmpty()) {

			// convertView is not reused, so every call inflates a new cell.
			v = inflater.inflate(R.layout.menu_list_cell, null);

			if (v != null) {
				TextView txtTitle = (TextView) v.findViewById(R.id.cell_edit_screen);
				txtTitle.setText(item.getText());

				ImageView imgIcon = (ImageView) v.findViewById(R.id.cell_icon_screen);

				if (item.getResourceId() != -1) {
					imgIcon.setImageDrawable(mContext.getResources().getDrawable(item.getResourceId()));
				} else {
					// With no icon (-1), the icon view is narrowed to menu_empty_icon_width
					// instead of being given a drawable.
					imgIcon.getLayoutParams().width =
							mContext.getResources().getDimensionPixelSize(R.dimen.menu_empty_icon_width);
				}
				// Cells in the bottom list get the bottom-menu text style; other lists keep the
				// style from the layout.
				if (parent.getId() == R.id.bottom_menu_list) {
				    txtTitle.setTextAppearance(mContext, R.style.Menu_BottomCellTextScreen);
				}

				if (!item.isImplemented()) {
					v.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View view, MotionEvent event) {
							// The animation runs only on ACTION_UP, but returning true takes every
							// touch event on the row, so the row never acts as a normal click.
							if ((event.getActionMasked() == MotionEvent.ACTION_UP)) {
								setComingSoon(view);
							}
							return true;
						}
					});
				} else if (item.getText().equals("Media")) {
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String mediaPkgName = "com.symerex.connect.mymedia";
                            // If the package is installed, its launch intent is opened through
                            // Flow; otherwise a web page is opened instead.
                            if(appInstalledOrNot(mediaPkgName)) {
                                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mediaPkgName);
                                Flow.goToExternal((Activity) mContext, intent, 0);
                            } else {
                                // Launch Web page
                                Flow.goToExternal((Activity) mContext, "http://media-stage.example:1059/android/connect-media-android/");
                            }
						}
					});
				}

			}
		
		} else {
			// A row with empty text is drawn as an image of its resource id, filling the parent's
			// width.
			v = new ImageView(mContext);
			((ImageView) v).setImageDrawable(mContext.getResources().getDrawable(item.getResourceId()));
			AbsListView.LayoutParams params = 
					new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			v.setLayoutParams(params);
		}
		
		return v;
	}

	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed;
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, and
			// that exception becomes the false result.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
}
