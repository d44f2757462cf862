/*
 * Shows favourite drivers as list rows, each with the full name, the licence, the trip count and a
 * delete button. Row taps and delete taps go through fireSelectEvent and fireRemoveEvent to every
 * STFavCabListener, together with the row position. The rows come from the list given to the
 * constructor, which the adapter keeps by reference. Listeners can be added here, but this code
 * has no way to remove them.
 */
package es.zenravia.calvira.user.adapters;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.model.STFavouriteCab;

import java.util.ArrayList;
import java.util.List;

public class CabArrayAdapter extends ArrayAdapter<STFavouriteCab> implements View.OnCreateContextMenuListener {

	private ArrayList<STFavouriteCab> cabs;
	private Activity activity;
	private ArrayList<View> listView;
	private List<STFavCabListener> listeners = new ArrayList<STFavCabListener>();

	public CabArrayAdapter(final Activity activity, ArrayList<STFavouriteCab> cabs) {
		// The base adapter is given no items; getCount and getView read the cabs field instead.
		super(activity, R.layout.row_cab_fav, cabs.size());
		this.activity = activity;
		this.cabs = cabs;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if(listView == null){
			listView = new ArrayList<View>();
		}

		View rowView = convertView;
		// A new row is inflated only when no recycled view is supplied; otherwise the ViewHolder
		// is taken from the row's tag.
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			holder = new ViewHolder();

			rowView = inflater.inflate(R.layout.row_cab_fav, null, true);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		rowView.setClickable(true);
		rowView.setFocusable(true);

		holder.lblName = (TextView) rowView.findViewById(R.id.lblName);
		holder.lblLicense = (TextView) rowView.findViewById(R.id.lblLicense);
		holder.lblNumTravels = (TextView) rowView.findViewById(R.id.lblTravelNum);
		holder.btnDelete = (ImageView) rowView.findViewById(R.id.btnDelete);

		final STFavouriteCab cab = cabs.get(position);

		// The name and surname are joined with a single space; through string concatenation, a
		// null part would show as "null".
		holder.lblName.setText(cab.getName() +" " + cab.getSurname());
		holder.lblLicense.setText(cab.getLicense());
		// The trip count is converted to a String, because TextView.setText(int) would treat a
		// bare int as a resource id.
		holder.lblNumTravels.setText(Integer.toString(cab.getTrips()));

		// The position is captured at bind time and the listener is set again on every bind, so a
		// recycled row reports its current position.
		View.OnClickListener deleteListener = new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
				CabArrayAdapter.this.fireRemoveEvent(position);
			}
		};

		holder.btnDelete.setOnClickListener(deleteListener);

		rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CabArrayAdapter.this.fireSelectEvent(position);				
			}
		});
		
		return rowView;
	}

	public String[] getParams(int position, View convertView, ViewGroup parent){
		String[] params = new String[1];

		return params;
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
	}

	static class ViewHolder {
		public TextView lblName;
		public TextView lblLicense;
		public TextView lblNumTravels;
		public ImageView btnDelete;
	}

	/**
	 * There is no duplicate check, so registering the same listener twice delivers each event to
	 * it twice.
	 */
	public void addFavCabListener(STFavCabListener listener) {
		listeners.add(listener);
	}

	private void fireRemoveEvent(int position) {
		for(STFavCabListener listener:listeners){
			listener.onRemoveCab(position);
		}
	}
	
	/**
	 * The listeners are called in the order they were registered.
	 */
	private void fireSelectEvent(int position) {
		for(STFavCabListener listener:listeners){
			listener.onSelectCab(position);
		}
	}

	public interface STFavCabListener {

		void onRemoveCab(int position);
		void onSelectCab(int position);
	}
	
	@Override
	public int getCount() {
		return this.cabs.size();
	}
}
