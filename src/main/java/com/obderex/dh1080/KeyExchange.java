/*
 * Runs one side of a DH1080 Diffie-Hellman exchange over a fixed large prime p with generator 2.
 * The constructor picks a random private key below p and keeps retrying until the public key lies
 * strictly between 1 and p and passes the subgroup check. decodePublicKey must accept the peer's
 * key before getExchangeKey or generateExchangeKey can work. The shared secret is hashed with
 * SHA-256 and then encoded with Base64. Each instance records its creation time so that hasExpired
 * can age it out.
 */
package com.obderex.dh1080;

import android.util.Log;

import com.obderex.ctcp.CTCPHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

@SuppressWarnings("nls")
public final class KeyExchange 
{

	private String mExchangeKey = null;
	private long mTimestamp = 0;
	private BigInteger mPrivateKey;
	private BigInteger mPublicKey;
	private BigInteger mOtherPublicKey;
	
	public KeyExchange()
	{
		// The creation time is stored for the expiry check in hasExpired.
		this.mTimestamp = CTCPHelper.getCurrentTimestamp();
		try 
		{
		
			SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
			
			// The loop retries until the private key is below p, the public key is in range, and
			// validateKeys passes. If SHA1PRNG is unavailable, both keys stay null.
			while (true)
			{
				mPrivateKey = new BigInteger (1080, prng);

				if (mPrivateKey.compareTo(p) < 0)
				{
					mPublicKey = g.modPow(mPrivateKey, p);
				
					if ((BigInteger.ONE.compareTo(mPublicKey) < 0) && (mPublicKey.compareTo(p) < 0))
					{
						if (validateKeys())
						{
							break;
						}
					}
				}
			}
		} 
		catch (NoSuchAlgorithmException e) 
		{
			Log.e("ObdeRex", "[DH1080] Your android device does not support the DH algorithm: " + e.getMessage());
		}
	}
	
	public BigInteger getPublicKey()
	{
		return this.mPublicKey;
	}
	
	/**
	 * The key is derived lazily on the first call. It stays null while no peer key has been
	 * accepted, so a later call retries.
	 */
	public String getExchangeKey()
	{
		if (null == mExchangeKey) 
		{
	        generateExchangeKey();
		}
		
		return this.mExchangeKey;
	}
	
	private boolean validateKeys()
	{
		// q is (p-1)/2, so this checks that the public key raised to q, mod p, equals 1.
		BigInteger check = mPublicKey.modPow(q, p);
		return check.equals(BigInteger.ONE);
	}
	
	/**
	 * Returns false and leaves mExchangeKey unchanged when SHA-256 is missing or no peer key has
	 * been accepted. In the second case generateSecretKey throws the NullPointerException that is
	 * caught below.
	 */
	public boolean generateExchangeKey()
	{
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(generateSecretKey());
			byte[] resultByte = messageDigest.digest();
	        mExchangeKey = Base64.encode(resultByte);
	        return true;
		} 
		catch (NoSuchAlgorithmException e) 
		{
			Log.e("ObdeRex", "[DH1080] Your android device does not support the SHA-256 algorithm: " + e.getMessage());
		}
		catch (NullPointerException e)
		{
			/* Ignore */ 
		}
		return false;
	}
	
	private byte[] generateSecretKey()
	{
		if (null == mOtherPublicKey)
		{
			throw new NullPointerException();
		}
		
		// The shared secret is the peer's public key raised to the own private key, mod p.
		return com.obderex.fish.Utils.toByte(mOtherPublicKey.modPow(mPrivateKey, p));
	}
	
	public void decodePublicKey(String key)
	{
		// The decoded bytes are read as an unsigned magnitude, so the key is never negative.
		BigInteger otherKey = new BigInteger(1, Base64.decode(key));
		
		// The peer key must lie strictly between 1 and p-1 and pass the same subgroup check.
		// Otherwise any previously accepted key is cleared.
		if ((BigInteger.ONE.compareTo(otherKey) < 0) && (otherKey.compareTo(p_minus_one) < 0)
				&& otherKey.modPow(q, p).equals(BigInteger.ONE))
		{
			mOtherPublicKey = otherKey;
		}
		else
		{
			mOtherPublicKey = null;
		}
	}
	
	public boolean hasExpired()
	{
		// Expires once more than 1000*60 units of getCurrentTimestamp have passed since
		// construction.
		return ((CTCPHelper.getCurrentTimestamp() - this.mTimestamp) > (1000 * 60)); 
	}
	
	private static BigInteger g = new BigInteger("2");
	private static BigInteger p = new BigInteger("FBE1022E23D213E8ACFA9AE8B9DFADA3EA6B7AC7A7B7E95AB5EB2DF858921FEADE95E6AC7BE7DE6ADBAB8A783E7AF7A7FA6A2B7BEB1E72EAE2B72F9FA2BFB2A2EFBEFAC868BADB3E828FA8BADFADA3E4CC1BE7E8AFE85E9698A783EB68FA07A77AB6AD7BEB618ACF9CA2897EB28A6189EFA07AB99A8A7FA9AE299EFA7BA66DEAFEFBEFBF0B7D8B", 16);	
	/**
	 * Static initialisers run in textual order, so p must be declared before p_minus_one and q.
	 * Otherwise they would read a null p.
	 */
	private static BigInteger p_minus_one = p.subtract(BigInteger.ONE);
	private static BigInteger q = p_minus_one.divide(g);
	
}
