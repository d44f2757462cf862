package es.zenravia.calvira.user.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import es.zenravia.calvira.user.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries of the left menu, in the order the screens switch on: 0 map, 1 addresses, 2 cabs,
 * 3 profile, 4 share, 5 logout. Tapping a row hands its position to the listeners.
 */
public class STMenuArrayAdapter extends ArrayAdapter<String> {

	private List<SelectedMenuListener> listeners = new ArrayList<SelectedMenuListener>();

	public STMenuArrayAdapter(Activity context) {
		super(context, R.layout.row_menu, R.id.txtMenu, context.getResources().getStringArray(R.array.menu_items));
	}

	/**
	 * The row text is set by ArrayAdapter; the row itself takes the click.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = super.getView(position, convertView, parent);

		rowView.setClickable(true);
		rowView.setFocusable(true);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				STMenuArrayAdapter.this.fireSelectedMenu(position);
			}
		});

		return rowView;
	}

	public void addSelectedMenuListener(SelectedMenuListener listener) {
		this.listeners.add(listener);
	}

	private void fireSelectedMenu(int position) {
		for (SelectedMenuListener listener : listeners) {
			listener.onSelect(position);
		}
	}

	public static interface SelectedMenuListener {
		public void onSelect(int position);
	}
}
