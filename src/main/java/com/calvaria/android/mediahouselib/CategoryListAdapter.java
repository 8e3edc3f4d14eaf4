/*
 * Adapts CategoryViewModel items to list rows, reusing recycled row views and inflating the stored
 * layout only when no view is supplied. System categories get a distinct text style and a suffix
 * after their name. Every row shows the creation date and the same padded queue icon tinted with
 * the primary color.
 */
package com.calvaria.android.mediahouselib;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calvaria.android.mediahouselib.viewmodel.CategoryViewModel;

import org.apache.log4j.Logger;

public final class CategoryListAdapter extends ArrayAdapter<CategoryViewModel> {
    
    private final Logger       _log = Logger.getLogger(CategoryListAdapter.class.getSimpleName());
    private final int          categoryItemLayoutResource;
    private final Context      ctx;
    
    public CategoryListAdapter(Context context, int categoryItemLayoutResourceId) {
        
        // Passes 0 as the resource because getView inflates the stored layout itself.
        super(context, 0);
        this.categoryItemLayoutResource = categoryItemLayoutResourceId;
        ctx = context;
    }
    
    public void ClearAdapter() {
        
        // An empty adapter is left alone, so no clear or change notification happens.
        if (getCount() >= 1) {
            _log.info("In clear adapter, all memory is cleaned up...");
            clear(); // These are now all unstable objects ready to be GC
        }
    }
    
    /** @see ArrayAdapter#getView */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View workingView = getWorkingView(convertView);
        
        final ListItemViewHolder viewHolder = ListItemViewHolder.toContentEntryViewHolder(workingView);
        final CategoryViewModel cavm = getItem(position);
        String displayName = cavm.Name;
        // The style is set in both branches because a recycled row may still carry the other
        // style.
        if (cavm.isSystem()) {
            viewHolder.titleView.setTextAppearance(ctx, R.style.SystemReservedText);
            displayName += " (system reserved)";
        } else {
            viewHolder.titleView.setTextAppearance(ctx, R.style.NormalText);
        }
        viewHolder.titleView.setText(displayName);
        viewHolder.subTitleView.setText(cavm.DateCreatedDisplay);
        // Always use the queue icon...
        viewHolder.imageView.setImageResource(R.drawable.ic_queue);
        // Padding and tint are reapplied on every bind so recycled rows look the same.
        viewHolder.imageView.setPadding(10, 10, 10, 10);
        viewHolder.imageView.setColorFilter(ContextCompat.getColor(viewHolder.imageView.getContext(), R.color.colorPrimary));
        return workingView;
    }
    
    private View getWorkingView(View convertView) {
        
        View workingView = convertView;
        
        // A null convertView means there is no recycled row, so a new one is inflated.
        if (null == workingView) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            workingView = inflater.inflate(categoryItemLayoutResource, null);
        }
        return workingView;
    }
}
