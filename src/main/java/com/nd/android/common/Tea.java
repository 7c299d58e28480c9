/*
 * Encrypts and decrypts byte arrays as 32-bit words under a key of four 32-bit words, wrapping
 * results in EncryptResult. encrypt packs the input big-endian behind a leading length word, runs
 * the mixing rounds forward and writes the words back as bytes. decrypt reads the words, runs the
 * same rounds backwards and uses the recovered length to cut off the padding. Word arithmetic is
 * done in long and folded back to unsigned 32-bit values by longToUintVal after each step.
 */
package com.nd.android.common;

import com.nd.android.note.entity.EncryptResult;

/**
 * 加解密算法类
 */
public class Tea {
	/**
	 * Added to sum once per round in encrypt and subtracted once per round in decrypt.
	 */
	private final static long DELTA = 0x9E3779B9L;

	/**
	 * 加密
	 *
	 * @param content 待加密内容
	 * @param key     密钥key
	 * @return 加密后的EncryptResult，包括加密状态和加密后的byte[]，成功返回true，其他返回false
	 */
	public static EncryptResult encrypt(byte[] content, byte[] key) {
		// The key must hold at least 16 bytes, since the rounds index key words 0 to 3. Bytes
		// after the first 16 are never read.
		return encrypt(content, 0, byteToLong(key, 0));
	}

	/**
	 * 加密
	 *
	 * @param content 待加密内容
	 * @param offset  开始加密的索引位置
	 * @param key     密钥key
	 * @return 加密后的EncryptResult，包括加密状态和加密后的byte[]，成功返回true，其他返回false
	 */
	public static EncryptResult encrypt(byte[] content, int offset, long[] key) {
		int nInLen = content.length;
		// Output is one length word plus the input rounded up to whole words: 5 bytes give
		// ((5+3)/4 + 1) * 4 = 12.
		int nOutLen = ((nInLen - 1 + 4) / 4 + 1) * 4;

		long[] tempLong = byteToLongForEncrypt(content, offset, nInLen);

		// Inputs under two bytes return null instead of an EncryptResult.
		if (content.length > 1) {
			int n = tempLong.length;
			long z = tempLong[n - 1], y = 0, sum = 0;
			long e = 0;
			int p = 0, q = 0;

			// Runs 6 + 52/n rounds, 23 for n = 3. Each round updates every word from its previous
			// neighbour z, next neighbour y, the running sum and the key word chosen by (p & 3) ^
			// e. The last word wraps round to word 0, using the p = n - 1 left over from the loop.
			for (q = 6 + 52 / n; q-- > 0; ) {
				sum = longToUintVal(sum + DELTA);
				e = sum >> 2 & 3;

				for (p = 0; p < n - 1; p++) {
					y = tempLong[p + 1];

					tempLong[p] = longToUintVal(tempLong[p] + longToUintVal(longToUintVal(z >> 5 ^ longToUintVal(y << 2)) + longToUintVal(y >> 3 ^ longToUintVal(z << 4))
							^ longToUintVal(sum ^ y) + longToUintVal(key[(int) (p & 3 ^ e)] ^ z)));
					z = tempLong[p];
				}

				y = tempLong[0];
				tempLong[n - 1] = longToUintVal(tempLong[n - 1] + longToUintVal(longToUintVal(z >> 5 ^ longToUintVal(y << 2)) + longToUintVal(y >> 3 ^ longToUintVal(z << 4))
						^ longToUintVal(sum ^ y) + longToUintVal(key[(int) (p & 3 ^ e)] ^ z)));
				z = tempLong[n - 1];
			}

			return encryptResultToByte(tempLong, nOutLen, nInLen);
		}

		return null;
	}

	/**
	 * 逆加密算法
	 *
	 * @param encryptContent 加密内容
	 * @param key            密钥key
	 * @return 解密后的EncryptResult，包括解密状态和解密后的byte[]，成功返回true，其他返回false
	 */
	public static EncryptResult decrypt(byte[] encryptContent, byte[] key) {
		return decrypt(encryptContent, 0, byteToLong(key, 0));
	}

