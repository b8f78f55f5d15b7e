/*
 * A list adapter that builds one row per ItemServicio. For each position it inflates the given
 * layout, sets the image only when the item has a positive resource id, and fills two text views
 * with linea1 and linea2. convertView is never reused, so every call inflates a new row.
 */
package com.valbedex.camioneta4000taxi;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ServicioCustomAdapter extends ArrayAdapter<ItemServicio> {
	Context context;
	LinearLayout linearMain;
	int layoutResourceId;
	ArrayList<ItemServicio> data = new ArrayList<ItemServicio>();

	public ServicioCustomAdapter(Context context, int layoutResourceId,
			ArrayList<ItemServicio> data) {
		// The same list is handed to ArrayAdapter for counting and kept in data for getView, so
		// both see the same items.
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The context must be an Activity; any other Context fails this cast.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View row = inflater.inflate(layoutResourceId, parent, false);
		
		ItemServicio item = data.get(position);
		TextView tv1;
		TextView tv2;

	        // With an id of 0 or less, the image view keeps whatever the layout defines.
	        if (item.image > 0) {
	            ImageView image = (ImageView) row.findViewById(R.id.imageServicio);
	            int outImage = item.image;
	            image.setImageResource(outImage);
	        }
	         
	        tv1 = (TextView) row.findViewById(R.id.textView1);
	        tv1.setText(item.linea1);
	         
	        tv2 = (TextView) row.findViewById(R.id.textView2);
	        tv2.setText(item.linea2);

		return row;

	}
	
}
