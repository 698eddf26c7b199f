/*
 * Shows the spec volume help page and turns four labels into underlined links that scroll the page
 * to their matching sections. The host activity must implement OnHelpSelectListener. onAttach
 * keeps that listener so onResume can notify it after a service state check. onCreateView stores
 * the scroll view that onClick later scrolls, so clicks depend on the view having been created
 * first.
 */
package app.help2;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lordalin.apps.virtuoso.R;

import app.comm.ServiceHelper;

/**
 * Help screen for the spec volume action; its underlined labels scroll to the matching sections.
 * 
 */
public class SpecVolHelpFragment extends Fragment implements View.OnClickListener
{
	//=========================================================================================================================================
	// Fields
	//=========================================================================================================================================

	OnHelpSelectListener listener;

	/**
	 * Set in onCreateView and read by onClick to scroll to the top of a section.
	 */
	ScrollView scrollView;
	
	//=========================================================================================================================================
	// Framework callback methods
	//=========================================================================================================================================

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Casting here makes a host without the interface fail at attach time with a clear
		// message, rather than later in onResume.
		try
		{
			this.listener = (OnHelpSelectListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnHelpSelectListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		View result;
		TextView l;
		
		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container itself.
		result = layoutInflater.inflate(R.layout.cs_test_help_spec, viewGroup, false);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.specVolAct);

		this.scrollView = (ScrollView) result.findViewById(R.id.helpScroll);

		// Each label's text is wrapped in u tags and parsed again as HTML so it shows underlined,
		// then routed to onClick; the same steps repeat for l2, l3 and l4.
		l = (TextView) result.findViewById(R.id.l1);
		l.setText(Html.fromHtml("<u>" + l.getText() + "</u>"));
		l.setOnClickListener(this);

		l = (TextView) result.findViewById(R.id.l2);
		l.setText(Html.fromHtml("<u>" + l.getText() + "</u>"));
		l.setOnClickListener(this);

		l = (TextView) result.findViewById(R.id.l3);
		l.setText(Html.fromHtml("<u>" + l.getText() + "</u>"));
		l.setOnClickListener(this);

		l = (TextView) result.findViewById(R.id.l4);
		l.setText(Html.fromHtml("<u>" + l.getText() + "</u>"));
		l.setOnClickListener(this);

		return result;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// a non-empty service state hands control back to the activity
		if (ServiceHelper.checkServiceState(false) != "") listener.onHelpSelected();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	//=========================================================================================================================================
	// UI callback methods
	//=========================================================================================================================================

	@Override
	public void onClick(View v)
	{
		int id;
		View parent;
		TextView child;
		int top;
		
		// Each label id picks the id of its section: l1 goes to c1, l2 to c2, l3 to c3 and l4 to
		// c4. A click from any other view returns here without scrolling.
		switch (v.getId())
		{
			case R.id.l1:
				parent = getView();
				id = R.id.c1;
				break;
			case R.id.l2:
				parent = getView();
				id = R.id.c2;
				break;
			case R.id.l3:
				parent = getView();
				id = R.id.c3;
				break;
			case R.id.l4:
				parent = getView();
				id = R.id.c4;
				break;
			default:
				return;
		}

		// The section is looked up in the fragment's root view. Its top offset within its parent,
		// for example 480 pixels, becomes the vertical scroll position, and x stays at 0.
		child = (TextView) parent.findViewById(id);
		top = child.getTop();
		this.scrollView.scrollTo(0, top);
	}
}
