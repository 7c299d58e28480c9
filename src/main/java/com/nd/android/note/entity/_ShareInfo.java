/*
 * Share link that adds a contact name and nick name; the inherited JSON methods neither read nor
 * write either field.
 */
package com.nd.android.note.entity;

public class _ShareInfo extends BaseShareInfo {
	public String contact_name;
	public String contact_nick_name;

}
