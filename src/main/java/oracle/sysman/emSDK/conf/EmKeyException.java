/*
 * Signals an emkey failure with a numeric code; FGAConnectionCache passes that code on as the
 * vendor code of an SQLException.
 */
package oracle.sysman.emSDK.conf;

/**
 * Failure of an emkey operation. Error codes: 2 key not in the repository, 3 key does not match
 * the repository, 4 key file access error, 5 invalid key in a given key file, 6 key missing or
 * malformed.
 */
public class EmKeyException extends Exception
{
  private int m_errorCode;

  public EmKeyException(String message, int errorCode)
  {
    super(message);
    m_errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return m_errorCode;
  }
}
