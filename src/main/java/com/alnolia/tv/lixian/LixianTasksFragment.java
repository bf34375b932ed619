/*
 * Shows a paged grid of tasks, either the full list or the children of one BT task passed in as
 * the "bttask" argument. Pages come from a LixianTaskLoader and are appended to one shared list.
 * updateState acts as a small state machine over LOADING, TASKS and ERROR, and switches between
 * the loading bar, error panel, empty text and grid. Reaching the end of the grid requests the
 * next page at offset tasks.size(). The options menu toggles a multi-select mode for deleting to
 * trash, sets or removes a privacy password, and reloads. Clicking a BT task opens a nested copy
 * of this fragment, and clicking a normal video task fetches play URLs and launches the player.
 */
package com.alnolia.tv.lixian;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.tv.KankanActivity;
import com.alnolia.tv.player.PlayerLauncher;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.widget.ScrollEndDetector;
import com.alnolia.tv.widget.SimpleItemSelectedListener;
import com.cyvolio.common.lixian.XLLX_TASKRESPSTATUS;
import com.cyvolio.common.lixian.XLLixianBtTask;
import com.cyvolio.common.lixian.XLLixianFileType;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianUtil;
import com.cyvolio.common.yunbo.XLYB_PLAYINFO;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

public class LixianTasksFragment extends LixianHostFragment implements
        View.OnClickListener, LixianTaskLoader.LoadCallback {

    static final Logger log = Logger.getLogger(LixianTasksFragment.class.getName());

    /**
     * 同时列表数量
     */
    private static int pageSize;

    TaskAdapter adapter;
    /**
     * Null means nothing has loaded yet: onResume then starts the first page, and reload sets it
     * back to null so the next page starts a fresh list.
     */
    List<XLLixianTask> tasks;
    GridView gridView;
    LixianManager service;
    LixianItemView focusedItem;

    boolean actionMode;
    ProgressDialog progressDialog;
    private ProgressBar loadingBar;
    private View errorView;
    private TextView errorText;
    private View tasksView;
    private TextView emptyView;

    Handler handler;
    LixianTaskLoader loader;
    /**
     * Set by reload so that, once the grid is rebuilt, getView puts the focus highlight back on
     * selectedPosition; cleared when the user selects an item.
     */
    boolean pendingSelection;
    XLLixianTask pendingTask;

    XLLixianBtTask btTask;
    /**
     * -1 until an item is selected; passed to gridView.setSelection every time the TASKS state is
     * shown.
     */
    int selectedPosition = -1;
    /**
     * Starts null, so the first updateState call is never skipped by its equality check.
     */
    private LoadState state;

    private int errorCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a column count of 4 this gives 40, the page size passed to requestTasks.
        pageSize = getResources().getInteger(R.integer.lixian_column_count) * 10;


        service = LixianManager.getInstance();
        // reinitIfNeeded is only called when a manager instance exists.
        if (service != null) {
            service.reinitIfNeeded();
        }
        handler = new Handler();
        if (getArguments() != null) {
            // The argument is present only when this fragment was opened by clicking a BT task in
            // another instance.
            btTask = (XLLixianBtTask) getArguments().getSerializable("bttask");
        }

        // A nested list gets its own loader scoped to the parent BT task; the top-level list takes
        // LixianManager's loader, so onStart can reuse tasks that loader already holds.
        if (hasBtTask()) {
            loader = new LixianTaskLoader();
            loader.setParentTask(btTask);
        } else {
            loader = service.getTaskLoader();
        }

        // loaderListener stays registered until onDestroy and only shows a toast.
        // The fragment itself is attached and detached in onStart and onStop.
        loader.addListener(loaderListener);
        adapter = new TaskAdapter();
        progressDialog = new ProgressDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_lixian_tasks, container, false);

        loadingBar = (ProgressBar) root.findViewById(R.id.pb_loading);
        emptyView = (TextView) root.findViewById(R.id.tv_empty);
        gridView = (GridView) root.findViewById(R.id.gv_list);
        gridView.setAdapter(adapter);
        ScrollEndDetector scrollHandler = new ScrollEndDetector(
                new ScrollEndHandler());
        gridView.setOnItemSelectedListener(new ItemSelectedListener()
                .attach(gridView, scrollHandler));
        gridView.setOnItemClickListener(new ItemClickListener());
        gridView.setOnKeyListener(new GridKeyListener());

        errorView = root.findViewById(R.id.ll_error);
        errorText = (TextView) root.findViewById(R.id.tv_error);
        tasksView = root.findViewById(R.id.ll_tasks);

        root.findViewById(R.id.bt_reload).setOnClickListener(this);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaches for onTasksLoaded and onLoadError while started; if the loader already has
        // every task, its list is reused and onResume skips the network request.
        loader.addListener(this);
        if (loader.isAllLoaded()) {
            tasks = loader.getTasks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an empty fragment loads page 0; otherwise the existing list is redisplayed.
        if (tasks == null) {
            loadTasks(0);
        } else {
            updateState(LoadState.TASKS);
        }
    }

    /**
     * The result arrives later through onTasksLoaded or onLoadError. Setting LOADING first ensures
     * the TASKS transition that follows is not skipped by updateState's same-state check.
     */
    final void loadTasks(int offset) {
        updateState(LoadState.LOADING);
        loader.requestTasks(offset, pageSize);
    }

    private boolean hasBtTask() {
        return btTask != null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_reload:
            reload();
            break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        loader.removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loader.removeListener(loaderListener);
    }

    /**
     * Starts with an empty list so getCount is 0 before the first load. setItems stores the
     * fragment's own tasks list, so pages appended later appear after the next
     * notifyDataSetChanged.
     */
    final class TaskAdapter extends BaseAdapter {

        List<XLLixianTask> items = new ArrayList<XLLixianTask>();

        public final void setItems(List<XLLixianTask> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return getTask(position);
        }

        public final XLLixianTask getTask(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Every cell of this grid is a LixianItemView, so a recycled convertView is reused by
            // casting it.
            LixianItemView view = (LixianItemView) (convertView == null ? new LixianItemView(
                    getActivity()) : convertView);
            view.setData(getTask(position));
            view.setActionMode(actionMode);
            // Check marks come from the grid's choice state, so they stay correct when views are
            // recycled.
            view.setChecked(gridView.isItemChecked(position));

            // While a reload is pending, whichever view is built for selectedPosition takes the
            // focus highlight from the previous focusedItem and becomes the focus view.
            if (pendingSelection && position == selectedPosition) {
                if (focusedItem != null) {
                    focusedItem.setFocused(false);
                }
                focusedItem = view;
                setFocusView(focusedItem);
                if (focusedItem != null) {
                    focusedItem.setFocused(true);
                }
            }

            return view;
        }
    }

    @Override
    public final void addMenuItems(KankanActivity.OptionsMenu menu) {
        super.addMenuItems(menu);
        if (actionMode) {
            KankanActivity.MenuItem delete = new KankanActivity.MenuItem(
                    1300, getActivity().getResources()
                            .getDrawable(R.drawable.menu_delete),
                    getString(R.string.delete_videos));
            if (gridView.getCheckedItemCount() <= 0) {
                delete.enabled = false;
            } else {
                delete.highlighted = true;
            }
            menu.addItem(delete);
        } else {
            // 管理
            if (service.hasPrivacyPassword()) {
                menu.addItem(new KankanActivity.MenuItem(1304,
                        getActivity().getResources().getDrawable(
                                R.drawable.menu_close_password), //
                        getString(R.string.menu_remove_pwd)));
            } else {
                menu.addItem(new KankanActivity.MenuItem(
                        1303, getActivity()
                                .getResources().getDrawable(
                                        R.drawable.menu_open_password), //
                        getString(R.string.menu_set_pwd)));
            }
            KankanActivity.MenuItem refresh = new KankanActivity.MenuItem(
                    1302, getActivity().getResources()
                            .getDrawable(R.drawable.menu_refresh),
                    getString(R.string.fresh));
            refresh.highlighted = true;
            menu.addItem(refresh);
            // Editing is offered only in the top-level list and is disabled while no tasks are
            // loaded.
            if (!hasBtTask()) {
                // 删除
                KankanActivity.MenuItem edit = new KankanActivity.MenuItem(
                        1301, getActivity().getResources().getDrawable(
                                R.drawable.menu_edit), //
                        getString(R.string.edit_videos));
                if (tasks == null || tasks.size() == 0) {
                    edit.enabled = false;
                }

                menu.addItem(edit);
            }

        }
    }

    @Override
    public final void onMenuAction(int item) {
        super.onMenuAction(item);
        switch (item) {
        // Both password items open LixianPrivacyFragment and differ only in the "type" argument: 3
        // for 1304, 1 for 1303.
        case 1304: {
            Bundle args = new Bundle();
            args.putInt("type", 3);
            showFragmentWithArgs(LixianPrivacyFragment.class, args);
        }
            break;
        case 1303: {
            Bundle args = new Bundle();
            args.putInt("type", 1);
            showFragmentWithArgs(LixianPrivacyFragment.class, args);
        }
            break;
        // Toggles action mode. On entry the grid allows multiple checks, and notifyDataSetChanged
        // makes getView redraw each cell with setActionMode(true).
        case 1301:
            if (actionMode) {
                clearSelection();
            } else {
                actionMode = true;
                gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
                adapter.notifyDataSetChanged();
            }
            break;
        case 1302:
            reload();
            break;
        case 1300:
            // While the dialog is showing, a second delete request is ignored.
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getString(R.string.lixian_video_deleting));
                progressDialog.show();
                List<Long> selected = new ArrayList<Long>();
                // The sparse array can hold false entries for items that were unchecked, so only
                // true values are kept; with {0:true, 3:false, 5:true} the ids of tasks 0 and 5
                // are sent.
                SparseBooleanArray checks = gridView.getCheckedItemPositions();
                for (int i = 0, size = checks.size(); i < size; i++) {
                    if (checks.valueAt(i)) {
                        XLLixianTask t = adapter.getTask(checks.keyAt(i));
                        selected.add(t.getTaskId());
                    }
                }
                long[] ids = new long[selected.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = selected.get(i);
                }
                // When the delete completes, the dialog's message switches to refreshing and the
                // list reloads; updateState(TASKS) closes the dialog after the new first page
                // arrives.
                XLLixianUtil.getInstance().deleteTasksToTrash(ids, null, new XLLixianListener() {
                    @Override
                    public final boolean OnDeleteTasksToTrash(int errCode, String gcid,
                            int updateStatusCount,
                            XLLX_TASKRESPSTATUS[] updateStatusList, Object obj) {
                        progressDialog.dismiss();
                        progressDialog.setMessage(getString(R.string.lixian_video_freshing));
                        progressDialog.show();
                        reload();
                        return false;
                    }
                });
                // 删除后自动清除选项
                clearSelection();
                // tasks is still non-null at this point, so LOADING keeps the grid visible and
                // hides the loading bar.
                updateState(LoadState.LOADING);
            }
            break;
        }
    }

    private void reload() {
        // Removes the highlight from the old view and drops every loaded task and the loader's
        // state, so the reloaded page 0 starts a fresh list; pendingSelection restores focus at
        // the old selectedPosition.
        if (focusedItem != null) {
            focusedItem.setFocused(false);
        }
        focusedItem = null;
        loader.reset();
        if (tasks != null) {
            tasks = null;
        }
        pendingSelection = true;
        loadTasks(0);
    }

    private void clearSelection() {
        // Checks are cleared before the choice mode is turned off, then the cells are redrawn
        // without check marks.
        gridView.clearChoices();
        gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
        adapter.notifyDataSetChanged();
        actionMode = false;
    }

    @Override
    public final void onTasksLoaded(List<XLLixianTask> tasks) {
        if (this.tasks == null) {
            this.tasks = new ArrayList<XLLixianTask>();
        }
        this.tasks.addAll(tasks);
        updateState(LoadState.TASKS);
    }

    @Override
    protected final boolean handleBackPress() {
        // In action mode, back only leaves selection mode and consumes the key press.
        if (actionMode) {
            clearSelection();
            return true;
        } else {
            hasBtTask();
            return super.handleBackPress();
        }
    }

    /**
     * In action mode the grid toggles the clicked check itself in multiple-choice mode, so only a
     * redraw is needed here.
     */
    final class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            LixianItemView itemView = (LixianItemView) view;
            if (actionMode) {
                adapter.notifyDataSetChanged();
            } else {
                XLLixianTask task = itemView.getData();
                // A BT task opens a nested instance of this fragment, which reads the same
                // "bttask" key in onCreate.
                if (task.isBtTask()) {
                    Bundle args = new Bundle();
                    args.putSerializable("bttask", task);
                    showNestedFragment(LixianTasksFragment.this,
                            LixianTasksFragment.class, args);
                } else {
                    // Only normal tasks whose file class is video can be played; any other task is
                    // ignored on click.
                    if (task.isNormalTask()
                            && task.getDetailInfo().filetype.getClassType() == XLLixianFileType.CLASS_VIDEO) {
                        // The open dialog limits this to one play request at a time. pendingTask
                        // is kept so PlayUrlHandler can match the reply by gcid, and inside a
                        // nested list the parent BT task's url is sent along.
                        if (!progressDialog.isShowing()) {
                            progressDialog
                                    .setMessage(getString(R.string.lixian_video_loading));
                            progressDialog.show();
                            pendingTask = task;
                            String ptaskUrl = btTask != null ? btTask.getDetailInfo().url
                                    : null;
                            service.submitTask(pendingTask, ptaskUrl,
                                    new PlayUrlHandler());
                        }
                    }
                }
            }
        }
    }
    
    final class ScrollEndRunnable implements Runnable {
        ScrollEndRunnable() {
        }

        @Override
        public final void run() {
            // The offset is the number of tasks already loaded, so with 40 loaded the next request
            // starts at 40.
            loadTasks(tasks.size());
        }
    }

    final class ScrollEndHandler implements ScrollEndDetector.OnScrollEndListener {
        @Override
        public final void onScrollEnd() {
            // More is requested when the fragment's list and the loader's list differ in size, or
            // when the loader is not finished. Any exception, such as tasks still being null,
            // cancels the request.
            try {
                if (tasks.size() != loader.getTasks().size()
                        || !loader.isAllLoaded()) {
                    // 添加更多
                    handler.post(new ScrollEndRunnable());
                }
            } catch (Exception e) {
            }
        }
    }

    final class ItemSelectedListener extends SimpleItemSelectedListener {

        @Override
        public final void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // A real user selection ends the pending restore from reload and records the position
            // for the next rebuild.
            pendingSelection = false;
            selectedPosition = position;
            LixianItemView item = (LixianItemView) view;
            if (focusedItem != null) {
                focusedItem.setFocused(false);
            }

            focusedItem = item;
            setFocusView(focusedItem);
            if (focusedItem != null) {
                focusedItem.setFocused(true);
            }

            // The parent class receives the event after the highlight has moved.
            super.onItemSelected(parent, view, position, id);
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }
    }

    final class PlayUrlHandler implements PlayUrlFetcher.PlayUrlCallback {

        @Override
        public final void onPlayInfo(XLYB_PLAYINFO playinfo, String title) {
            try {
                // A reply is dropped if the dialog was closed or its gcid is not pendingTask's,
                // which discards late replies for earlier clicks; an exception while checking also
                // drops it.
                if (!progressDialog.isShowing()
                        || !playinfo.reqdata.gcid.equals(pendingTask.getDetailInfo().gcid)) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            progressDialog.dismiss();
            Bundle args = new Bundle();
            args.putString("video_display_title", title);
            args.putString("gcid", playinfo.reqdata.gcid);
            args.putString("cid", playinfo.reqdata.cid);
            // resolution_type values 0 to 3 map to the 320p, 480p, 720p and 1080p keys, each with
            // ".flv" appended to vod_url; any other type is skipped. Example: type 2 with url u
            // stores "u.flv" under video_url_quality_high_720p.
            for (int i = 0; i < playinfo.videoList.length; i++) {
                switch (playinfo.videoList[i].resolution_type) {
                case 0:
                    args.putString("video_url_quality_smooth_320p",
                            playinfo.videoList[i].vod_url + ".flv");
                    break;
                case 1:
                    args.putString("video_url_quality_normal_480p",
                            playinfo.videoList[i].vod_url + ".flv");
                    break;
                case 2:
                    args.putString("video_url_quality_high_720p",
                            playinfo.videoList[i].vod_url + ".flv");
                    break;
                case 3:
                    args.putString("video_url_quality_super_1080p",
                            playinfo.videoList[i].vod_url + ".flv");
                    break;
                default:
                    break;
                }
            }
            PlayerLauncher.start(getActivity(), args);
        }

        @Override
        public final void onMessage(String reason) {
            // Closes the loading dialog, logs the reason and shows it as a long toast; an
            // exception while showing the toast is caught and printed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            log.error("" + reason);
            try {
                Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Wraps the selection across row ends with the left/right keys
    final class GridKeyListener implements View.OnKeyListener {
        /**
         * Read once, when the listener is created in onCreateView.
         */
        final int columnCount;

        GridKeyListener() {
            columnCount = gridView.getNumColumns();
        }

        @Override
        final public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int position = gridView.getSelectedItemPosition();
                // With 4 columns, right on position 3 moves to 4 at the start of the next row, and
                // left on 4 moves back to 3. Both keys are consumed at a row edge, and nothing
                // moves at position 0 or on the last task.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        && (position + 1) % columnCount == 0) {
                    if (position + 1 < tasks.size()) {
                        gridView.setSelection(position + 1);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        && position % columnCount == 0) {
                    if (position != 0) {
                        gridView.setSelection(position - 1);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    private LixianTaskLoader.LoadCallback loaderListener = new LixianTaskLoader.LoadCallback() {
        @Override
        public final void onTasksLoaded(List<XLLixianTask> tasks) {

        }

        @Override
        public final void onLoadError(int errCode) {
            // Shows this toast on every load error, including while the fragment is stopped,
            // because this listener stays registered.
            Toast.makeText(getActivity(), "服务器请求异常, 请稍后再试", Toast.LENGTH_LONG)
                    .show();
        }
    };

    @Override
    public final void onLoadError(int errCode) {
        // With tasks already shown, a failed page only shows a short toast and leaves the state
        // unchanged. With nothing shown, the error panel appears with the code.
        if (tasks != null && tasks.size() > 0) {
            Toast.makeText(getActivity(), "error!", Toast.LENGTH_SHORT).show();
            return;
        } else {
            errorCode = errCode;
            updateState(LoadState.ERROR);
        }
    }

    private void updateState(LoadState state) {
        // Repeated calls with the current state do nothing, so views change only on transitions.
        if (state.equals(this.state)) {
            return;
        }
        this.state = state;
        switch (this.state) {
        case LOADING:
            emptyView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            if (tasks == null || tasks.size() <= 0) {
                tasksView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
            } else {
                tasksView.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }
            break;
        case ERROR:
            loadingBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            tasksView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            errorText.setText("error code:" + errorCode);
            break;
        case TASKS:
            // Closing the dialog here ends both the delete and the refresh dialog flows.
            progressDialog.dismiss();
            loadingBar.setVisibility(View.GONE);
            // The grid is hidden first and shown again only if there are tasks; otherwise the
            // empty text is shown.
            tasksView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            if (tasks != null && tasks.size() > 0) {
                emptyView.setVisibility(View.GONE);
                tasksView.setVisibility(View.VISIBLE);
                adapter.setItems(tasks);
                // update focused item
                setFocusView(gridView);
                gridView.setSelection(selectedPosition);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Values of the state machine driven by updateState.
     */
    enum LoadState {
        LOADING, // 加载中
        TASKS, // 加载成功，且任务列表有内容
        ERROR;// 出错信息
    }
}
