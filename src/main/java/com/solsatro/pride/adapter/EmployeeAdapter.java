/*
 * Binds the staff directory rows. Each row shows an employee's name, company, department and round
 * photo from the list the caller passed in. A tap reports the row's position and that same list to
 * the listener. The adapter keeps the caller's list reference, so changes to that list appear once
 * the adapter is notified.
 */
package com.solsatro.pride.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsatro.pride.LoadImageUrl;
import com.solsatro.pride.R;
import com.solsatro.pride.json.Employee;

import java.util.List;

public class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onEmployeeViewClick(int position, List<Employee.DataBean> employees);
    }

    private final Context context;
    private final List<Employee.DataBean> list;
    /**
     * May stay null; taps are then ignored.
     */
    private OnItemClickListener onItemClickListener;

    public EmployeeAdapter(Context context, List<Employee.DataBean> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_employee, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Employee.DataBean bean = list.get(position);
        holder.txtName.setText(bean.getText());
        holder.txtCompany.setText(bean.getCompany());
        holder.txtDepartment.setText(bean.getDepartment());
        LoadImageUrl.loadCircleImage(context, bean.getUser_profile_image(), holder.imgThumb);
        // The position is read when the tap happens, not when the row was bound, so it stays
        // correct after rows move. It can be RecyclerView.NO_POSITION while the row is being
        // removed.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null)
                onItemClickListener.onEmployeeViewClick(holder.getAdapterPosition(), list);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's views once, so each bind reuses them instead of searching the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgThumb;
        final TextView txtName;
        final TextView txtCompany;
        final TextView txtDepartment;

        ViewHolder(View view) {
            super(view);
            imgThumb = view.findViewById(R.id.imgThumb);
            txtName = view.findViewById(R.id.txtName);
            txtCompany = view.findViewById(R.id.txtCompany);
            txtDepartment = view.findViewById(R.id.txtDepartment);
        }
    }
}
