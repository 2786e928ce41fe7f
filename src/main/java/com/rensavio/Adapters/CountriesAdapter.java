/*
 * Shows a list of Server entries as selectable rows, each with a flag image loaded from app
 * assets, the country name, a signal icon chosen from latency, and a radio button marking the
 * server whose id equals StaticContext.SelectedServer. Tapping a row hands that Server to the
 * listener given to setOnCallback, which must be set before any row is tapped. Nothing here
 * changes StaticContext.SelectedServer, so the checked row moves only when that value changes and
 * rows are bound again.
 */
package com.rensavio.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Entity.Server;
import com.rensavio.Interfaces.OnServerClickListener;
import com.rensavio.R;
import com.rensavio.StaticContext;

import java.io.InputStream;
import java.util.List;

public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.CountriesViewHolder> {
    /**
     * Read when a row is tapped, not when it is bound, so setting it after binding still takes
     * effect.
     */
    private OnServerClickListener mCallback;

    public void setOnCallback(OnServerClickListener mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Used only to open flag assets; row layouts are inflated from the parent's context instead.
     */
    private Context mContext;
    public class CountriesViewHolder extends RecyclerView.ViewHolder{
        ImageView mCountryFlag,mServerLatency;
        TextView mServerName;
        RadioButton mIsSelected;
        public CountriesViewHolder(@NonNull View itemView) {
            super(itemView);
            mCountryFlag = itemView.findViewById(R.id.imgCountryFlag);
            mServerLatency = itemView.findViewById(R.id.img_signal);
            mServerName = itemView.findViewById(R.id.txtCountryName);
            mIsSelected = itemView.findViewById(R.id.rd_checked);
        }
    }

    /**
     * Held as given, not copied, so the same list backs binding and the item count, and changes to
     * it show only after the adapter is notified.
     */
    private List<Server> mServers;
    public CountriesAdapter(Context mContext,List<Server> servers){
        this.mContext = mContext;
        this.mServers = servers;
    }

    @NonNull
    @Override
    public CountriesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_view_holder,parent,false);
        return new CountriesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CountriesViewHolder holder, int position) {
        Server server = mServers.get(position);
        // Both branches are needed because a recycled holder keeps the checked state of the row it
        // showed before.
        if (server.id == StaticContext.SelectedServer) {
            holder.mIsSelected.setChecked(true);
        } else {
            holder.mIsSelected.setChecked(false);
        }
        // A latency of -1 means no signal; otherwise lower is better, so 120 gives full, 150
        // medium, and 180 or more low. Any other negative value takes the full-signal branch.
        if(server.latency == -1)
            holder.mServerLatency.setImageResource(R.drawable.ic_no_signal);
        else if(server.latency < 140)
            holder.mServerLatency.setImageResource(R.drawable.ic_full_signal);
        else if(server.latency < 180)
            holder.mServerLatency.setImageResource(R.drawable.ic_medium_signal);
        else
            holder.mServerLatency.setImageResource(R.drawable.ic_low_signal);
        holder.mServerName.setText(server.countryName);
        holder.mCountryFlag.setImageDrawable(getFlagDrawable(mContext,server.flag));
        // The bound Server is captured, so a tap reports the entry shown in this row at bind time.
        holder.itemView.setOnClickListener(item -> {
            mCallback.onClick(server);
        });
    }
    /**
     * Builds "flags/<lowercased name>.png", so "DE" becomes flags/de.png, and decodes it; a
     * missing or unreadable asset returns null, which leaves the flag view empty. The
     * try-with-resources closes the stream once decoding is done.
     */
    private Drawable getFlagDrawable(Context context, String flagName) {
        String assetPath = "flags/" + flagName.toLowerCase() + ".png";
        try (InputStream flag = context.getAssets().open(assetPath)) {
            return Drawable.createFromStream(flag, null);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return mServers.size();
    }
}
