package oracle.sysman.eml.sec.ui;

import oracle.cabo.ui.RenderingContext;
import oracle.cabo.ui.data.DataObject;

/**
 * One registration password row for the UI: answers its four keys.
 */
public class RpwDataObject implements DataObject
{
	private Object[] m_pairs;

	public RpwDataObject(String k1, Object v1, String k2, Object v2, String k3, Object v3, String k4, Object v4)
	{
		m_pairs = new Object[] {k1, v1, k2, v2, k3, v3, k4, v4};
	}

	public Object selectValue(RenderingContext context, Object key)
	{
		for (int i = 0; i < m_pairs.length; i += 2)
		{
			if (m_pairs[i].equals(key))
			{
				return m_pairs[i + 1];
			}
		}
		return null;
	}
}
