/*
 * Keeps one lazily created instance, returned by getInstance, whose getTableName override reports
 * tb_catalog_share to the extended base class.
 */
package com.nd.android.note.atomoperation;

public class OperShareInfo extends OperBaseShareInfo {
	
	private static OperShareInfo mInstance;
	
	public static final String table_name = "tb_catalog_share";

	private OperShareInfo(){
		
	}

	/**
	 * 获取该类实例
	 * @return 该类实例
	 */
	public static OperShareInfo getInstance() {
		if(mInstance == null) {
			mInstance = new OperShareInfo();
		}
		
		return mInstance;
	}

	@Override
	public String getTableName() {
		return table_name;
	}
}
