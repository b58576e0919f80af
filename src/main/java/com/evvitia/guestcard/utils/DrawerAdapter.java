package com.evvitia.guestcard.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvitia.guestcard.R;

import java.util.ArrayList;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        // Resource id 0 is passed because getView inflates item_drawer itself.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
// Get the data item for this position
        DrawerItem item = getItem(position);
// Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A recycled view keeps the previous item's state, so every branch below sets
            // visibility again.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_drawer, parent, false);
        }
// Lookup view for data population
        ImageView imageLeft= (ImageView) convertView.findViewById(R.id.image_left);

        TextView title= (TextView) convertView.findViewById(R.id.text);
        TextView txtExtra= (TextView) convertView.findViewById(R.id.txt_extra);
// Populate the data into the template view using the data object
        imageLeft.setImageResource(item.icon);
        title.setText(item.text);

        // text_extra must not be null. Empty or whitespace-only text hides the field.
        if (item.text_extra.trim().equals("")) {

        txtExtra.setVisibility(View.GONE);
        }
        else{
        txtExtra.setVisibility(View.VISIBLE);
        txtExtra.setText(item.text_extra.trim());

}
// Return the completed view to render on screen
        return convertView;
    }


}
