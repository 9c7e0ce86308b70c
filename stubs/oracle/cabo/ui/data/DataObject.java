/*
 * Stand-in for the UI framework's data object: values a page binds to, by key.
 */
package oracle.cabo.ui.data;

import oracle.cabo.ui.RenderingContext;

public interface DataObject
{
  Object selectValue(RenderingContext context, Object key);
}
