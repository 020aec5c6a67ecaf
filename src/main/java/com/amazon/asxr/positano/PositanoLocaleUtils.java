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
	 * A null list gives null. A locale with no country such as "en" yields the language alone.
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
			arr[i] = l.getCountry().isEmpty() ? l.getLanguage() : String.format("%s_%s", l.getLanguage(), l.getCountry()); // locale 'en_US', 'de_DE', etc.
		}

		return arr;
	}

}
