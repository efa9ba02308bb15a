/*
 * Binds each bulk purchase option from a BulkOptionsManager into a list row showing a credit
 * count, a current price, an optional struck-through original price and an optional context line.
 * Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.pelvobex.android.postagram.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.BulkOptionsManager;

public class BulkOptionsListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private BulkOptionsManager items;

    /**
     * Keeps the manager by reference, so getCount and every row read its current contents.
     */
    public BulkOptionsListAdapter(Context context, BulkOptionsManager itemz) {
        items = itemz;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.getSize();
    }

    @Override
    public Object getItem(int i) {
        return items.getOptionAtIndex(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A view with no tag is inflated anew, since only rows built here carry a ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.list_item_bulk_option, parent, false);

            holder = new ViewHolder();

            holder.credits = (TextView) convertView.findViewById(R.id.list_item_bulk_option_credits);

            holder.cost = (TextView) convertView.findViewById(R.id.list_item_bulk_option_cost);
            holder.discountCost = (TextView) convertView.findViewById(R.id.list_item_bulk_option_cost_discount);

            holder.context = (TextView) convertView.findViewById(R.id.list_item_bulk_option_context);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Prices are compared as strings, ignoring case. Equal means no discount, so the original
        // price is hidden. For example, an adjusted price of "3.99" against a price of "4.99"
        // shows "$3.99" with "$4.99" struck through.
        if (items.getAdjustedPriceAtIndex(pos).equalsIgnoreCase(items.getPriceAtIndex(pos)))
            holder.discountCost.setVisibility(View.GONE);
        else
            holder.discountCost.setVisibility(View.VISIBLE);

        // Blank or whitespace-only context text hides the line. Visibility is set on every bind
        // because a recycled row keeps the previous row's state.
        if (items.getContextTextAtIndex(pos).trim().equalsIgnoreCase(""))
            holder.context.setVisibility(View.GONE);
        else
            holder.context.setVisibility(View.VISIBLE);

        holder.credits.setText(items.getCreditAmountAtIndex(pos) + " " + "credits");
        holder.cost.setText("$" + items.getAdjustedPriceAtIndex(pos));
        holder.discountCost.setText("$" + items.getPriceAtIndex(pos));
        // ORing the flag keeps any existing paint flags and changes nothing when a recycled view
        // already has it.
        holder.discountCost.setPaintFlags(holder.discountCost.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.context.setText(items.getContextTextAtIndex(pos));

        return convertView;
    }

    static class ViewHolder {
        //views to hold on to
        TextView credits;

        TextView cost;
        TextView discountCost;

        TextView context;
    }

}
