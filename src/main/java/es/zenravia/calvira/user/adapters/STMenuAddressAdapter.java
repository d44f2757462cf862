/*
 * Shows addresses in a menu list, with one text line per row. Each row shows the address alias
 * when it has one, otherwise the street and number. A tap on a row passes the STAddress object
 * itself, not its position, to every SelectedAddressListener. getItem and getCount read the list
 * given to the constructor rather than the base adapter's storage.
 */
package es.zenravia.calvira.user.adapters;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.model.STAddress;

import java.util.ArrayList;
import java.util.List;

public class STMenuAddressAdapter extends ArrayAdapter<STAddress> implements View.OnCreateContextMenuListener {

    private ArrayList<STAddress> items;
	private List<SelectedAddressListener> listeners = new ArrayList<SelectedAddressListener>();
	private int positionSelected = 0;

	public STMenuAddressAdapter(Activity context, ArrayList<STAddress> addresses) {
		// The base adapter is given no items; getItem and getCount are overridden to use items.
		super(context, R.layout.menu_address_row_layout, addresses.size());
        items = addresses;
	}

	@Override
	public STAddress getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		View rowView = convertView;
		if (rowView == null) {
			// The constructor takes an Activity, so this cast holds for adapters built through it.
			LayoutInflater inflater = ((Activity)this.getContext()).getLayoutInflater();
			holder = new ViewHolder();

			rowView = inflater.inflate(R.layout.menu_address_row_layout, null, true);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		rowView.setClickable(true);
		rowView.setFocusable(true);
		
		holder.txtAddress = (TextView) rowView.findViewById(R.id.txtAddress);
		final STAddress address = this.getItem(position);
		
		// The alias is used when it is non-null and not blank after trimming. Otherwise the street
		// and number are joined with a space, e.g. street "Gran Via" and number "5" give "Gran Via
		// 5".
		if(address.getAlias()!=null && !address.getAlias().trim().equals("")){
			holder.txtAddress.setText(address.getAlias());
		}else{
			String street = address.getStreet()+" "+address.getNumber();
			holder.txtAddress.setText(street);
		}

		// The listener holds the address object that was bound, so listeners receive the item
		// itself rather than a position.
		View.OnClickListener defaultListener = new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
				STMenuAddressAdapter.this.fireSelectedAddress(address);
			}
		};
		
		rowView.setOnClickListener(defaultListener);		

		return rowView;
	}
	
	/**
	 * There is no duplicate check, so adding the same listener twice makes it receive each
	 * selection twice.
	 */
	public void addSelectedAddressListener(SelectedAddressListener listener){
		this.listeners.add(listener);
	}

	private void fireSelectedAddress(STAddress address){
		for(SelectedAddressListener listener:listeners){
			listener.onSelectAddress(address);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

	}
	
	public static interface SelectedAddressListener {
		public void onSelectAddress(STAddress address);
	}

	static class ViewHolder {
        public TextView txtAddress;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}
}
