/*
 * English texts for the expiry and type labels of the security pages, looked up by key.
 */
package oracle.sysman.eml.rsc.sec;

import java.util.ListResourceBundle;

/**
 * Texts of the security pages (English).
 */
public class SecResBundle extends ListResourceBundle
{
	private static final Object[][] s_contents = {
		{"NO_EXPIRE", "Does not expire"},
		{"PERSISTENT", "Persistent"},
		{"ONE_TIME", "One-time"},
	};

	protected Object[][] getContents()
	{
		return s_contents;
	}
}
