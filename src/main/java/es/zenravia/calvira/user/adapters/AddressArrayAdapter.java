/*
 * Shows favourite addresses as list rows, each with an alias, the full address text and a delete
 * button. A tap on the row or on the delete button is sent to every registered FavAddressListener,
 * together with the row position. Rows and the count come from the list given to the constructor,
 * which the adapter keeps by reference, not from the base adapter's own storage.
 */
package es.zenravia.calvira.user.adapters;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.model.STAddress;

import java.util.ArrayList;

public class AddressArrayAdapter extends ArrayAdapter<STAddress> implements View.OnCreateContextMenuListener {

    private ArrayList<STAddress> addresses;
	private Activity activity;
    private ArrayList<View> listView;
	private ArrayList<FavAddressListener> listeners = new ArrayList<>();

	public AddressArrayAdapter(final Activity activity, ArrayList<STAddress> addresses) {
		// The base adapter is given no items; getCount and getView read the addresses field
		// instead.
		super(activity, R.layout.row_address_fav, addresses.size());
		this.activity = activity;
        this.addresses = addresses;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if(listView == null){
			listView = new ArrayList<View>();
		}

		View rowView = convertView;
		// A new row is inflated only when no recycled view is supplied; a recycled row gets its
		// ViewHolder back from its tag.
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			holder = new ViewHolder();

			rowView = inflater.inflate(R.layout.row_address_fav, null, true);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		rowView.setClickable(true);
		rowView.setFocusable(true);

		// The child views are looked up again on every call, including for recycled rows, so the
		// holder's fields are refreshed each time.
		holder.lLayoutButton = (LinearLayout) rowView.findViewById(R.id.linearButton);
		holder.textName = (TextView) rowView.findViewById(R.id.txtAlias);
		holder.textAddress = (TextView) rowView.findViewById(R.id.txtPlace);
		holder.btnDelete = (ImageView) rowView.findViewById(R.id.btnDelete);

		final STAddress address = addresses.get(position);

		holder.textName.setText(address.getAlias());

		// The second line is whatever STAddress.toString returns.
		holder.textAddress.setText(address.toString());


		// The position is captured at bind time, and the listeners are set again on every bind, so
		// a recycled row reports its current position.
		View.OnClickListener defaultListener = new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
                for(FavAddressListener listener : listeners){
                    listener.onSelect(position);
                }
            }
		};

		rowView.setOnClickListener(defaultListener);

		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                for(FavAddressListener listener : listeners){
                    listener.onRemove(position);
                }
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

    @Override
    public int getCount() {
        return addresses.size();
    }

    /**
     * A listener that is already registered is not added again, so it receives each event only
     * once.
     */
    public void addFavAddressListener(FavAddressListener favAddressListener) {
		if(!listeners.contains(favAddressListener)){
			listeners.add(favAddressListener);
		}
	}

	public void removeFavAddressListener(FavAddressListener favAddressListener) {
		listeners.remove(favAddressListener);
	}

	/**
	 * Positions index the list that was passed to the constructor.
	 */
	public interface FavAddressListener {

        void onRemove(int position);

        void onSelect(int position);
    }

	static class ViewHolder {
		public TextView textName;
		public TextView textAddress;
		public ImageView btnDelete;
		public LinearLayout lLayoutButton;
	}
}
