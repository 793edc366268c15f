/*
 * Keeps the displayed apps in mApps and the chosen packages in mSelected, a set of package names
 * rather than positions, so a choice carries over when a new list is loaded. The row and its check
 * box share one click listener that resolves the package from the holder's current adapter
 * position. Every change calls notifyDataSetChanged, so each visible row is rebound from the set.
 * getSelectedApps turns the set back into AppInfo objects in list order.
 */
package com.privenex.batterysaver.main;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.batterysaver.R;
import com.privenex.batterysaver.events.AppSelectionChanged;
import com.privenex.batterysaver.model.AppInfo;
import com.privenex.batterysaver.utils.Util;
import com.privenex.taflib.helpers.PackageHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of running apps, each with its icon, label and a check box. While select-all is on, every
 * row, new ones included, is selected; a user's toggle ends it and posts AppSelectionChanged.
 */
public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder>
{
    Context mContext;
    List<AppInfo> mApps = new ArrayList<>();
    /**
     * Package names rather than AppInfo objects, so membership still matches rows built from a
     * freshly loaded list.
     */
    Set<String> mSelected = new HashSet<>();
    boolean mSelectAll = false;

    public AppsAdapter(Context context)
    {
        mContext = context;
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView icon;
        TextView label;
        CheckBox check;

        ViewHolder(View itemView)
        {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            label = (TextView) itemView.findViewById(R.id.app_label);
            check = (CheckBox) itemView.findViewById(R.id.app_check);
        }
    }

    public void selectAll()
    {
        mSelectAll = true;
        // Fills the set from the current list; apps loaded later are added by setData while the
        // flag stays on.
        for(AppInfo info : mApps)
        {
            mSelected.add(info.getPackageName());
        }
        notifyDataSetChanged();
    }

    public void deselectAll()
    {
        mSelectAll = false;
        mSelected.clear();
        notifyDataSetChanged();
    }

    public boolean getSelectAll()
    {
        return mSelectAll;
    }

    /**
     * Selections of apps that are no longer in the list are dropped.
     */
    public void setData(List<AppInfo> apps)
    {
        // Copied, so later changes to the caller's list do not change the rows shown.
        mApps = new ArrayList<>(apps);
        Set<String> packages = new HashSet<>();
        for(AppInfo info : mApps)
        {
            packages.add(info.getPackageName());
        }
        // Example: selected {a, b}, new list [b, c]; with select-all on the set becomes {b, c},
        // otherwise retainAll leaves {b}.
        if(mSelectAll)
            mSelected = packages;
        else
            mSelected.retainAll(packages);
        notifyDataSetChanged();
    }

    public List<AppInfo> getSelectedApps()
    {
        List<AppInfo> result = new ArrayList<>();
        // Walks mApps rather than the set, so the result follows list order and leaves out
        // packages no longer shown.
        for(AppInfo info : mApps)
        {
            if(mSelected.contains(info.getPackageName()))
                result.add(info);
        }
        return result;
    }

    @Override
    public int getItemCount()
    {
        return mApps.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_app, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // One listener serves both the row and its check box, so a click on either flips the same
        // package.
        View.OnClickListener toggle = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read at click time because rows move when the data changes;
                // NO_POSITION means the row is being removed or awaits layout, and the click is
                // ignored.
                int position = holder.getAdapterPosition();
                if(position != RecyclerView.NO_POSITION)
                    toggle(mApps.get(position).getPackageName());
            }
        };
        view.setOnClickListener(toggle);
        holder.check.setOnClickListener(toggle);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        String packageName = mApps.get(position).getPackageName();
        // The icon is null for a package that is not installed, which leaves the image empty.
        holder.icon.setImageDrawable(PackageHelper.getAppIcon(mContext, packageName));
        holder.label.setText(Util.getAppLabel(mContext, packageName));
        // The checked state is set on every bind, since a recycled holder still shows the previous
        // row's state.
        holder.check.setChecked(mSelected.contains(packageName));
    }

    private void toggle(String packageName)
    {
        // remove returns false when the package was absent, and then it is added, so one call
        // flips membership.
        if(!mSelected.remove(packageName))
            mSelected.add(packageName);
        // Any single toggle turns select-all off, even one that selects the last unchecked app.
        mSelectAll = false;
        notifyDataSetChanged();
        EventBus.getDefault().post(new AppSelectionChanged());
    }
}
