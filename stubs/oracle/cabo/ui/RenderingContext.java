/*
 * Stand-in for the UI framework's rendering context, the state of one page being rendered;
 * data providers such as RpwAdminData receive it.
 */
package oracle.cabo.ui;

public interface RenderingContext
{
}
