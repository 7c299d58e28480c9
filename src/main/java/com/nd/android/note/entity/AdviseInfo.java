/*
 * Plain record of a question with its ask time, answer and answer time; LoadFormCursor fills its
 * public fields by column name.
 */
package com.nd.android.note.entity;

public class AdviseInfo extends NDBaseClass {
	
	private static final long serialVersionUID = 5307342654346531734L;
	public long UAP_UID;
	public String QUEST_NO = "";
	public String QUEST="";
	public String ASK_TIME = "";
	public String ANSWER = "";
	public String ANSWER_TIME = "";
	public int FLAG;
}
