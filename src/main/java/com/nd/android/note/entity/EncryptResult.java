/*
 * Pairs a success flag with the bytes produced by an encryption step.
 */
package com.nd.android.note.entity;

public class EncryptResult {
	public boolean result;
	public byte[] byteReslut; //加密的数据
}
