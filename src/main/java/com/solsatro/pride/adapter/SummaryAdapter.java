/*
 * Shows one row per vote category, with the category's text and its point total, read from the
 * caller's list of CategoryPointsBean. The adapter keeps the caller's list reference rather than a
 * copy.
 */
package com.solsatro.pride.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsatro.pride.R;
import com.solsatro.pride.json.PointSummary.DataBean.CategoryPointsBean;

import java.util.List;

public class SummaryAdapter extends RecyclerView.Adapter<SummaryAdapter.ViewHolder> {

    private final Context context;
    private final List<CategoryPointsBean> list;

    public SummaryAdapter(Context context, List<CategoryPointsBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_summary, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CategoryPointsBean bean = list.get(position);
        holder.txtCategory.setText(bean.getText());
        // The int is turned into text first, because passing the int itself to setText would treat
        // it as a string resource id.
        holder.txtPoint.setText(String.valueOf(bean.getPoint()));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the two text views found once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtCategory;
        final TextView txtPoint;

        ViewHolder(View view) {
            super(view);
            txtCategory = view.findViewById(R.id.txtCategory);
            txtPoint = view.findViewById(R.id.txtPoint);
        }
    }
}
