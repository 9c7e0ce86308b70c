/*
 * Stand-in for the repository database's JDBC driver (not available here): its RAW value, the
 * bytes of a binary OUT parameter.
 */
package oracle.sql;

import java.util.HexFormat;

public class RAW
{
  private final byte[] m_bytes;

  public RAW(byte[] bytes)
  {
    m_bytes = bytes.clone();
  }

  /** The bytes as hex digits, upper case. */
  public String stringValue()
  {
    return HexFormat.of().withUpperCase().formatHex(m_bytes);
  }
}
