/*
 * Abstract base joining the shared fragment base with the help contract.
 */
package app.cylato;

import app.base.BaseFragment;

public abstract class BaseHelpFragment extends BaseFragment implements HelpContract
{
}
