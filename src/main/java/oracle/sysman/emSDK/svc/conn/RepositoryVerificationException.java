/*
 * Signals a failed repository verification, keeping its ConnectionService.VRFY_* code for callers.
 */
package oracle.sysman.emSDK.svc.conn;

/**
 * Failure of the repository verification; the error code is one of the ConnectionService.VRFY_*
 * values.
 */
public class RepositoryVerificationException extends Exception
{
  private int m_errorCode;

  public RepositoryVerificationException(int errorCode, String message)
  {
    super(message);
    m_errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return m_errorCode;
  }
}
