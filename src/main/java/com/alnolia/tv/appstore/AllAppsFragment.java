/*
 * Shows installed apps in a grid backed by AppListManager's shared list, loading it on a
 * background task only when the manager has none yet. Tapping an item launches its intent, counts
 * the open in memory and through AppUsageInfoDao, flags the manager's list for re-sorting and
 * sends an analytics event. A long press records the position and toggles the host activity's
 * options menu, whose items top, untop or uninstall the selected app. After an uninstall,
 * onActivityResult removes the entry if the package is gone and sets reloadOnResume, so the next
 * onResume leaves the edited grid alone.
 */
package com.alnolia.tv.appstore;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.AppUsageInfo;
import com.alnolia.data.local.AppUsageInfoDao;
import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.homepage.apps.AppListManager;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.Logger;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AllAppsFragment extends BaseFragment implements View.OnClickListener {

  private static Logger LOG = Logger.create(AllAppsFragment.class.getName());

  private ProgressBar progressBar;
  private TextView menuTips;
  private GridView gridView;
  private AppsAdapter adapter;
  private List<AppUsageInfo> appInfos;
  private View emptyView;
  private ImageButton reloadButton;
  private LoadAppsTask loadTask;
  /**
   * Last clicked or long-pressed position, 0 by default; it stands in for the grid's selection
   * when none is set and restores the selection when showApps rebuilds the grid.
   */
  private int selectedPosition;
  /**
   * Set after a successful uninstall so that only the next onResume skips both loading and
   * redisplay; that onResume then clears it.
   */
  private boolean reloadOnResume;
  private AppUsageInfoDao usageDao;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appInfos = new ArrayList<AppUsageInfo>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_allapps, container, false);
    progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
    emptyView = view.findViewById(R.id.empty_view);
    emptyView.setVisibility(View.GONE);
    reloadButton = (ImageButton) emptyView.findViewById(R.id.empty_reload);
    reloadButton.setOnClickListener(this);
    reloadButton.setVisibility(View.GONE);
    menuTips = (TextView) view.findViewById(R.id.menu_tips);
    String tips = getResources().getString(R.string.menu_tips_more);
    SpannableString spantips = new SpannableString(tips);
    // Highlights characters 1 to 3 of the tip text, since end index 4 is exclusive, so the string
    // must be at least 4 characters long or setSpan throws.
    spantips.setSpan(new ForegroundColorSpan(getResources()
        .getColor(R.color.menu_tips_highlight)), 1, 4,
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    menuTips.setText(spantips);
    gridView = (GridView) view.findViewById(R.id.allapps_gridview);
    gridView.setOnItemClickListener(clickListener);
    gridView.setOnItemLongClickListener(longClickListener);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (reloadOnResume) {
      reloadOnResume = false;
    } else {
      // A null list means the manager has not loaded yet; otherwise the cached list is shown
      // without starting a background task.
      if (AppListManager.getInstance().getApps() == null) {
        loadApps();
      } else {
        showApps();
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Created here rather than in onCreate; item clicks and menu actions call it, so they rely on
    // the activity having been created.
    usageDao = new AppUsageInfoDao(getActivity());
  }

  @Override
  public void onDestroy() {
    cancelLoad();
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.empty_reload) {
      loadApps();
    }
  }

  private void loadApps() {
    // Cancelling first keeps at most one load task alive, so an older task cannot update the views
    // after a newer one starts.
    cancelLoad();
    loadTask = new LoadAppsTask();
    // Uses the shared thread pool instead of AsyncTask's default serial executor, so the load is
    // not queued behind other serial tasks.
    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void cancelLoad() {
    // cancel(true) may interrupt the worker thread; the reference is cleared only when this call
    // did the cancelling.
    if (loadTask != null && !loadTask.isCancelled()) {
      loadTask.cancel(true);
      loadTask = null;
    }
  }

  private AppUsageInfo getSelectedInfo() {
    // getSelectedItem is null when the grid has no selection, as happens in touch mode, so the
    // remembered position is used instead.
    AppUsageInfo info = gridView == null ? null : (AppUsageInfo) gridView.getSelectedItem();
    if (info == null) {
      info = adapter.getAppInfo(selectedPosition);
    }
    return info;
  }

  private final class LoadAppsTask extends AsyncTask {
    @Override
    protected final void onPreExecute() {
      if (isVisible()) {
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
      }
    }

    @Override
    protected final Object doInBackground(Object... objs) {
      return loadAppList();
    }

    @Override
    protected final void onPostExecute(Object obj) {
      Boolean result = (Boolean) obj;
      // A cancelled task or a hidden fragment skips every view update, including hiding the
      // progress bar. On failure the empty view and the reload button appear, and the button
      // starts a new load.
      if (!isCancelled() && isVisible()) {
        if (result) {
          showApps();
        } else {
          emptyView.setVisibility(View.VISIBLE);
          reloadButton.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Runs on the worker thread and asks the manager to load synchronously only when it has no list
   * yet. It returns true if a list exists afterwards; any exception is logged, a toast is
   * requested and false is returned.
   */
  private boolean loadAppList() {
    boolean result = true;
    try {
      ArrayList<AppUsageInfo> infos = AppListManager.getInstance().getApps();
      if (infos == null) {
        AppListManager.getInstance().loadApps(getActivity());
        infos = AppListManager.getInstance().getApps();
      }
      result = infos != null;
    } catch (Exception e) {
      LOG.logException(e);
      showToast(R.string.get_data_failed, Toast.LENGTH_LONG);
      result = false;
    }
    return result;
  }

  private void showApps() {
    menuTips.setVisibility(View.VISIBLE);
    List<AppUsageInfo> allappInfos = AppListManager.getInstance().getApps();
    if (allappInfos != null) {
      LOG.debugText("所有应用：" + Arrays.toString(allappInfos.toArray()));
      appInfos = allappInfos;
      adapter = new AppsAdapter(getActivity(), appInfos);
      gridView.setAdapter(adapter);
      // Clamps the remembered position into the list: with 5 apps a stored 7 becomes 4 and a
      // negative value becomes 0, while an empty list gives -1.
      int position = selectedPosition < 0 ? 0 : selectedPosition;
      position = position >= appInfos.size() ? appInfos.size() - 1 : position;
      gridView.setSelection(position);
    }
  }

  private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      // Recorded before the menu opens so that addMenuItems and onMenuAction act on the
      // long-pressed app.
      selectedPosition = position;
      FragmentActivity activity = getActivity();
      if (activity instanceof KankanActivity) {
        // The toggle's return value tells the grid whether the long press was consumed; any host
        // other than KankanActivity leaves it unconsumed.
        return ((KankanActivity) activity).toggleMenu();
      } else {
        return false;
      }
    }
  };

  private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Items without a launch intent are ignored entirely, with no position change, no count and
      // no event.
      AppUsageInfo info = appInfos.get(position);
      if (info != null && info.intent != null) {
        selectedPosition = position;
        info.openedTimes++;
        AppListManager.getInstance().sortPending = true; // 将列表置为待排序状态
        usageDao.add1Open(info.packageName);
        HashMap<String, String> appstat = new HashMap<String, String>(1);
        // The event value joins the title and the package, for example Foo/com.example.foo.
        appstat.put("pkgName", info.title + "/" + info.packageName);
        com.milevio.agent.Analytics.onEvent(getActivity(), "launcher_application", appstat);
        try {
          startActivity(info.intent);
        } catch (ActivityNotFoundException e) {
          showAlert("打开失败", "该应用存在问题，打开失败");
        } catch (Exception e) {
          showToast("该应用存在问题，打开失败", Toast.LENGTH_LONG);
        }
      }
    }
  };

  @Override
  public final void addMenuItems(KankanActivity.OptionsMenu menu) {
    AppUsageInfo selectedInfo = getSelectedInfo();
    if (selectedInfo != null) {
      Resources res = getResources();
      // A positive topedTime marks a topped app, so the menu offers untop, and 0 offers top.
      // Uninstall is offered only for non-system apps, and nothing is added when no app is
      // selected.
      if (selectedInfo.topedTime > 0) {
        menu.addItem(new KankanActivity.MenuItem(MENU_ITEM_UNTOP, res.getDrawable(R.drawable.app_menu_untop), res
            .getString(R.string.untop)));
      } else {
        menu.addItem(new KankanActivity.MenuItem(MENU_ITEM_TOP, res.getDrawable(R.drawable.app_menu_top), res
            .getString(R.string.top)));
      }
      if (!selectedInfo.isSystemApp) {
        menu.addItem(new KankanActivity.MenuItem(MENU_ITEM_UNINSTALL, res
            .getDrawable(R.drawable.app_menu_uninstall), res.getString(R.string.uninstall)));
      }
    }
  }

  private static final int MENU_ITEM_UNTOP = 2;
  private static final int MENU_ITEM_TOP = 1;
  private static final int MENU_ITEM_UNINSTALL = 3;

  @Override
  public final void onMenuAction(int actionTag) {
    // Request code 100 must equal the one checked in onActivityResult, or the uninstall result is
    // never handled.
    final int RequestCodeUninstall = 100;
    AppUsageInfo selectedInfo = getSelectedInfo();
    if (selectedInfo != null) {
      HashMap<String, String> appstat = new HashMap<String, String>(1);
      String operation = "null";
      switch (actionTag) {
        case MENU_ITEM_UNTOP:
          // Both top and untop persist through the dao, redraw the grid for the top marker and
          // flag the manager's list; topping stores the current time, which keeps topedTime
          // positive.
          selectedInfo.topedTime = 0;
          usageDao.setAppTopped(selectedInfo.packageName, false);
          adapter.notifyDataSetChanged();
          AppListManager.getInstance().sortPending = true; // 将列表置为待排序状态
          operation = "operation_untop";
          break;
        case MENU_ITEM_TOP:
          selectedInfo.topedTime = System.currentTimeMillis();
          usageDao.setAppTopped(selectedInfo.packageName, true);
          adapter.notifyDataSetChanged();
          AppListManager.getInstance().sortPending = true; // 将列表置为待排序状态
          operation = "operation_top";
          break;
        case MENU_ITEM_UNINSTALL:
          Uri uri = Uri.parse("package:" + selectedInfo.packageName);
          Intent intent = new Intent(Intent.ACTION_DELETE, uri);
          // Starts the platform uninstall screen for the package; the grid changes only when its
          // result comes back.
          startActivityForResult(intent, RequestCodeUninstall);
          operation = "operation_uninstall";
          break;
      }
      // The event is sent for every tag, and an unknown tag reports the literal text null.
      appstat.put("app_operation", operation);
      com.milevio.agent.Analytics.onEvent(getActivity(), "app_operation", appstat);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    final int RequestCodeUninstall = 100;
    if (requestCode == RequestCodeUninstall) {
      // The result code is not read. The app leaves the grid only if its package is no longer
      // installed, so a cancelled uninstall changes nothing, and the selection must still point at
      // the app being uninstalled.
      AppUsageInfo selectedInfo = getSelectedInfo();
      if (selectedInfo != null
          && !AppUtils.isAppInstalled(getActivity(), selectedInfo.packageName)) {
        appInfos.remove(selectedInfo);
        adapter.notifyDataSetChanged();
        // 卸载成功，下次恢复时不重新加载列表
        reloadOnResume = true;
      }
    }
  }
}
