/*
 * Contract for contacts in a filterable list: a display name, a NAMEFULLSPY string array, a weight
 * and a contact method, each with a getter and setter.
 */
package com.nd.android.note.entity;

public interface IFilterContact {
	/**
	 * 获得联系人姓名
	 */
	public String getName();
	
	public void setName(String name);

    public String[][] getNAMEFULLSPY();
    
    public void setNAMEFULLSPY(String[][] NAME_FULL_SPY);
    
    public int getWeight();
    
    public void setWeight(int weight);
    
    public void setContactMethod(String method);

    public String getContactMethod();
}
