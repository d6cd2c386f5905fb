/*
 * Shows a list of app entries, each row with a name, an icon and a selected or deselected marker.
 * getView reuses recycled rows through a holder kept in the view tag, then fills the row from the
 * entry at that position. The adapter keeps its own reference to the list it hands to
 * ArrayAdapter, so the rows it binds come from the same list the superclass counts.
 */
package com.dalravel.alertonfleshlight.callalert;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ApplicationAdapter extends ArrayAdapter<ApplicationInfoToShow> {
	Context context;
	PackageManager packageManager;
	ArrayList<ApplicationInfoToShow> appList;
	Integer[] data;

	public ApplicationAdapter(Context context, int resource, ArrayList<ApplicationInfoToShow> apps) {
		super(context, resource, apps);
		this.appList = apps;
		this.context = context;
		this.packageManager = context.getPackageManager();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder holder = null;
		// A null convertView means no recycled row is available, so one is inflated and its child
		// views are cached in a holder set as the tag; otherwise the holder from the tag saves the
		// findViewById lookups.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_app_layout, null);

			holder = new AppViewHolder();
			holder.tvName = (TextView)convertView.findViewById(R.id.row_app_layput_tv_name);
			holder.ivIcon = (ImageView)convertView.findViewById(R.id.row_app_layout_iv_icon);
			holder.ivSelectApp = (ImageView)convertView.findViewById(R.id.row_app_layout_iv_cb);
			convertView.setTag(holder);
		}
		else {
			holder = (AppViewHolder)convertView.getTag();
		}
		
		// appList is the same list given to the superclass, so position stays within the count the
		// ArrayAdapter reports.
		ApplicationInfoToShow app = appList.get(position);
		holder.tvName.setText(app.getName());
		holder.ivIcon.setImageDrawable(app.getIcon());
		
		// Both branches set the marker because a recycled row may still show the previous entry's
		// state.
		if (app.isSelected()) {
			holder.ivSelectApp.setImageResource(R.drawable.selected);
		}
		else {
			holder.ivSelectApp.setImageResource(R.drawable.deselected);
		}
		
		return convertView;
	}

	/**
	 * Holds the three child views of one row so a recycled row can be refilled without looking
	 * them up again.
	 */
	private static class AppViewHolder {
		ImageView ivIcon;
		TextView tvName;
		ImageView ivSelectApp;
	}

	class LoadAppIcon extends AsyncTask<String, Void, Drawable> {

		private AppViewHolder appViewHolder;
		private int position;

		public LoadAppIcon(AppViewHolder appViewHolder, int position) {
			this.appViewHolder = appViewHolder;
			this.position = position;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable icon = null;
			try {
				icon = packageManager.getApplicationIcon(params[0]);
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return icon;
		}

		@Override
		protected void onPostExecute(Drawable icon) {
			if (icon != null && appViewHolder.ivIcon != null) {
				appViewHolder.ivIcon.setImageDrawable(icon);
				appViewHolder.tvName.setVisibility(View.VISIBLE);
			}
			else {
				appList.remove(position);
			}
		}

	}

}
