/*
 * Encrypts with single DES, one 8-byte block at a time into the same offset of an equal-sized
 * output, so identical input blocks give identical output blocks.
 */
package com.nd.android.common;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * 单DES加密(ECB，不填充，输出与输入等长)
 */
public class DES_Short {
	/**
	 * @param data 长度为8的倍数
	 * @param key 8字节密钥
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		DESEngine engine = new DESEngine();
		engine.init(true, new KeyParameter(key));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += engine.getBlockSize()) {
			engine.processBlock(data, i, out, i);
		}
		return out;
	}
}
