/*
 * Holds one row's progress for MorseAdapter: whether it is checked and the index of the last
 * element to highlight.
 */
package com.dalneto.QuickFlash;

class MorseData {

	private boolean m_bIsChecked = false;
	private int m_nIndex = 0;
	
	public MorseData() {
	}
	
	public MorseData(boolean isChecked, int index) {
		m_bIsChecked = isChecked;
		m_nIndex = index;
	}
	
	public boolean isChecked() {
		return m_bIsChecked;
	}
	public void setChecked(boolean check) {
		m_bIsChecked = check;
	}
	public int getIndex() {
		return m_nIndex;
	}
	public void setIndex(int index) {
		m_nIndex = index;
	}
}
