/*
 * Stand-in for the UI framework's map-backed data object.
 */
package oracle.cabo.ui.data;

import java.util.HashMap;

import oracle.cabo.ui.RenderingContext;

public class DictionaryData implements DataObject
{
  private HashMap m_values;

  public DictionaryData()
  {
    m_values = new HashMap();
  }

  public DictionaryData(String key, Object value)
  {
    this();
    put(key, value);
  }

  public void put(Object key, Object value)
  {
    m_values.put(key, value);
  }

  public Object selectValue(RenderingContext context, Object key)
  {
    return m_values.get(key);
  }
}
