package oracle.cabo.ui;

/**
 * Stand-in for the UI framework's rendering context, the state of one page being rendered;
 * data providers such as RpwAdminData receive it.
 */
public interface RenderingContext
{
}
