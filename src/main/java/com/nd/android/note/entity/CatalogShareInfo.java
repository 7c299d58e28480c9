package com.nd.android.note.entity;

/**
 * These share_to and share_type fields are separate from the BaseShareInfo ones, since this class
 * extends CatalogInfo.
 */
public class CatalogShareInfo extends CatalogInfo {
	public long share_to; // 共享关联表的外键
	public int share_type; // 0 = to contact ,1 = to coproject ,>1 = to group
	
	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = -2624825999085566001L;
}
