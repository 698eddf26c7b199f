/*
 * Holds a one-entry table of layout resource ids as a shared constant.
 */
package app.resources;

public abstract class LayoutIds 
{
	public static final int[] layoutIds = {
            2130903458,
    };
}
