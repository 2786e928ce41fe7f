/*
 * Shows a JSON array of blog posts as rows with a title, a date and a featured thumbnail, and
 * reports a tapped row's link and large image URL to the listener given to setCallback. Each row
 * is parsed from its JSON object on every bind through nested lookups for the title, date, self
 * link and two image sizes. Missing image sizes fall back to a placeholder or an empty URL, while
 * a missing title, date or link clears the row. setCallback must be called before any row is
 * tapped.
 */
package com.rensavio.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.rensavio.Interfaces.OnNewsClickedListener;
import com.rensavio.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    /**
     * Read by index on each bind and measured by length(), so no parsed copy of a post is kept
     * between binds.
     */
    private JSONArray mBlogPosts;
    private Context mContext;
    OnNewsClickedListener mCallback;
    public class NewsViewHolder extends RecyclerView.ViewHolder {
        TextView txtDate, txtTitle;
        ImageView imgFeatured;
        public NewsViewHolder(@NonNull View itemView) {
            super(itemView);
            txtDate = itemView.findViewById(R.id.txtPublishTime);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            imgFeatured = itemView.findViewById(R.id.imgFeatured);
        }
    }

    public NewsAdapter(Context mContext,JSONArray blogPosts) {
        mBlogPosts = blogPosts;
        this.mContext = mContext;
    }

    public void setCallback(OnNewsClickedListener mCallback) {
        this.mCallback = mCallback;
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_row, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        // Any parsing error is printed and the row is cleared, so a recycled row keeps no text or
        // click listener of an earlier post. Text and the click listener are set only after every
        // required field has parsed.
        try {
            JSONObject post = mBlogPosts.getJSONObject(position);
            // The title is the nested rendered string, set on the view as it stands.
            String title = post.getJSONObject("title").getString("rendered");
            // A thumbnail lookup is tried only when there is at least one embedded media entry;
            // otherwise the placeholder is set directly.
            if(post.has("_embedded") &&
                    post.getJSONObject("_embedded").has("wp:featuredmedia") &&
                    post.getJSONObject("_embedded").getJSONArray("wp:featuredmedia").length() > 0) {
                String imageUrl = null;
                // A missing media_details, sizes or thumbnail level throws here and is swallowed,
                // leaving imageUrl null.
                try {
                    imageUrl = post.getJSONObject("_embedded").getJSONArray("wp:featuredmedia")
                            .getJSONObject(0)
                            .getJSONObject("media_details")
                            .getJSONObject("sizes")
                            .getJSONObject("thumbnail")
                            .getString("source_url");
                } catch (Exception ignore) {}
                // The placeholder shows while loading, if the download fails, and with no thumbnail
                // (a null URL sends no request).
                Picasso.get().load(imageUrl)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(holder.imgFeatured);
            }else {
                // This also replaces whatever image a recycled row showed for an earlier post.
                holder.imgFeatured.setImageResource(R.drawable.placeholder);
            }

            // Keeps the first ten characters of the date string; a shorter string throws, and the
            // row is cleared below.
            String date = post.getString("date").substring(0, 10);
            // The link is the href of the first self entry under _links; a post lacking it is
            // handled like any other parse failure.
            String link = post.getJSONObject("_links").getJSONArray("self").getJSONObject(0).getString("href");
            String imageURL = "";
            // Unlike the thumbnail lookup this has no guard before it, so a post with no embedded
            // media also lands here, and the callback then gets the empty string rather than null.
            try{
                imageURL = post.getJSONObject("_embedded").getJSONArray("wp:featuredmedia")
                        .getJSONObject(0)
                        .getJSONObject("media_details")
                        .getJSONObject("sizes")
                        .getJSONObject("large")
                        .getString("source_url");
            }catch (Exception ignore){}
            // The large image URL is passed as the second callback argument.
            final String largeImageURL = imageURL;
            holder.txtDate.setText(date);
            holder.txtTitle.setText(title);
            holder.itemView.setOnClickListener(view -> {
                mCallback.OnNewsClicked(link,largeImageURL);
            });
        } catch (Exception e) {
            e.printStackTrace();
            holder.txtDate.setText("");
            holder.txtTitle.setText("");
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the array length, so an empty array shows no rows.
        return mBlogPosts.length();
    }
}
