/*
 * Holds one dictionary row keyed by TABLE_NAME and COL_NAME, with up to four value and description
 * pairs. LoadFormCursor fills its public fields by column name.
 */
package com.nd.android.note.entity;

public class NoteDict extends NDBaseClass {
	public String TABLE_NAME="";
	public String COL_NAME="";
	public String COL_DESC="";
	public String VAL1="";
	public String VAL1_DESC="";
	public String VAL2="";
	public String VAL2_DESC="";
	public String VAL3="";
	public String VAL3_DESC="";
	public String VAL4="";
	public String VAL4_DESC="";
	public String COMMON_TYPE="";
	public String ISSYSTEM="";
	public long USER_ID;
	public String STATE="";
	/**
	 * LoadFormCursor skips null or empty column values, so a row with no state date keeps
	 * 1900-01-01.
	 */
	public String STATE_DATE="1900-01-01";
	public String UPDATE_CHECK="";
	public int IS_HIDE;

}
