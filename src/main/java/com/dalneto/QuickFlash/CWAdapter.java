/*
 * Fills each list row with a CWData entry's code and description, and reuses recycled rows through
 * a holder stored in the row's tag.
 */
package com.dalneto.QuickFlash;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class CWAdapter extends ArrayAdapter<CWData> {

	class ViewHolder {
		private TextView mTextCode;
		private TextView mTextDescription;
	}

	private Context mContext;

	public CWAdapter(Context context, int textViewResourceId, List<CWData> cw) {
		super(context, textViewResourceId, cw);

		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;

		// Only new rows are inflated and searched with findViewById; a recycled row's tag already
		// holds its two TextViews, so every row handed back must have been built here.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the layout root's own layout params are not applied to
			// the row.
			convertView = mInflater.inflate(R.layout.morsecode_itemcw_layout, null);

			mHolder = new ViewHolder();

			mHolder.mTextCode = (TextView) convertView.findViewById(R.id.morse_itemCW_text_code);
			mHolder.mTextDescription = (TextView) convertView.findViewById(R.id.morse_itemCW_text_description);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		mHolder.mTextCode.setText(getItem(position).getCode());
		mHolder.mTextDescription.setText(getItem(position).getDescription());

		return convertView;
	}

}
