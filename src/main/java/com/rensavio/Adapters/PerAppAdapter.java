package com.rensavio.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Entity.InstalledPackage;
import com.rensavio.R;
import com.rensavio.Utils.PerAppTools;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.util.List;

/**
 * Lists apps as icon, name and check box. A tap toggles the app and saves the choice at once.
 */
public class PerAppAdapter extends RecyclerView.Adapter<PerAppAdapter.PerAppViewHolder> {
    private Context mContext;
    private List<InstalledPackage> mPackages;

    public class PerAppViewHolder extends RecyclerView.ViewHolder {
        ImageView mIcon;
        TextView  mAppName;
        CheckBox  mChecked;
        public PerAppViewHolder(@NonNull View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.imgAppIcon);
            mAppName = itemView.findViewById(R.id.txtAppName);
            mChecked = itemView.findViewById(R.id.chkApp);
        }
    }

    public PerAppAdapter(Context mContext, List<InstalledPackage> packages) {
        this.mContext = mContext;
        this.mPackages = packages;
    }

    @NonNull
    @Override
    public PerAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.per_app_row, parent, false);
        return new PerAppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PerAppViewHolder holder, int position) {
        InstalledPackage installedPackage = mPackages.get(position);
        holder.mIcon.setImageDrawable(installedPackage.icon);
        holder.mAppName.setText(installedPackage.appname);
        holder.mChecked.setChecked(installedPackage.checked);
        holder.itemView.setOnClickListener(item -> {
            setChecked(installedPackage, !installedPackage.checked);
            holder.mChecked.setChecked(installedPackage.checked);
        });
    }

    private void setChecked(InstalledPackage installedPackage, boolean checked) {
        installedPackage.checked = checked;
        SharedPreferenceHelper.setSharedPreferenceBoolean(mContext, PerAppTools.PREF_PREFIX + installedPackage.packageName, checked);
    }

    public void checkAll() {
        for (InstalledPackage installedPackage : mPackages)
            setChecked(installedPackage, true);
        notifyDataSetChanged();
    }

    public void uncheckAll() {
        for (InstalledPackage installedPackage : mPackages)
            setChecked(installedPackage, false);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mPackages.size();
    }
}
