/*
 * Fills a DictionaryData with four key-value pairs, given as arguments, that make one registration
 * password row.
 */
package oracle.sysman.eml.sec.ui;

import oracle.cabo.ui.data.DictionaryData;

/**
 * One registration password row for the UI: answers its four keys.
 */
public class RpwDataObject extends DictionaryData
{
	public RpwDataObject(String k1, Object v1, String k2, Object v2, String k3, Object v3, String k4, Object v4)
	{
		put(k1, v1);
		put(k2, v2);
		put(k3, v3);
		put(k4, v4);
	}
}
