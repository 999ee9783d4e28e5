/*
 * Splits an entry at its colons: the first part is the code and the second the description, so
 * "A:B:C" gives A and B, and "A" gives an empty description.
 */
package com.dalneto.QuickFlash;

class CWData {
	private String m_strCW = "";
	private String m_strCode = "";
	private String m_strDescription = "";
	
	public CWData(String cw) {
		m_strCW = cw;
		
		String[] strTemps = cw.split(":");
		m_strCode = strTemps[0];
		
		if (strTemps.length > 1) {
			m_strDescription = strTemps[1];
		} else {
			m_strDescription = "";
		}
	}
	
	public String getCW() {
		return m_strCW;
	}
	
	public String getCode() {
		return m_strCode;
	}
	
	public String getDescription() {
		return m_strDescription;
	}
}
