/*
 * Shows one row per download group. setTasks regroups a raw task list through
 * DownloadGroup.groupTasks, drops groups that have no items and refreshes the list. getView binds
 * each group to a recycled DownloadTaskItemView, together with the selection-mode flag and the
 * list view's checked state for that position.
 */
package com.alnolia.tv.download;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.alnolia.tv.util.Logger;
import com.alnolia.mediaserver.download.TaskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载目录序列管理
 */
public class DownloadTaskAdapter extends BaseDownloadAdapter {

    public static final Logger LOG = Logger.getLogger(DownloadTaskAdapter.class);

    private Context context;

    private List<DownloadGroup> items;
    
    public DownloadTaskAdapter(AbsListView view, List<DownloadGroup> tasks) {
        super(view);
        
        if (tasks == null) {
            items = new ArrayList<DownloadGroup>();
        } else {
            // A non-null list is kept by reference, so setTasks and removeItems also change the
            // caller's list.
            items = tasks;
        }

        this.context = view.getContext();
        // The group cache is loaded at construction, before setTasks first groups any tasks.
        DownloadGroup.loadCache(context);
    }
    
    /**
     * 绑定当前下载任务
     */
    public final void setTasks(List<TaskInfo> list) {
        // A null list leaves the current groups and the view unchanged.
        if (list != null) {
            items.clear();
            items.addAll(DownloadGroup.groupTasks(list, context));

            // 剔除无效的缓存栏目
            List<DownloadGroup> invalidItems = new ArrayList<DownloadGroup>();
            for (DownloadGroup item : items) {
                if (item.items.size() <= 0) {
                    invalidItems.add(item);
                }
            }
            items.removeAll(invalidItems);
            notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }
    
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }
    
    public final DownloadGroup getItemAt(int position) {
        return this.items == null ? null : items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an id does not follow a group across setTasks or
        // removeItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new DownloadTaskItemView(context);
        }
        
        // Every recycled row is cast to DownloadTaskItemView, since that is the only row type this
        // adapter creates.
        DownloadTaskItemView view = (DownloadTaskItemView) convertView;
        view.bind(getItemAt(position));
        view.setSelectionActive(selectionMode);
        view.setCheckedState(listView.isItemChecked(position));
        
        return convertView;
    }
    
    /**
     * 移除指定下载目录
     */
    public final void removeItems(List<DownloadGroup> groups) {
        this.items.removeAll(groups);
        notifyDataSetChanged();
    }
}
