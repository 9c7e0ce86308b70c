package oracle.sysman.eml.sec.util;

/**
 * Marker interface of the security tools and servlets.
 */
public interface SecConstants
{
}
