package com.nd.android.note.entity;

/**
 * A contact read from the device's address book (SharePro.getLocalContact): one entry per phone
 * number or e-mail of a raw contact.
 */
public class ContactInfo implements IFilterContact {
	public String name;// 姓名
	public String contactMethod;// 电话号码或邮箱
	public int phoneCid;// 通讯录中的_id
	public String[][] NAME_FULL_SPY;// 全拼信息
	private int weight;// 权重信息

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String[][] getNAMEFULLSPY() {
		return NAME_FULL_SPY;
	}

	@Override
	public void setNAMEFULLSPY(String[][] nameFULLSPY) {
		NAME_FULL_SPY = nameFULLSPY;
	}

	@Override
	public int getWeight() {
		return weight;
	}

	@Override
	public void setWeight(int weight) {
		this.weight = weight;
	}

	@Override
	public void setContactMethod(String method) {
		this.contactMethod = method;
	}

	@Override
	public String getContactMethod() {
		return contactMethod;
	}

	/**
	 * Copies the name (nick name), the contact method (contact_name) and the spellings into pc.
	 */
	public void changeToPersonContact(PersonContact pc) {
		pc.setName(name);
		pc.setContactMethod(contactMethod);
		pc.setNAMEFULLSPY(NAME_FULL_SPY);
	}
}
