/*
 * Holds paging parameters for a query: a sort key, an order, a start offset and a row limit, all
 * set by the constructor.
 */
package com.nd.android.note.entity;

//分页时候的实体类
public class PageInfo {
	public String sort_by;
	public String order;
	public int offset;
	public int limit;
	
	public PageInfo(String sortBy,String _order,int _offset,int _limit){
		sort_by=sortBy;
		order=_order;
		offset=_offset;
		limit=_limit;
	}
}
