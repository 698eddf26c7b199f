package listeners;

/**
 * Marker for the host of CsTestTypeFragment. The fragment casts the host to TestTypeActivity on
 * each click, so nothing is called through this interface.
 */
public interface OnTestTypeCsSelectListener
{
}
