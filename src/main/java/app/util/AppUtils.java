/*
 * Holds two decoders for strings tagged "01" and "02", together with small Android helpers. These
 * helpers read the device ID and the package version, and start activities while turning a missing
 * target into a false result. Each decoder strips its tag, reverses the text and runs it through a
 * fixed series of reorder, substitute, trim and drop steps, and V1 also adds a hex and Blowfish
 * step. Both decoders return null when the tag is wrong, the input is shorter than three
 * characters or a cipher step fails.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import common.math.MathUtils;

@SuppressWarnings("unused")
public class AppUtils
{
	////// "Encryption"

	public static String unscrambleV1(String code)
	{
		if(code == null) return null;
		if(code.length() < 3) return null;

		if(!code.substring(0, 2).equals("01")) return null;

		// The two-character version tag is removed before any decoding.
		code = code.substring(2);

		int i,i2,i3,w,n;
		int[] k;

		String t,tt,ttt;

		t=""; ttt="";

		// Builds the reversed string one character at a time, from the last index down to the
		// first.
		w = code.length();
		for(i=0;i<code.length();i++)
		{
			ttt = MathUtils.newBuilder(ttt).append(code.charAt(w-i-1)).toString();
		}
		code = ttt;

		// Each pair of hex digits becomes one byte, so an odd trailing digit is ignored. A non-hex
		// pair makes parseInt throw, and nothing here catches that.
		byte[] Bd = new byte[code.length()/2];
		for(i=0;i<Bd.length;i++)
			Bd[i] = (byte)Integer.parseInt(code.substring(i*2, i*2+2), 16);

		// Each of the 16 key bytes is the position, in the long table string, of the matching
		// character of the shorter literal.
		byte[] key = new byte[16];
		for(i=0;i<key.length;i++)
			key[i] = (byte)("abc0uv|gh$K2x~yz4GHI*QRS-TLklm#no^wdef7_89@1UV+Wpq=rstMNOijJ36PXY5ABC/DEFZ".indexOf("sdfl78d3k3kjutM3".charAt(i)));

		SecretKeySpec keySpec = new SecretKeySpec(key, "Blowfish");
		Cipher cipher;
		try
		{
			cipher = Cipher.getInstance("Blowfish");
			try
			{
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
			}
			catch (InvalidKeyException e)
			{
				return null;
			}
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException e1)
		{
			return null;
		}
		try
		{
			// Decrypts with Blowfish using the provider's default mode and padding. Any cipher
			// setup or decrypt failure returns null instead of throwing.
			Bd = cipher.doFinal(Bd);
		}
		catch (IllegalBlockSizeException | BadPaddingException e)
		{
			return null;
		}

		t="";
		// Each decrypted byte is used through MathUtils as a position in the table string, to
		// build the text.
		for(i=0;i<Bd.length;i++)
			t = MathUtils.appendCharAt("abc0uv|gh$K2x~yz4GHI*QRS-TLklm#no^wdef7_89@1UV+Wpq=rstMNOijJ36PXY5ABC/DEFZ", Bd[i], MathUtils.newBuilder(t));

		// Only full groups of three are reordered: each group is rebuilt as its third, then second
		// character, then the one MathUtils takes at i. The remainder of length % 3 is copied in
		// order.
		i2 = t.length()%3;

		tt = "";
		for(i=0;i<t.length()-i2;i+=3)
		{
			tt = MathUtils.appendCharAt(t, i, MathUtils.newBuilder(MathUtils.newBuilder(MathUtils.newBuilder(tt).append(t.charAt(i+2)).toString()).append(t.charAt(i+1)).toString()));
		}
		for(i=t.length()-i2;i<t.length();i++)
		{
			tt = MathUtils.appendCharAt(t, i, MathUtils.newBuilder(tt));
		}

		// Characters found in the table are mirrored by position: index i3 maps to 74 - i3 - 1, so
		// index 0 maps to 73. Characters not in the table pass through.
		t=""; i2 = 74;
		for(i=0;i<tt.length();i++)
		{
			i3 = "abc0uv|gh$K2x~yz4GHI*QRS-TLklm#no^wdef7_89@1UV+Wpq=rstMNOijJ36PXY5ABC/DEFZ".indexOf(tt.charAt(i));
			if(i3 > -1)
			{
				t = MathUtils.newBuilder(t).append("abc0uv|gh$K2x~yz4GHI*QRS-TLklm#no^wdef7_89@1UV+Wpq=rstMNOijJ36PXY5ABC/DEFZ".charAt(i2-i3-1)).toString();
			}
			else
			{
				t = MathUtils.appendCharAt(tt, i, MathUtils.newBuilder(t));
			}
		}

		// Drops three leading and four trailing characters. Text shorter than seven characters
		// makes substring throw here.
		t = t.substring(3, t.length()-4);

		tt=""; n=-1;
		// The 17-step pattern repeats. A 1 skips one character and keeps the next, and a 0 keeps
		// the current one. With 1,1,0 the kept indexes are 1, 3, 4.
		k = new int[] {1,1,0,0,1,1,0,1,0,1,1,1,0,1,0,0,1};
		for(i=0;i<t.length();i++)
		{
			n++;
			if(k[n%17] == 0)
			{
				tt = MathUtils.appendCharAt(t, i, MathUtils.newBuilder(tt));
			}
			else
			{
				i++;
				tt = MathUtils.appendCharAt(t, i, MathUtils.newBuilder(tt));
			}
		}

		return tt;
	}

	/**
	 * Follows the same steps as unscrambleV1 after reversal, but without hex decoding or the
	 * cipher. It uses its own table and its own skip pattern.
	 */
	public static String unscrambleV2(String code)
	{
		if(code == null) return null;
		if(code.length() < 3) return null;

		if(!code.substring(0, 2).equals("02")) return null;

		code = code.substring(2);

		int i,i2,i3,w,n;
		int[] k;

		String t,tt,ttt;

		t=""; ttt="";

		w = code.length();
		for(i=0;i<code.length();i++)
		{
			ttt = MathUtils.newBuilder(ttt).append(code.charAt(w-i-1)).toString();
		}
		code = ttt;

		i2 = code.length()%3;

		tt = "";
		for(i=0;i<code.length()-i2;i+=3)
		{
			tt = MathUtils.appendCharAt(code, i, MathUtils.newBuilder(MathUtils.newBuilder(MathUtils.newBuilder(tt).append(code.charAt(i+2)).toString()).append(code.charAt(i+1)).toString()));
		}
		for(i=code.length()-i2;i<code.length();i++)
		{
			tt = MathUtils.appendCharAt(code, i, MathUtils.newBuilder(tt));
		}

		t=""; i2 = 74;
		for(i=0;i<tt.length();i++)
		{
			i3 = "*Q#=rstM~yno^wdefX+WJ3NOijRY5abc0u6pqz4GHIABC/D7_89@1UVS-TLklmPEv|gh$K2xFZ".indexOf(tt.charAt(i));
			if(i3 > -1)
			{
				t = MathUtils.newBuilder(t).append("*Q#=rstM~yno^wdefX+WJ3NOijRY5abc0u6pqz4GHIABC/D7_89@1UVS-TLklmPEv|gh$K2xFZ".charAt(i2-i3-1)).toString();
			}
			else
			{
				t = MathUtils.appendCharAt(tt, i, MathUtils.newBuilder(t));
			}
		}

		t = t.substring(3, t.length()-4);

		tt=""; n=-1;
		// The pattern is read the same way as in V1: for example 1,1,0,1 keeps indexes 1, 3, 4, 6.
		k = new int[] {1,1,0,1,0,1,0,1,1,1,0,0,1,0,1,0,1};
		for(i=0;i<t.length();i++)
		{
			n++;
			if(k[n%17] == 0)
			{
				tt = MathUtils.appendCharAt(t, i, MathUtils.newBuilder(tt));
			}
			else
			{
				i++;
				tt = MathUtils.appendCharAt(t, i, MathUtils.newBuilder(tt));
			}
		}

		return tt;
	}

	////// \"Encryption" //

	//// Miscellaneous

	public static String getDeviceId(Context context, String default_value)
	{
		// Uses Settings.Secure.ANDROID_ID. Any exception while reading it, a null result or an
		// empty result all give default_value instead.
		String value = null;

		try
		{
			value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch(Exception e) { }

		if(value == null)
		{
			value = default_value;
		}

		if(value.length() == 0)
			value = default_value;

		return value;
	}

	/**
	 * Returns -1 when the package info cannot be read. AppPrefs compares stored versions against
	 * this value.
	 */
	public static int getVersionCode(Context context)
	{
		PackageInfo pInfo;

		try
		{
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return -1;
		}

		if(pInfo == null)
		{
			return -1;
		}


		return pInfo.versionCode;
	}

	/**
	 * Returns null, not an empty string, when the package info cannot be read.
	 */
	public static String getVersionName(Context context)
	{
		PackageInfo pInfo;

		try
		{
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return null;
		}

		if(pInfo == null)
		{
			return null;
		}

		return pInfo.versionName;
	}

	/**
	 * Only ActivityNotFoundException is turned into false; other exceptions from startActivity
	 * still propagate.
	 */
	public static boolean startActivitySafely(Context context, Intent intent)
	{
		try
		{
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			return false;
		}

		return true;
	}

	public static boolean startActivityForResultSafely(Activity context, Intent intent, int requestCode)
	{
		try
		{
			context.startActivityForResult(intent, requestCode);
		}
		catch(ActivityNotFoundException e)
		{
			return false;
		}

		return true;
	}

	//// \Miscellaneous //
}
