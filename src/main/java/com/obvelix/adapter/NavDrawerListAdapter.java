/*
 * Binds a list of NavDrawerItem titles to drawer rows, choosing the layout and extras by the title
 * text. A row titled "Information" is drawn as a grey, smaller, non-clickable header; a row titled
 * "Notification" shows a switch tied to the notification flag held by ObvelixSession; every other
 * row shows only its title.
 */
package com.obvelix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.obvelix.R;
import com.obvelix.others.NavDrawerItem;
import com.obvelix.utils.ObvelixSession;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter{
     
	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {		
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v ;
		final ObvelixSession session;
		String li_item = navDrawerItems.get(position).getTitle();
		
		// A fresh row is inflated on every call and convertView is never reused, so each row
		// carries only the state set below.
		if(li_item.equals("Information"))
		{
			v = View.inflate(context, R.layout.drawer_list_item2, null);
		}
		else
		{
			v = View.inflate(context, R.layout.drawer_list_item, null);
		}
		TextView txtTitle = v.findViewById(R.id.title1);
		Switch onOffSwitch = v.findViewById(R.id.on_off_switch);
		
		if(li_item.equals("Information"))
		{
			txtTitle.setTextSize(15);
			txtTitle.setClickable(false);
			v.setBackgroundColor(Color.LTGRAY);
			onOffSwitch.setVisibility(View.GONE);
		}
		else if(li_item.equals("Notification"))
		{             
			onOffSwitch.setVisibility(View.VISIBLE);
            session = ObvelixSession.getInstance(context);
            // The switch is set from the stored flag before any listener is attached, so this
            // initial setChecked does not write back to the session.
            if (session.getNotification()) {
            	onOffSwitch.setChecked(true);
            } else {
            	onOffSwitch.setChecked(false);
			}

			// Each toggle writes the new state straight to the session, which the next getView for
			// this row reads back.
			onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						session.setNotification(true);
					} else {
						session.setNotification(false);
					}

				}
			});

		}
		else
		{
			onOffSwitch.setVisibility(View.GONE);
		}
		
		txtTitle.setText(navDrawerItems.get(position).getTitle());
		return v;
	}

}
