/*
 * Holds one row of the options list: either a section header, or a setting with a big label, a
 * small label, a display type, enabled and checked flags, and optionally a color or a custom View.
 * Each constructor fills a different subset of fields, resolving string resources through the
 * given Context. OptionAdapter and Options read and write the fields directly instead of using
 * accessors, apart from getType and isSection.
 */
package com.dalneto.QuickFlash;

import android.content.Context;
import android.view.View;

class OptionData {

	/**
	 * Values stored in m_nType, from which OptionAdapter chooses the row parts; only the section
	 * constructor sets SECTION.
	 */
	class Type{
		public static final int OTHER = 1;
		public static final int CHECK = 2;
		public static final int COLOR = 3;			// m_nColor 有効
		public static final int INFO = 4;
		public static final int VIEW = 5;			// Viewを生成時使用

		public static final int SECTION = -1;
	}

	protected String m_strSection;
	protected String m_strBig;
	protected String m_strSmall;
	protected int m_nColor;

	protected int m_nType;
	/**
	 * Gates clicks in Options and, in the adapter, the more icon, the checkbox's enabled state and
	 * the label color; the section constructor leaves it false.
	 */
	protected boolean m_bEnabled;
	protected boolean m_bChecked;

	protected View mView;

	/**
	 * Only m_strSection is set here; the label strings stay null, which works because the adapter
	 * never reads them for section rows.
	 */
	public OptionData(Context context, int resource) {
		// セクション　ラベル
		m_strSection = context.getResources().getString(resource);
		m_nType = Type.SECTION;
	}

	public OptionData(Context context, String strBig, int resSmall, int nType) {
		// その他設定のみ
		m_strBig = strBig;
		m_strSmall = context.getResources().getString(resSmall);
		m_nType = nType;
		m_bEnabled = true;
		m_bChecked = false;
	}

	public OptionData(Context context, int resBig, String strSmall, int nType) {
		// その他設定のみ
		m_strBig = context.getResources().getString(resBig);
		m_strSmall = strSmall;
		m_nType = nType;
		m_bEnabled = true;
		m_bChecked = false;
	}

	public OptionData(Context context, int resBig, String strSmall, int nType,
			int nColor) {
		// 色選択
		m_strBig = context.getResources().getString(resBig);
		m_strSmall = strSmall;
		m_nType = nType;
		m_bEnabled = true;
		m_bChecked = false;
		// This is the only constructor that sets m_nColor; with any other constructor it keeps the
		// default 0.
		m_nColor = nColor;
	}

	public OptionData(Context context, int resBig, int resSmall, int nType,
			boolean bEnabled) {
		// その他設定のみ (表示設定可)
		m_strBig = context.getResources().getString(resBig);
		m_strSmall = context.getResources().getString(resSmall);
		m_nType = nType;
		m_bEnabled = bEnabled;
		m_bChecked = false;
	}

	public OptionData(Context context, int resBig, String strSmall, int nType,
			boolean bEnabled) {
		// その他設定のみ (表示設定可)
		m_strBig = context.getResources().getString(resBig);
		m_strSmall = strSmall;
		m_nType = nType;
		m_bEnabled = bEnabled;
		m_bChecked = false;
	}

	public OptionData(Context context, int resBig, int resSmall, int nType,
			boolean bEnabled, boolean bChecked) {
		// チェック設定
		m_strBig = context.getResources().getString(resBig);
		m_strSmall = context.getResources().getString(resSmall);
		m_nType = nType;
		m_bEnabled = bEnabled;
		m_bChecked = bChecked;
	}

	/**
	 * The labels are set to empty strings because VIEW rows display only mView, which the adapter
	 * adds to the row's container.
	 */
	public OptionData(Context context, View v, int nType,boolean bEnabled) {
		// View設定
		m_strBig = "";
		m_strSmall = "";

		mView = v;
		m_nType = nType;
		m_bEnabled = bEnabled;
		m_bChecked = false;
	}

	public int getType() {
		return m_nType;
	}

	public boolean isSection() {
		return m_nType == Type.SECTION;
	}

}
