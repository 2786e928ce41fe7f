/*
 * Lists plain strings as tappable rows and passes the tapped string to the listener set through
 * setOnItemClick. Taps made before a listener is set do nothing.
 */
package com.rensavio.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Interfaces.OnServiceClickListener;
import com.rensavio.R;

import java.util.List;

public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ServiceViewHolder> {
    /**
     * Held as given, not copied; the same list supplies the row text, the value sent on click and
     * the count.
     */
    private List<String> mServices;

    OnServiceClickListener mOnServiceClickListener;

    public void setOnItemClick(OnServiceClickListener mOnServiceClickListener) {
        this.mOnServiceClickListener = mOnServiceClickListener;
    }

    public class ServiceViewHolder extends RecyclerView.ViewHolder{
        TextView mServiceName;
        public ServiceViewHolder(@NonNull View itemView) {
            super(itemView);
            mServiceName = itemView.findViewById(R.id.txtServiceName);
        }
    }
    public ServicesAdapter(List<String> services){
        this.mServices = services;
    }
    @NonNull
    @Override
    public ServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_view_holder,parent,false);
        return new ServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceViewHolder holder, int position) {
        holder.mServiceName.setText(mServices.get(position));
        // The bind-time position is captured and the list is read again at click time, so the
        // listener gets whatever string is at that index when the tap happens.
        holder.itemView.setOnClickListener(item->{
            if(mOnServiceClickListener!=null)
                mOnServiceClickListener.onClick(mServices.get(position));
        });
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return mServices.size();
    }
}
