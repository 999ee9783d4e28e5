/*
 * Turns a list of OptionData entries into rows of one shared layout, options_item_layout, showing
 * or hiding its parts for each entry. Section entries show only a header text and report as
 * disabled, so the list does not treat them as clickable. VIEW entries show the entry's own View
 * in a container. Other entries show a label, an optional sublabel and, depending on type, a more
 * or info icon, a color swatch or a checkbox. Rows are recycled through a ViewHolder kept in the
 * row's tag, so every bind must reset each part's visibility rather than rely on the inflated
 * defaults.
 */
package com.dalneto.QuickFlash;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

class OptionAdapter extends ArrayAdapter<OptionData> implements Adapter {

	/**
	 * Kept only to reach the layout inflater in getView.
	 */
	private Context mContext;

	public OptionAdapter(Context context, int textViewResourceId,
			List<OptionData> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
	}

	@Override
	public int getItemViewType(int position) {
		// isEnabled below relies on this mapping, and sections are the only entries that map to 0.
		OptionData mData = getItem(position);
		// セクション: 0, 設定項目: 1
		return (mData.isSection()? 0 : 1);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row, which is how section headers
		// become unselectable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OptionData mOptData = getItem(position);
		ViewHolder mHolder;

		// A fresh row is inflated and its child views are looked up once; storing the ViewHolder
		// as the tag lets a recycled row skip every findViewById.
		if (convertView == null) {
			convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
					inflate(R.layout.options_item_layout, null);
			mHolder = new ViewHolder();
			mHolder.mTextSection = (TextView)convertView.findViewById(R.id.options_item_section);
			mHolder.mLayoutItem = (RelativeLayout)convertView.findViewById(R.id.options_item_layout);
			mHolder.mTextBig = (TextView)convertView.findViewById(R.id.options_item_label_big);
			mHolder.mTextSmall = (TextView)convertView.findViewById(R.id.options_item_label_small);
			mHolder.mImgColor = (ImageView)convertView.findViewById(R.id.options_item_img_color);
			mHolder.mImgOther = (ImageView)convertView.findViewById(R.id.options_item_img_other);
			mHolder.mCheck = (CheckBox)convertView.findViewById(R.id.options_item_chk);
			mHolder.mLayoutView = (LinearLayout)convertView.findViewById(R.id.options_itemView_layout);

			convertView.setTag(mHolder);

		} else {
			mHolder = (ViewHolder)convertView.getTag();
		}

		// The container is emptied first so it holds only this item's view. The custom view is
		// attached on every bind, since a recycled row may have shown another item.
		mHolder.mLayoutView.removeAllViews();
		if(mOptData.getType() == OptionData.Type.VIEW){
			mHolder.mLayoutView.addView(mOptData.mView);
		}

		// Section rows hide both the item layout and the custom view container, leaving only the
		// header text.
		if (mOptData.isSection()) {		// セクションの場合
			mHolder.mTextSection.setVisibility(View.VISIBLE);
			mHolder.mLayoutItem.setVisibility(View.GONE);
			mHolder.mLayoutView.setVisibility(View.GONE);
			mHolder.mTextSection.setText(mOptData.m_strSection);

		} else {
			mHolder.mTextSection.setVisibility(View.GONE);
			mHolder.mLayoutItem.setVisibility(View.VISIBLE);

			if(mOptData.getType() == OptionData.Type.VIEW){	//Viewを表示する場合
				// VIEW entries hide the standard label layout entirely, so their empty m_strBig
				// and m_strSmall are never shown.
				mHolder.mLayoutItem.setVisibility(View.GONE);
				mHolder.mLayoutView.setVisibility(View.VISIBLE);
			}else{
				mHolder.mLayoutView.setVisibility(View.GONE);
				mHolder.mTextBig.setText(mOptData.m_strBig);
				// 設定項目
				if (mOptData.m_strSmall.length() > 0) {
					mHolder.mTextSmall.setText(mOptData.m_strSmall);
					mHolder.mTextSmall.setVisibility(View.VISIBLE);
				} else {
					mHolder.mTextSmall.setVisibility(View.GONE);
				}

				// 表示するか否か
				switch (mOptData.getType()) {
					// OTHER and COLOR share the more-icon rule: the icon shows only while the
					// entry is enabled, and COLOR also paints the swatch with m_nColor.
					case OptionData.Type.OTHER:
					case OptionData.Type.COLOR:
						if (mOptData.m_bEnabled) {
							mHolder.mImgOther.setImageResource(android.R.drawable.ic_menu_more);
							mHolder.mImgOther.setVisibility(View.VISIBLE);
						} else {
							mHolder.mImgOther.setVisibility(View.GONE);
						}

						if (mOptData.getType() == OptionData.Type.COLOR) {
							mHolder.mImgColor.setBackgroundColor(mOptData.m_nColor);
							mHolder.mImgColor.setVisibility(View.VISIBLE);
						} else {
							mHolder.mImgColor.setVisibility(View.GONE);
						}

						mHolder.mCheck.setVisibility(View.GONE);

						break;
					case OptionData.Type.CHECK:
						// The checkbox mirrors m_bChecked, which Options updates on click so that
						// a rebound row keeps the toggled state.
						mHolder.mCheck.setChecked(mOptData.m_bChecked);
						mHolder.mCheck.setVisibility(View.VISIBLE);
						mHolder.mCheck.setEnabled(mOptData.m_bEnabled);
						mHolder.mImgColor.setVisibility(View.GONE);
						mHolder.mImgOther.setVisibility(View.GONE);
						break;
					// INFO shows the info icon whether or not the entry is enabled. A type value
					// matching no case changes no icon or checkbox visibility, leaving whatever
					// the recycled row last showed.
					case OptionData.Type.INFO:
						mHolder.mImgOther.setImageResource(android.R.drawable.ic_menu_info_details);
						mHolder.mImgOther.setVisibility(View.VISIBLE);
						mHolder.mImgColor.setVisibility(View.GONE);
						mHolder.mCheck.setVisibility(View.GONE);
						break;
				}
				// 項目名の色
				if (mOptData.m_bEnabled) {
					// Enabled labels use a near-white color and disabled ones a dimmer grey, both
					// fully opaque ARGB values.
					mHolder.mTextBig.setTextColor(0xffeeeeee);
				} else {
					mHolder.mTextBig.setTextColor(0xffaaaaaa);
				}
			}
			// アイテムを選択するか否か
			convertView.setEnabled(mOptData.m_bEnabled);
		}

		return convertView;
	}

	/**
	 * Caches the row's child views so rebinding a recycled row needs no lookups.
	 */
	class ViewHolder {
		private TextView mTextSection;
		private RelativeLayout mLayoutItem;
		private TextView mTextBig;
		private TextView mTextSmall;
		private ImageView mImgColor;
		private ImageView mImgOther;
		private CheckBox mCheck;
		private LinearLayout mLayoutView;
	}

}
