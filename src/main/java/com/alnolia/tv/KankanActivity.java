/*
 * Base activity that hosts a content fragment and sets the window background from poster images.
 * When no poster drawable is cached, it crossfades between two disk-cached bitmaps, then checks
 * the server's poster URLs in the background, evicts changed images and downloads new ones. On the
 * menu key it builds a popup from items added by buildMenu and by each visible BaseFragment, tags
 * each item with its owner and routes clicks back to that owner's onMenuAction. Back presses go to
 * visible BaseFragments first, and touch and generic motion events go to a MenuGesture first.
 */
package com.alnolia.tv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.StartUpPoster;
import com.alnolia.tv.homepage.RootRelativeLayout;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.util.MenuGesture;
import com.alnolia.tv.util.PlayerSettings;
import com.cyvolio.kankan.tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KankanActivity extends FragmentActivity {
	
	private static final Logger LOG = Logger.create(KankanActivity.class.getName());
	
	public RootRelativeLayout rootLayout;
	
	private PopupWindow menuPopup;
	/**
	 * Null when the application already held a poster drawable at onCreate, which makes
	 * toggleBackgroundTransition do nothing.
	 */
	TransitionDrawable backgroundTransition;
	private boolean backgroundFlipped;
	/**
	 * Set to false by toggleMenu when no item was added; nothing in this class sets it back to
	 * true.
	 */
	private boolean menuEnabled = true;
	private boolean touchEnabled = true;

	private MenuGesture touchHandler;

	/**
	 * Filled by onAttachFragment and pruned by getFragments, which drops entries no longer added.
	 */
	private final List<Fragment> attachedFragments = new ArrayList<Fragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LOG.debugFormat("onCreate. [{}]", new Object[] { this.getClass().getSimpleName() });
		setContentView(R.layout.content_frame);
		rootLayout = (RootRelativeLayout) findViewById(R.id.tv_activity_root);
		touchHandler = new MenuGesture(this);



		// Set through setPoster by an earlier onCreate or background download, so later activities
		// reuse it and skip both the disk read and the server check.
		Drawable bgDrawable = ((TVKankanApplication)getApplication()).getPoster();
		if(null != bgDrawable){
			getWindow().setBackgroundDrawable(bgDrawable);
		}else{
			final PlayerSettings settings = PlayerSettings.getInstance(getApplication());
			final String[] detailUrls = settings.getStartUpPosterUrls();
			// Stored URLs are startup, background 1 and background 2, in that order, as saved
			// under startup_poster_key below; any other length counts as nothing stored.
			final boolean hasUrls = (detailUrls != null) && (detailUrls.length == 3);
			Bitmap bmp1 = null, bmp2 = null;
			if (hasUrls) {
				File path;
				path = DiskCacheUtils.findInCache(detailUrls[1],
						ImageLoader.getInstance().getDiskCache());
				if (path != null && path.exists()) {
					bmp1 = BitmapFactory.decodeFile(path.getPath());
				}
				path = DiskCacheUtils.findInCache(detailUrls[2],
						ImageLoader.getInstance().getDiskCache());
				if (path != null && path.exists()) {
					bmp2 = BitmapFactory.decodeFile(path.getPath());
				}
			}

			final boolean bmpNotExist1 = bmp1 == null;
			final boolean bmpNotExist2 = bmp2 == null;
			// Layer 1 prefers bmp1 and layer 0 prefers bmp2, each falling back to the other
			// bitmap. With neither bitmap, both layers hold the default background. For example,
			// only bmp2 present puts bmp2 in both layers and caches it as the poster.
			Drawable[] bgDrawables = new Drawable[2];
			if (bmp1 != null) {
				bgDrawables[1] = new BitmapDrawable(getResources(), bmp1);
				((TVKankanApplication)getApplication()).setPoster(bgDrawables[1]);
				if (bmp2 != null) {
					bgDrawables[0] = new BitmapDrawable(getResources(), bmp2);
				} else {
					bgDrawables[0] = new BitmapDrawable(getResources(), bmp1);
				}
			} else {
				if (bmp2 != null) {
					bgDrawables[0] = new BitmapDrawable(getResources(), bmp2);
					bgDrawables[1] = new BitmapDrawable(getResources(), bmp2);
					((TVKankanApplication)getApplication()).setPoster(bgDrawables[0]);
				} else {
					bgDrawables[0] = getResources().getDrawable(
							R.drawable.activity_background);
					bgDrawables[1] = bgDrawables[0];
				}
			}
			backgroundTransition = new TransitionDrawable(bgDrawables);
			// Layer ids equal the layer indexes, so setDrawableByLayerId(0 or 1) in the download
			// listener replaces the matching layer.
			backgroundTransition.setId(0, 0);
			backgroundTransition.setId(1, 1);
			getWindow().setBackgroundDrawable(backgroundTransition);

			new AsyncTask<Void, Void, StartUpPoster>() {
				@Override
				protected StartUpPoster doInBackground(Void... params) {
					return DataProxy.getInstance().getStartUpPoster();
				}
				@Override
				protected void onPostExecute(StartUpPoster poster) {
					// Runs on the UI thread and uses the URLs and the found/missing flags captured
					// before the request, not a fresh read of the settings.
					if ( poster == null) return;
					
					// 启动页、背景图1、背景图2。三张图如果都相同，则无需替换，否则替换，两张一致，替换一张
					boolean startup_poster_changed = false;
					boolean bmp_changed_1 = false;
					boolean bmp_changed_2 = false;
					if (hasUrls) {
						// Any differing URL is evicted from the disk cache, and the new triple is
						// saved once if at least one of the three differs.
						if (!detailUrls[0].equals(poster.getStartup())) {
							DiskCacheUtils.removeFromCache(detailUrls[0],
									ImageLoader.getInstance().getDiskCache());
							startup_poster_changed = true;
						}

						if (!detailUrls[1].equals(poster.getBg1())) {
							DiskCacheUtils.removeFromCache(detailUrls[1],
									ImageLoader.getInstance().getDiskCache());
							startup_poster_changed = true;
							bmp_changed_1 = true;
						}

						if (!detailUrls[2].equals(poster.getBg2())) {
							DiskCacheUtils.removeFromCache(detailUrls[2],
									ImageLoader.getInstance().getDiskCache());
							startup_poster_changed = true;
							bmp_changed_2 = true;
						}

						if (startup_poster_changed) {
							settings.putString(
									"startup_poster_key",
									new Gson().toJson(new String[] {
											poster.getStartup(),
											poster.getBg1(), poster.getBg2() }));
						}
					} else {
						settings.putString(
								"startup_poster_key",
								new Gson().toJson(new String[] {
										poster.getStartup(),
										poster.getBg1(),
										poster.getBg2() }));
						// With no stored triple, both backgrounds count as changed, so both are
						// downloaded.
						bmp_changed_1 = bmp_changed_2 = true;
					}

					// Downloads run when a background changed or its bitmap was missing from disk.
					// The starting layer is 1 unless background 2 changed. For example, only
					// background 1 changed gives index 1, so its download replaces layer 1 with no
					// transition; both changed gives index 0, so the first completed download
					// fills layer 0.
					if (bmp_changed_1 || bmp_changed_2 || bmpNotExist1 || bmpNotExist2) {
						final int index;
						if (!bmp_changed_2) {
							index = 1;
						} else {
							index = 0;
						}

						ImageLoadingListener backgroundListener = new ImageLoadingListener() {

							// The listener is shared by both downloads, so layer alternates 0, 1
							// per delivered bitmap; for example, index 0 puts the first result in
							// layer 0 and the second in layer 1. Completion order, not request
							// order, decides the layer.
							int layer = index;
							
							@Override
							public void onLoadingCancelled(String imageUri, View loadedView) {

							}

							@Override
							public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View loadedView, Bitmap bitmap) {
								BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
								backgroundTransition.setDrawableByLayerId(layer, drawable);
								
								//背景切换特效
								if(0 == layer){
									toggleBackgroundTransition();
									
									//把图片放入Application的变量中
									((TVKankanApplication)getApplication()).setPoster(drawable);
								}
								layer = (layer + 1) % 2;
							}

							@Override
							public void onLoadingStarted(String imageUri, View loadedView) {

							}
						};
						if (bmp_changed_1 || bmpNotExist1) {
							ImageLoader.getInstance().loadImage(poster.getBg1(), backgroundListener);
						}
						if (bmp_changed_2 || bmpNotExist2) {
							ImageLoader.getInstance().loadImage(poster.getBg2(), backgroundListener);
						}
					}

				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LOG.debugFormat("onResume. [{}]", new Object[] { this.getClass().getSimpleName() });

		com.milevio.agent.Analytics.enableDebug();
		com.milevio.agent.Analytics.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		LOG.debugFormat("onPause. [{}]", new Object[] { this.getClass().getSimpleName() });
		com.milevio.agent.Analytics.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LOG.debugFormat("onStop. [{}]", new Object[] { this.getClass().getSimpleName() });
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		LOG.debugFormat("onRestart. [{}]", new Object[] { this.getClass().getSimpleName() });
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG.debugFormat("onDestroy. [{}]", new Object[] { this.getClass().getSimpleName() });
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LOG.debugFormat("onNewIntent. [{}]", new Object[] { this.getClass().getSimpleName() });
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment source = fragmentManager.findFragmentById(R.id.content_frame);
		// Rebuilds the current content fragment as a new instance of the same class with the new
		// intent's extras, so the fragment re-reads its arguments.
		Fragment target = Fragment.instantiate(this, source.getClass().getName(), intent.getExtras());
		fragmentManager.beginTransaction().replace(R.id.content_frame, target).commit();
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				FragmentManager fragmentManager = getSupportFragmentManager();
				// Up navigation pops a back-stack entry when one exists, otherwise it closes the
				// activity.
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStack();
				} else {
					finish();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Passes the launching intent's extras to the fragment, or null when there is no intent.
	 */
	protected final void showFragment(Class<? extends BaseFragment> fragment) {
		Bundle extras;
		if (getIntent() == null) {
			extras = null;
		} else {
			extras = getIntent().getExtras();
		}
		showFragment(fragment, extras);
	}
	
	protected final void showFragment(Class<? extends BaseFragment> fragment, Bundle extras) {
		LOG.debugFormat("set content fragment. class={}", new Object[] { fragment.getName() });
		Fragment f = Fragment.instantiate(this, fragment.getName(), extras);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Replaces without addToBackStack, so back does not return to the previous content
		// fragment.
		transaction.replace(R.id.content_frame, f);
		transaction.commit();
	}
	
	protected final void openActivity(Class<? extends KankanActivity> activityClass) {
		LOG.debugFormat("open activity. class={}", new Object[] { activityClass.getName() });
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			LOG.infoText("menu keyevent:" + event);
		}
		
		// Only the first press counts (repeat count 0), so holding the key does not toggle the
		// menu repeatedly.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
			
			if (!menuEnabled) {
				return super.onKeyDown(keyCode, event);
			}
			return toggleMenu();
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			 // Visible BaseFragments are asked in attach order, and the first that returns true
			 // from handleBackPress consumes the key; otherwise default back handling runs.
			 List<BaseFragment> list = this.getMenuFragments();
			 Iterator<BaseFragment> it = list.iterator();
			 while(it.hasNext()){
				 BaseFragment frag = it.next();
				 if(frag.handleBackPress()){
					 return true;
				 }
			 }
			return super.onKeyDown(keyCode, event);
			
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public static final class OptionsMenu {
		ArrayList<MenuItem> items = new ArrayList<MenuItem>(5);

		Object tag = null;

		/**
		 * 添加menu选项。
		 * 
		 * @param item
		 */
		public final void addItem(MenuItem item) {
			if (item == null) {
				throw new NullPointerException("");
			}

			if (item.icon == null && item.title == null) {
				throw new NullPointerException(
						"icon and title are all NULL you stupid!");
			}
			// Stamps the menu's current owner onto the item, so a later click can be routed to
			// whoever added it.
			item.tag = tag;
			items.add(item);
		}
	}

	public static final class MenuItem {
		int id;
		Drawable icon;
		String title;
		Object tag = null;
		boolean rightAligned;
		public boolean focusable = true;
		public boolean requestFocus;
		/** A disabled item is listed but can't be clicked. */
		public boolean enabled = true;
		/** Shown in the highlight colour, and in white while focused. */
		public boolean highlighted;

		public MenuItem(int id, Drawable icon, String title) {
			this.id = id;
			this.icon = icon;
			this.title = title;
		}

		/**
		 * The byte argument only selects this overload and its value is never read; every item
		 * built here is right-aligned.
		 */
		public MenuItem(int id, Drawable icon, String title, byte rightAligned) {
			this.id = id;
			this.icon = icon;
			this.title = title;
			this.rightAligned = true;
		}
	}

	/**
	 * The attached fragments still added (support-v4 r7 has no FragmentManager.getFragments()).
	 */
	List<Fragment> getFragments() {
		List<Fragment> list = new ArrayList<Fragment>();
		for (Fragment f : attachedFragments) {
			if (f.isAdded()) {
				list.add(f);
			}
		}
		// Prunes detached fragments from the tracking list, so it holds only fragments that are
		// still added.
		attachedFragments.retainAll(list);
		return list;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		attachedFragments.add(fragment);
	}

	private List<BaseFragment> getMenuFragments(){
		List<BaseFragment> list = new ArrayList<BaseFragment>();
		List<Fragment> fragments = getFragments();
		if(fragments!=null){
			 for (Fragment f : fragments) {
		            if (f instanceof BaseFragment) {
		                if (f.isVisible()) {
		                	list.add((BaseFragment)f);
		                }
		            }
		        }
			 return list;
		}
		return list;
	}
	
	/**
	 * <p>显示或关闭Menu。</p>
	 * <p>依次回调Activity的{@link #buildMenu(OptionsMenu)}和当前可见Fragment的菜单回调，
	 * 由它们给{@link OptionsMenu}对象添加{@link MenuItem}。
	 * 没有任何菜单项时，菜单功能会被关闭。</p>
	 * @return 始终返回true
	 */
	public final boolean toggleMenu() {
		// 菜单已显示，现在要关闭
		if (menuPopup != null && menuPopup.isShowing()) {
			menuPopup.dismiss();
			return true;
		}
		
		// 现在要显示菜单
		View layout = getLayoutInflater().inflate(R.layout.popup_menu, null);
		// 聚焦的菜单
		View menuFocused = null;
		
		OptionsMenu om = new OptionsMenu();
		// The activity's items go first, then each visible BaseFragment's in attach order. The tag
		// is switched before each call so addItem stamps the right owner, then cleared.
		om.tag = this;
		buildMenu(om);
		
		for (Fragment f : getFragments()) {
			if (f instanceof BaseFragment && f.isVisible()) {
				om.tag = f;
				((BaseFragment)f).addMenuItems(om);
			}
		}
		
		om.tag = null;

		if (om.items.size() > 0) {
			LinearLayout menuContainerLeft = (LinearLayout) layout
					.findViewById(R.id.left_menus);
			LinearLayout menuContainerRight = (LinearLayout) layout
					.findViewById(R.id.right_menus);

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.rightMargin = 40;
			
			// 左、右菜单的第一、最后菜单项引用。
			View first = null;
			View last = null;
			View firstRight = null;
			View lastLeft = null;

			// first and lastLeft collect left-side items, firstRight and last collect right-side items;
			// when one side is empty the other side fills in, so focus wraps between the outer
			// ends.
			for (MenuItem m : om.items) {
				View itemLayout = getLayoutInflater().inflate(
						R.layout.menu_item, null);
				ImageView icon = (ImageView) itemLayout.findViewById(R.id.icon);
				TextView title = (TextView) itemLayout.findViewById(R.id.title);
				icon.setImageDrawable(m.icon);
				title.setText(m.title);
				
				if (m.rightAligned) {
					menuContainerRight.addView(itemLayout, lp);
					if (firstRight == null) {
						firstRight = itemLayout;
					}
					last = itemLayout;
				} else {
					menuContainerLeft.addView(itemLayout, lp);
					if (first == null) {
						first = itemLayout;
					}
					lastLeft = itemLayout;
				}

				// The first focusable item gets focus unless a later item sets requestFocus; the
				// last such item wins. For example, with A focusable and B requesting focus, B is
				// focused.
				if (menuFocused == null && m.focusable) {
					menuFocused = itemLayout;
				} else if (m.requestFocus) {
					menuFocused = itemLayout;
				}

				// The MenuItem id becomes the view id, which both the focus wrap and onMenuAction
				// read.
				itemLayout.setId(m.id);
				itemLayout.setTag(m.tag);
				itemLayout.setOnKeyListener(onItemKeyListener);
				itemLayout.setOnClickListener(onItemClickListener);
				itemLayout.setFocusable(m.focusable);
				itemLayout.setEnabled(m.enabled);
				if (m.highlighted) {
					title.setTextColor(getResources().getColorStateList(R.color.menu_item_text_highlighted));
				}
			}
			
			// When one side is empty, the other side's ends stand in, so focus still wraps. For
			// example, with only left items A and B, left from A goes to B and right from B goes
			// to A.
			if (first == null) {
				first = firstRight;
			}

			if (last == null) {
				last = lastLeft;
			}
			
			if (first != null && last != null) {
				first.setNextFocusLeftId(last.getId());
				last.setNextFocusRightId(first.getId());
			}

		} else {
			// An empty menu still shows an empty popup this time, but later menu keys get default
			// handling.
			this.menuEnabled = false;
			menuFocused = null;
		}

		// A focusable popup takes key events, which is why the item key listener handles MENU
		// itself to close it.
		menuPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		menuPopup.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.black_bg));
		menuPopup.getContentView().setFocusableInTouchMode(true);
		menuPopup.setAnimationStyle(R.style.popup_menu_anim);
		menuPopup.showAtLocation(
				(View) getWindow().getDecorView().findViewById(android.R.id.content),
				Gravity.BOTTOM, 0, 0);

		if (menuFocused != null) {
			menuFocused.requestFocus();
		}
		return true;
	}

	/**
	 * <p>
	 * 创建Menu。
	 * </p>
	 * <ol>
	 * <li>只负责创建自己的菜单项。</li>
	 * <li>
	 * 使用{@link OptionsMenu#addItem(MenuItem)}
	 * 添加
	 * {@link MenuItem}
	 * 。</li>
	 * </ol>
	 * 
	 * @param menu
	 */
	public void buildMenu(OptionsMenu menu) {
		// no-op
	}

	private View.OnClickListener onItemClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// Activity-owned items go to this activity's onMenuAction. Fragment-owned items go
			// only to that fragment, and only while it is still added. The popup closes either
			// way.
			Object tag = v.getTag();
			if (tag == null)
				return;

			if (tag == KankanActivity.this) {
				onMenuAction(v.getId());
			}

			List<Fragment> list = KankanActivity.this
					.getFragments();

			for (Fragment f : list) {
				if (f instanceof BaseFragment && f == tag)
					((BaseFragment) f).onMenuAction(v.getId());
			}

			if (menuPopup != null) {
				menuPopup.dismiss();
				// Cleared so the next toggleMenu builds a fresh popup instead of dismissing this
				// one.
				menuPopup = null;
			}
		}
	};

	private View.OnKeyListener onItemKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the first key-down is handled, so key-up and auto-repeat reach the default
			// handling.
			if (event.getAction() != KeyEvent.ACTION_DOWN
					|| event.getRepeatCount() != 0)
				return false;

			boolean consumed = true;

			switch (keyCode) {
			// Enter and center act like a click on the focused item.
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER: {
				Object tag = v.getTag();
				if (tag == null) {
					consumed = false;
					break;
				}

				if (tag == KankanActivity.this) {
					onMenuAction(v.getId());
				}

				List<Fragment> list = KankanActivity.this
						.getFragments();

				for (Fragment f : list) {
					if (f instanceof BaseFragment && f == tag)
						((BaseFragment) f).onMenuAction(v.getId());
				}

				if (menuPopup != null) {
					menuPopup.dismiss();
					menuPopup = null;
				}

				break;
			}

			case KeyEvent.KEYCODE_MENU: {
				if (menuPopup != null) {
					menuPopup.dismiss();
					menuPopup = null;
				}
				// Returns unconsumed after closing the popup, so the key also gets default
				// handling.
				consumed = false;
				break;
			}

			default:
				consumed = false;
				break;
			}
			return consumed;
		}
	};

	public void onMenuAction(int id) {
	}

	/**
	 * Hides the action bar, for content that fills the screen.
	 */
	public final void prepareLayout() {
		findViewById(R.id.action_bar).setVisibility(View.GONE);
	}

	/**
	 * Called when a ChannelFragment is created in this activity; nothing to do by default.
	 */
	public void onChannelFragmentCreated() {
	}


	/**
	 * Each call alternates direction: the first fades from layer 0 to layer 1 over 500 ms, and the
	 * next fades back.
	 */
	protected final void toggleBackgroundTransition(){
		if (backgroundTransition != null) {
			backgroundFlipped = !backgroundFlipped;

			if (backgroundFlipped) {
				backgroundTransition.startTransition(500);
			} else {
				backgroundTransition.reverseTransition(500);
			}
		}
	}
	
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // MenuGesture sees each event first; when it returns true, the views never receive the
        // event.
        if (touchEnabled) {
            if (touchHandler.onTouchEvent(event))
                return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchEnabled) {
            if (touchHandler.onTouchEvent(event))
                return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public final void disableTouch() {
    	// Nothing in this class re-enables touch once it is disabled.
    	touchEnabled = false;
    }
}
