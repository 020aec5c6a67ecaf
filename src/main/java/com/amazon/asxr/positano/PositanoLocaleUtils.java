package com.amazon.asxr.positano;

import android.os.LocaleList;

import java.util.Locale;

public class PositanoLocaleUtils 
{

	public static String[] getDefaultLocaleList() 
	{
		LocaleList systemLocales = LocaleList.getDefault();
		return buildLocaleArray(systemLocales);
	}

	/**
	 * A null list gives null. %1s and %2s are minimum widths, so a locale with no country such as
	 * "en" yields "en_" plus two spaces.
	 */
	private static String[] buildLocaleArray(LocaleList iter) 
	{
		String[] arr = null;

		if (iter == null) {
			return null;
		}

		arr = new String[iter.size()];

		for (int i = 0; i < iter.size(); i++) 
		{
			Locale l = iter.get(i);
			arr[i] = String.format("%1s_%2s", l.getLanguage(), l.getCountry()); // locale 'en_US', 'de_DE', etc.
		}

		return arr;
	}

}
