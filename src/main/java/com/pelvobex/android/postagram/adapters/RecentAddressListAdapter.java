/*
 * Lists saved addresses from an AddressBookManager below a fixed add-address row at position 0, so
 * list position p maps to address index p - 1. Each address row shows a name and a one-line
 * address. Its colours, background and right-hand icon depend on whether the adapter is in edit
 * mode. In normal mode a checkmark marks selected addresses; in edit mode every row is gray, and
 * an arrow shows only on addresses that are both editable and deletable.
 */
package com.pelvobex.android.postagram.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.AddressBookManager;

public class RecentAddressListAdapter extends BaseAdapter {

    private AddressBookManager items;
    private LayoutInflater inflater;

    private Context ctx;

    private boolean mInEditMode;

    public RecentAddressListAdapter(Context context, AddressBookManager itemz) {
        items = itemz;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ctx = context;
    }

    @Override
    public int getCount() {
        // The extra row is the add row at position 0, so an empty address book still gives a count
        // of 1.
        return items.getSize() + 1;
    }

    @Override
    public Object getItem(int i) {
        // Row 0, the add row, gives null.
        return items.getAddressAtIndex(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        // The add row is inflated fresh without a tag. When it is recycled for an address, the tag
        // check below builds a proper address row instead of reusing it.
        if (pos == 0) {
            convertView = inflater.inflate(R.layout.list_item_address_add, parent, false);
        } else {

            ViewHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.list_item_address, parent, false);

                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.address_list_item_name);
                holder.address = (TextView) convertView.findViewById(R.id.address_list_item_address);
                holder.check = (ImageView) convertView.findViewById(R.id.address_list_item_check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Shifts past the add row, so position 1 reads address 0.
            int i = pos - 1;

            //set name
            String name = items.getAddressAtIndex(i).get("firstname") + " " + (items.getAddressAtIndex(i).get("lastname") != null ? items.getAddressAtIndex(i).get("lastname") : "");
            // A missing lastname becomes an empty string, so a firstname of "X" alone gives "X "
            // with a trailing space. A "you" field equal to "yes", in any case, then appends "
            // (you)".
            if (items.getAddressAtIndex(i).get("you").equalsIgnoreCase("yes"))
                name += " (you)";
            // The address line below joins the fields as "street1, city, state postalcode".
            holder.name.setText(name);

            //set address
            holder.address.setText(items.getAddressAtIndex(i).get("street1") + ", " + items.getAddressAtIndex(i).get("city") + ", " + items.getAddressAtIndex(i).get("state") + " " + items.getAddressAtIndex(i).get("postalcode"));

            // Edit mode ignores selection and draws every row gray on the off background.
            if (mInEditMode) {
                holder.name.setTextColor(ctx.getResources().getColor(R.color.gray));
                convertView.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.bg_address_select_off));
                holder.address.setTextColor(ctx.getResources().getColor(R.color.gray));

                // Both flags must equal the string "true", ignoring case; otherwise the arrow is
                // hidden.
                if (items.getAddressAtIndex(i).get("editable").equalsIgnoreCase("true") && items.getAddressAtIndex(i).get("deletable").equalsIgnoreCase("true")) {
                    holder.check.setImageDrawable(ctx.getResources().getDrawable(R.drawable.btn_blue_arrow));
                    holder.check.setVisibility(View.VISIBLE);
                } else {
                    holder.check.setVisibility(View.GONE);
                }

            } else {
                // The checkmark drawable is set again here because edit mode may have left the
                // arrow on this recycled view.
                holder.check.setImageDrawable(ctx.getResources().getDrawable(R.drawable.btn_address_blue_checkmark));

                if (items.getIsSelectedAtIndex(i)) {
                    holder.name.setTextColor(ctx.getResources().getColor(R.color.white));
                    holder.address.setTextColor(ctx.getResources().getColor(R.color.white));
                    holder.check.setVisibility(View.VISIBLE);
                    convertView.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.bg_address_select_on));
                } else {
                    holder.name.setTextColor(ctx.getResources().getColor(R.color.gray));
                    holder.address.setTextColor(ctx.getResources().getColor(R.color.gray));
                    holder.check.setVisibility(View.GONE);
                    convertView.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.bg_address_select_off));
                }
            }

            // Applies to whichever background drawable was set just above.
            convertView.getBackground().setDither(true);
        }
        return convertView;
    }

    static class ViewHolder {
        //views to hold on to
        TextView name;
        TextView address;
        ImageView check;
    }

    public void toggleEditMode() {
        // notifyDataSetChanged makes the list rebind its visible rows, so the new mode's colours
        // and icons appear at once.
        mInEditMode = !mInEditMode;
        this.notifyDataSetChanged();
    }

    public boolean getEditMode() {
        return mInEditMode;
    }

}