	/**
	 * 逆加密算法
	 *
	 * @param encryptContent 加密内容
	 * @param offset         开始解密的索引位置
	 * @param key            密钥key
	 * @return 解密后的解密结果，是否解密成功和解密后的EncryptResult
	 */
	public static EncryptResult decrypt(byte[] encryptContent, int offset, long[] key) {
		// Trailing bytes that do not fill a word are ignored, and fewer than two words gives a
		// failed result.
		long[] tempInt = byteToLong(encryptContent, offset);

		if (tempInt.length > 1) {

			long z = 0, y = tempInt[0], sum = 0;
			long e = 0;
			int p = 0, q = 0;

			int n = tempInt.length;
			q = 6 + 52 / n;
			// sum starts at q times DELTA and is not reduced to 32 bits. Only its low bits reach
			// the mix, through longToUintVal and the & 3, which matches encrypt's reduced sum.
			// Subtracting DELTA each round brings sum to zero after exactly q rounds.
			sum = q * DELTA;
			while (sum != 0) {
				e = sum >> 2 & 3;

				// Rounds run in reverse: words n-1 down to 1 subtract the same term encrypt added,
				// then word 0 is restored using the wrapped neighbour tempInt[n-1].
				for (p = n - 1; p > 0; p--) {
					z = tempInt[p - 1];
					tempInt[p] = longToUintVal(tempInt[p] - longToUintVal(longToUintVal(z >> 5 ^ longToUintVal(y << 2)) + longToUintVal(y >> 3 ^ longToUintVal(z << 4))
							^ longToUintVal(sum ^ y) + longToUintVal(key[(int) (p & 3 ^ e)] ^ z)));
					y = tempInt[p];
				}
				z = tempInt[n - 1];
				tempInt[0] = longToUintVal(tempInt[0] - longToUintVal(longToUintVal(z >> 5 ^ longToUintVal(y << 2)) + longToUintVal(y >> 3 ^ longToUintVal(z << 4))
						^ longToUintVal(sum ^ y) + longToUintVal(key[(int) (p & 3 ^ e)] ^ z)));
				y = tempInt[0];
				sum -= DELTA;
			}

			return decryptResultToByte(tempInt, 0, encryptContent.length);
		} else {
			EncryptResult result = new EncryptResult();
			result.result = false;
			result.byteReslut = null;
			return result;
		}
	}

	/**
	 * 将byte[]转换成long[]
	 *
	 * @param content 加密内容
	 * @param offset  开始加密索引
	 * @return 加密数组
	 */
	private static long[] byteToLong(byte[] content, int offset) {
		// Packs four bytes big-endian into each word and drops a tail of one to three bytes. The
		// array is sized from the full length, whatever the offset.
		long[] result = new long[content.length >> 2];

		int i = 0;
		for (int j = offset; j + 3 < content.length; j += 4) {
			result[i++] = transform(content[j + 3]) | ((long) transform(content[j + 2]) << 8)
					| ((long) transform(content[j + 1]) << 16) | ((long) transform(content[j]) << 24);
		}
		return result;
	}

	/**
	 * 将解密后的long[]转换成byte[]
	 *
	 * @param content 已解密内容
	 * @param offset  开始解密索引
	 * @param nInLen  加密内容长度
	 * @return 解密结果
	 */
	private static EncryptResult decryptResultToByte(long[] content, int offset, int nInLen) {
		int nOutLen;
		byte[] pszDesBuf;
		EncryptResult returnRst = new EncryptResult();
		returnRst.result = false;

		int by1 = transform((byte) ((content[0]) >> 24)),
				by2 = transform((byte) ((content[0]) >> 16)),
				by3 = transform((byte) ((content[0]) >> 8)),
				by4 = transform((byte) (content[0]));

		// Word 0 carries the plaintext length in reversed byte order, as written by htonl, so its
		// bytes are read lowest first: word 0x05000000 gives 5. When by4 is 128 or more the int
		// sum overflows to a negative value, which the range check below rejects.
		nOutLen = by2 * 256 + by1 + 256 * 256 * by3 + 256 * 256 * 256 * by4;
		// 创建解密后的数组
		if (nOutLen < 0 || nOutLen > 15464691) {
			// 长度不合法时只返回前8个字节，结果标记为失败
			pszDesBuf = new byte[8];

			pszDesBuf[0] = (byte) ((content[1]) >> 24);
			pszDesBuf[1] = (byte) ((content[1]) >> 16);
			pszDesBuf[2] = (byte) ((content[1]) >> 8);
			pszDesBuf[3] = (byte) (content[1]);
			if (content.length > 2) {
				pszDesBuf[4] = (byte) ((content[2]) >> 24);
				pszDesBuf[5] = (byte) ((content[2]) >> 16);
				pszDesBuf[6] = (byte) ((content[2]) >> 8);
				pszDesBuf[7] = (byte) (content[2]);
			}

			returnRst.byteReslut = pszDesBuf;
			return returnRst;
		}

		pszDesBuf = new byte[nOutLen];

		// Words 1 onward are unpacked big-endian, and anything past nOutLen (the zero padding) is
		// skipped. For example, 12 input bytes carry 2 data words, and a length of 5 keeps 5 of
		// their 8 bytes. If the length exceeds the data, the tail stays zero.
		for (int i = 1; i < nInLen / 4; i++) {
			if ((i - 1) * 4 < nOutLen)
				pszDesBuf[(i - 1) * 4] = (byte) ((content[i]) >> 24);
			if ((i - 1) * 4 + 1 < nOutLen)
				pszDesBuf[(i - 1) * 4 + 1] = (byte) ((content[i]) >> 16);
			if ((i - 1) * 4 + 2 < nOutLen)
				pszDesBuf[(i - 1) * 4 + 2] = (byte) ((content[i]) >> 8);
			if ((i - 1) * 4 + 3 < nOutLen)
				pszDesBuf[(i - 1) * 4 + 3] = (byte) (content[i]);
		}

		returnRst.result = true;
		returnRst.byteReslut = pszDesBuf;

		return returnRst;
	}

