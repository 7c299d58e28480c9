/*
 * Wraps Bouncy Castle's RSA engine to generate a 2048-bit key pair and to encrypt or decrypt
 * single blocks with either the public or the private key. genRSAKeyPair stores the pair in a
 * field that loadPrivateKey and loadPublicKey read back, so it must run before either of them. The
 * four cipher methods take their key as an argument. They wrap RSAEngine in PKCS1Encoding when
 * type is PKCS1, which is the default, and return null instead of throwing when processBlock
 * fails. Each call handles one block, so input larger than the cipher accepts, for example more
 * than 256 - 11 = 245 bytes for PKCS#1 encryption with a 2048-bit key, yields null.
 */
package com.nd.android.common;

import java.math.BigInteger;

import java.security.SecureRandom;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public class RSAUtil {
	/**
	 * Selects bare RSAEngine with no padding.
	 */
	public static final int RAW = 1;// 原始
	/**
	 * Selects PKCS#1 v1.5 padding through PKCS1Encoding.
	 */
	public static final int PKCS1 = 2;// 填充类型
	// 私有变量
	private AsymmetricCipherKeyPair theKeyPair;
	private SecureRandom theSecureRandom;

	/**
	 * Read by each cipher method to decide whether to add PKCS#1 padding.
	 */
	private int type = PKCS1;

	public RSAUtil() 
	{
	}

	/**
	 * Each call replaces theSecureRandom and theKeyPair, so keys loaded earlier no longer match
	 * what the load methods return afterwards.
	 */
	public AsymmetricCipherKeyPair genRSAKeyPair()
	{
		// 随机数生成器
		theSecureRandom = new SecureRandom();
		// 公钥指数 65537
		BigInteger thePublicExponent = new BigInteger("10001", 16);
		// 密钥生成参数：2048位，素数确定性256
		RSAKeyGenerationParameters theRSAKeyGenParam = new RSAKeyGenerationParameters(
				thePublicExponent, theSecureRandom, 2048, 256);
		// 密钥对生成器
		RSAKeyPairGenerator theRSAKeyPairGen = new RSAKeyPairGenerator();

		theRSAKeyPairGen.init(theRSAKeyGenParam);

		// 生成密钥对,此过程需要一定的时间
		theKeyPair = theRSAKeyPairGen.generateKeyPair();
		return theKeyPair;
	}

	/**
	 * 独占这个密钥的方称为私钥
	 */
	public RSAPrivateCrtKeyParameters loadPrivateKey() {

		// Throws NullPointerException if genRSAKeyPair has not run yet, because theKeyPair starts
		// as null.
		return (RSAPrivateCrtKeyParameters) theKeyPair.getPrivate();
	}

	/**
	 * 公开这个密钥的方称为公钥
	 */
	public RSAKeyParameters loadPublicKey() {
		return (RSAKeyParameters) theKeyPair.getPublic();
	}

	/**
	 * 公钥加密
	 * 
	 * @param PubKey
	 * @param clearBytes
	 * @return
	 */
	public byte[] rsaPubEncrypt(RSAKeyParameters PubKey, byte[] clearBytes) {
		AsymmetricBlockCipher eng = new RSAEngine(); // 加密解密机对象实例

		if (type == PKCS1) {
			// 填充方式
			eng = new PKCS1Encoding(eng);
		}
		// 参数值：true是加密，false是解密;PubKey是key;
		eng.init(true, PubKey);
		// 密文
		byte[] data;
		// Any exception, including input too long for one block, is printed and turned into a null
		// result, so callers must check for null.
		try {
			// 对数据加密
			data = eng.processBlock(clearBytes, 0, clearBytes.length);
		} catch (Exception e) {
			data = null;
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 公钥解密
	 * 
	 * @param PubKey
	 * @param clearBytes
	 * @return
	 */
	public byte[] rsaPubDecrypt(RSAKeyParameters PubKey, byte[] clearBytes) 
	{
		// 取得公钥内容
		BigInteger mod = PubKey.getModulus();
		BigInteger pubExp = PubKey.getExponent();

		// 重新初始化密钥构造方法
		RSAKeyParameters pubParameters = new RSAKeyParameters(false, mod,pubExp);
		
		// The key is rebuilt as non-private parameters from its modulus and exponent. Decrypting
		// with it undoes a block made by rsaPriEncrypt.
		AsymmetricBlockCipher eng = new RSAEngine(); // 加密解密机对象实例
		if (type == PKCS1) {
			// 填充方式
			eng = new PKCS1Encoding(eng);
		}
				
		// 参数值：true是加密，false是解密
		eng.init(false, pubParameters);
		// 明文
		byte[] data;
		try {
			// 对数据解密
			data = eng.processBlock(clearBytes, 0, clearBytes.length);
		} catch (Exception e) {
			data = null;
			System.out.println(e);
		}
		return data;
	}
	
	/**
	 * 私钥解密
	 * 
	 * @param prvKeyIn
	 * @param encodedBytes
	 * @return
	 */
	public byte[] rsaPriDecrypt(RSAPrivateCrtKeyParameters prvKeyIn,
			byte[] encodedBytes) {
		// 取得密钥内容
		BigInteger mod = prvKeyIn.getModulus();
		// All eight CRT values are copied into a new RSAPrivateCrtKeyParameters, giving the same
		// key as prvKeyIn.
		BigInteger pubExp = prvKeyIn.getPublicExponent();
		BigInteger privExp = prvKeyIn.getExponent();
		BigInteger pExp = prvKeyIn.getDP();
		BigInteger qExp = prvKeyIn.getDQ();
		BigInteger p = prvKeyIn.getP();
		BigInteger q = prvKeyIn.getQ();
		BigInteger crtCoef = prvKeyIn.getQInv();

		// 重新初始化密钥构造方法
		RSAKeyParameters privParameters = new RSAPrivateCrtKeyParameters(mod,
				pubExp, privExp, p, q, pExp, qExp, crtCoef);  //8个参数需要设置

		AsymmetricBlockCipher eng = new RSAEngine(); // 加密解密机对象实例

		if (type == PKCS1) {
			eng = new PKCS1Encoding(eng);
		}

		// 参数值：true是加密，false是解密
		eng.init(false, privParameters);
		// 明文
		byte[] data;
		try {
			// A failure, such as a block from another key or bad padding, yields null.
			data = eng.processBlock(encodedBytes, 0, encodedBytes.length);
		} catch (Exception e) {
			data = null;
			System.out.println(e);
		}
		return data;
	}
	/**
	 * 私钥加密
	 * 
	 * @param prvKeyIn
	 * @param encodedBytes
	 * @return
	 */
	public byte[] rsaPriEncrypt(RSAPrivateCrtKeyParameters prvKeyIn,byte[] encodedBytes) 
	{
		// 取得密钥内容
		BigInteger mod = prvKeyIn.getModulus();
		// Rebuilds the key in the same way as rsaPriDecrypt. Initialising with true on the private
		// key produces a block that rsaPubDecrypt reverses with the matching public key.
		BigInteger pubExp = prvKeyIn.getPublicExponent();
		BigInteger privExp = prvKeyIn.getExponent();
		BigInteger pExp = prvKeyIn.getDP();
		BigInteger qExp = prvKeyIn.getDQ();
		BigInteger p = prvKeyIn.getP();
		BigInteger q = prvKeyIn.getQ();
		BigInteger crtCoef = prvKeyIn.getQInv();

		// 重新初始化密钥构造方法
		RSAKeyParameters privParameters = new RSAPrivateCrtKeyParameters(mod,
				pubExp, privExp, p, q, pExp, qExp, crtCoef);  //8个参数需要设置

		AsymmetricBlockCipher eng = new RSAEngine(); // 加密解密机对象实例

		if (type == PKCS1) {
			eng = new PKCS1Encoding(eng);
		}
		
		// 参数值：true是加密，false是解密
		eng.init(true, privParameters);
		// 密文
		byte[] data;
		try {
			data = eng.processBlock(encodedBytes, 0, encodedBytes.length);
		} catch (Exception e) {
			data = null;
			System.out.println(e);
		}
		return data;
	}
	
}
