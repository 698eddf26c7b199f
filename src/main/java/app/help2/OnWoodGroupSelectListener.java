package app.help2;

/**
 * Marker for the host of WoodGroupFragment. The fragment casts the host to
 * CsSpecGroupActivity on each click, so nothing is called through this interface.
 */
public interface OnWoodGroupSelectListener
{
}