	/**
	 * 将byte转换为int类型
	 *
	 * @param temp byte
	 * @return int类型
	 */
	private static int transform(byte temp) {
		int tempInt = temp;

		// Maps a signed byte to 0-255, so -1 becomes 255.
		if (tempInt < 0)
			tempInt += 256;

		return tempInt;
	}

	/**
	 * 将long类型转化成无符号int型
	 */
	private static long longToUintVal(long temp) {
		// Reduces to the low 32 bits read as unsigned: -1 becomes 4294967295 and 4294967299
		// becomes 3. Values already in range pass unchanged.
		if (temp >= 4294967296l || temp < 0) {
			int tempInt = (int) temp;

			if (tempInt < 0)
				temp = ((long) tempInt) + 4294967296l;
			else
				temp = tempInt;
		}

		return temp;
	}

	/**
	 * 将byte[] 转换成long[]
	 *
	 * @param content 加密内容
	 * @param offset  开始加密索引
	 * @param nInLen  加密内容长度
	 * @return 加密结果
	 */
	private static long[] byteToLongForEncrypt(byte[] content, int offset, int nInLen) {
		// Word 0 holds the length and the rest hold the input big-endian, with the last word
		// zero-padded when the length is not a multiple of four.
		long[] nTobeEncrypt = new long[(nInLen - 1 + 4) / 4 + 1];

		long u1, u2, u3, u4;

		nTobeEncrypt[0] = htonl(nInLen);

		for (int i = 0; i < (nInLen - 1 + 4) / 4; i++) {
			u1 = u2 = u3 = u4 = 0;

			if (i * 4 < nInLen)
				u1 = longToUintVal(transform(content[i * 4]) * 256 * 256 * 256);
			if (i * 4 + 1 < nInLen)
				u2 = longToUintVal(transform(content[i * 4 + 1]) * 256 * 256);
			if (i * 4 + 2 < nInLen)
				u3 = longToUintVal(transform(content[i * 4 + 2]) * 256);
			if (i * 4 + 3 < nInLen)
				u4 = longToUintVal(transform(content[i * 4 + 3]));

			nTobeEncrypt[i + 1] = longToUintVal(u1 + u2 + u3 + u4);
		}

		return nTobeEncrypt;
	}

	/**
	 * 将主机数转换成网络字节顺序
	 */
	public static long htonl(long v) {
		int by1 = transform((byte) v),
				by2 = transform((byte) (v >> 8)),
				by3 = transform((byte) (v >> 16)),
				by4 = transform((byte) (v >> 24));

		// Reverses the four low bytes, so 5 (0x00000005) becomes 0x05000000. Because words are
		// later written big-endian, the length lands in the first four output bytes lowest byte
		// first.
		long nRet = longToUintVal(longToUintVal(256 * 256 * 256 * by1)
				+ longToUintVal(256 * 256 * by2)
				+ longToUintVal(256 * by3) + by4);

		return nRet;
	}

	/**
	 * 将加密的long[]转换为byte[] 和  是否成功加密
	 *
	 * @param nTobeEncrypt 加密内容
	 * @param nOutLen      输出长度
	 * @param nInLen       输入长度
	 * @return 加密结果
	 */
	private static EncryptResult encryptResultToByte(long[] nTobeEncrypt, int nOutLen, int nInLen) {
		byte[] bresult = new byte[nOutLen];

		// Writes each of the (nInLen+3)/4 + 1 words big-endian, exactly filling the nOutLen bytes.
		for (int i = 0; i < (nInLen - 1 + 4) / 4 + 1; i++) {
			bresult[i * 4] = (byte) (nTobeEncrypt[i] >> 24);
			bresult[i * 4 + 1] = (byte) (nTobeEncrypt[i] >> 16);
			bresult[i * 4 + 2] = (byte) (nTobeEncrypt[i] >> 8);
			bresult[i * 4 + 3] = (byte) nTobeEncrypt[i];
		}

		EncryptResult result = new EncryptResult();
		result.result = true;
		result.byteReslut = bresult;

		return result;
	}
}
