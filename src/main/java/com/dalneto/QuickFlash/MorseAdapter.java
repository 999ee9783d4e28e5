/*
 * Renders one list row per character of the translated text, drawing each Morse element as a dot
 * or dash image and highlighting progress. The list items are code strings whose elements are
 * joined by underscores. The separate text string supplies the label for each row, so both are
 * indexed by the same position. setMorseData records per-row progress, a checked flag and an
 * element index, in a map that getView reads. Rows without an entry render unhighlighted and
 * unchecked.
 */
package com.dalneto.QuickFlash;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

class MorseAdapter extends ArrayAdapter<String> {
	
	/**
	 * Caches a row's child views, looked up once at inflation and stored as the view's tag, so
	 * recycled rows skip findViewById.
	 */
	class ViewHolder {
		private TextView mTextChar;
		private TextView mTextCode;
		private LinearLayout mLayoutImage;
		private ImageView[] mImgCode;
		private ImageView mImgCheck;
	}
	
	/**
	 * Progress per row position; filled only by setMorseData and emptied by resetMorseData.
	 */
	private SortedMap<Integer,MorseData> mMorseDataListMap;
	private Context mContext;
	private String m_strText;
	/**
	 * Taken from the returned row while it is still 0; a row not yet laid out reports 0, so later
	 * calls try again.
	 */
	private int m_nViewHeight = 0;
	/**
	 * Ids of the eight element slots in a row; getView shows at most the first eight elements of a
	 * code.
	 */
	int[] nImgIds = {R.id.morse_item_img_code1, R.id.morse_item_img_code2, R.id.morse_item_img_code3,
			R.id.morse_item_img_code4, R.id.morse_item_img_code5, R.id.morse_item_img_code6,
			R.id.morse_item_img_code7, R.id.morse_item_img_code8};

	public MorseAdapter(Context context, int textViewResourceId, List<String> morse, String strText) {
		super(context, textViewResourceId, morse);
		mContext = context;
		m_strText = strText;
		mMorseDataListMap = new TreeMap<Integer,MorseData>();
	}
	
	public int getViewHeight() {
		return m_nViewHeight;
	}
	/**
	 * Creates the row's entry on first use. Later calls always update the checked flag but change
	 * the index only when it is not negative. For example, (3, true, 2) then (3, false, -1) leaves
	 * index 2 and clears the check mark.
	 */
	public void setMorseData(int position, boolean isChecked, int index) {
		if (mMorseDataListMap.containsKey(position)) {
			mMorseDataListMap.get(position).setChecked(isChecked);
			if (index >= 0)
				mMorseDataListMap.get(position).setIndex(index);
		} else
			mMorseDataListMap.put(position, new MorseData(isChecked,index));
	}
	public void resetMorseData() {
		if (mMorseDataListMap != null)
			mMorseDataListMap.clear();
	}
	
	public boolean isSpace(int position) {
		// Positions outside 0..getCount()-1 return false instead of reaching charAt.
		if (position < 0 || position >= getCount())
			return false;
		if (m_strText.charAt(position) == ' ')
			return true;
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			convertView = mInflater.inflate(R.layout.morsecode_item_layout, null);
			mHolder = new ViewHolder();
			mHolder.mTextChar =  (TextView) convertView.findViewById(R.id.morse_item_text_char);
			mHolder.mTextCode = (TextView) convertView.findViewById(R.id.morse_item_text_code);
			mHolder.mLayoutImage = (LinearLayout) convertView.findViewById(R.id.morse_item_image_layout);
			mHolder.mImgCode = new ImageView[8];
			for (int i=0; i<8; i++)
				mHolder.mImgCode[i] = (ImageView) convertView.findViewById(nImgIds[i]);
			mHolder.mImgCheck = (ImageView) convertView.findViewById(R.id.morse_item_img_check);
			convertView.setTag(mHolder);
		} else
			mHolder = (ViewHolder)convertView.getTag();
		// Space rows show a placeholder label and hide the whole image strip.
		if (m_strText.charAt(position) != ' ') {
			mHolder.mTextChar.setText(""+m_strText.charAt(position));
			// Each element longer than one character draws a dash, otherwise a dot; a code with
			// three elements fills slots 0-2 and hides 3-7.
			String[] strCodes = getItem(position).split("_");
			for (int i=0; i<8; i++) {
				if (i < strCodes.length) {
					if (strCodes[i].length() > 1) 
						mHolder.mImgCode[i].setImageResource(R.drawable.icon_dash_s);
					else 
						mHolder.mImgCode[i].setImageResource(R.drawable.icon_dot);
					mHolder.mImgCode[i].setVisibility(View.VISIBLE);
					if (mMorseDataListMap.containsKey(position)) {
						// Slots up to and including the stored index are highlighted, so index 1
						// colours the first two elements and -1 colours none.
						if (i <= mMorseDataListMap.get(position).getIndex())
							mHolder.mImgCode[i].setBackgroundColor(0xffffccaa);
						else 
							mHolder.mImgCode[i].setBackgroundColor(0x00ffffff);
					} else
						mHolder.mImgCode[i].setBackgroundColor(0x00ffffff);
				} else 
					mHolder.mImgCode[i].setVisibility(View.GONE);
			}
			mHolder.mTextCode.setVisibility(View.GONE);
			mHolder.mLayoutImage.setVisibility(View.VISIBLE);
		} else {
			mHolder.mTextChar.setText("<sp>");
			mHolder.mLayoutImage.setVisibility(View.GONE);
		}
		// The check mark follows the stored flag and is hidden for rows with no entry.
		if (mMorseDataListMap.containsKey(position)) {
			if (mMorseDataListMap.get(position).isChecked()) 
				mHolder.mImgCheck.setVisibility(View.VISIBLE);
			else 
				mHolder.mImgCheck.setVisibility(View.GONE);
		} else 
			mHolder.mImgCheck.setVisibility(View.GONE);
		if (m_nViewHeight == 0)
			m_nViewHeight = convertView.getHeight();
		return convertView;
	}
	
}
