/*
 * Help screen fragment that inflates a scrollable layout and underlines three link labels. Tapping
 * a label scrolls to its matching section. The host activity must implement OnHelpSelectListener,
 * which onAttach checks. On each resume the fragment may hand control back to the host through
 * onHelpSelected, depending on ServiceHelper.checkServiceState(false).
 */
package app.help;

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

import app.help2.OnHelpSelectListener;

public class SurfHelpFragment extends Fragment implements View.OnClickListener {

    /**
     * Scroll container that onClick moves; it is set in onCreateView.
     */
    ScrollView sv;
    OnHelpSelectListener listener;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failing cast is rethrown with a message naming the activity, so a host without the
            // interface fails at attach time.
            this.listener = (OnHelpSelectListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString().concat(
                    " must implement OnHelpSelectListener"));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = layoutInflater.inflate(R.layout.cs_test_help_surf, container, false);
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();

        // Assumes the host is an AppCompatActivity that has a support action bar.
        activity.getSupportActionBar().setTitle (R.string.surfAct);
        sv = (ScrollView) layout.findViewById (R.id.helpScroll);

        TextView lbl;

        lbl = (TextView)layout.findViewById (R.id.l1);
        // The label text is wrapped in <u> tags and parsed as HTML, so any markup characters
        // already in it are interpreted too.
        lbl.setText(Html.fromHtml("<u>" + lbl.getText () + "</u>"));
        lbl.setOnClickListener (this);

        lbl = (TextView)layout.findViewById (R.id.l2);
        lbl.setText(Html.fromHtml("<u>" + lbl.getText () + "</u>"));
        lbl.setOnClickListener (this);

        lbl = (TextView)layout.findViewById (R.id.l3);
        lbl.setText(Html.fromHtml("<u>" + lbl.getText () + "</u>"));
        lbl.setOnClickListener (this);

        return layout;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // This is checked on every resume, so onHelpSelected may fire each time the fragment
        // returns.
        if (ServiceHelper.checkServiceState(false) != "") {
            listener.onHelpSelected ();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onClick(View v) {
        View tv;
        int top = 0;

        switch (v.getId()) {
            case R.id.l1:
                tv = this.getView ();
                // getTop is measured inside the section's parent, so the jump is exact only when
                // that parent starts at the top of the scroll view's content.
                top = ((TextView) tv.findViewById (R.id.c1)).getTop();
                break;
            case R.id.l2:
                tv = this.getView ();
                top = ((TextView) tv.findViewById (R.id.c2)).getTop();
                break;
            case R.id.l3:
                tv = this.getView ();
                top = ((TextView) tv.findViewById (R.id.c3)).getTop();
                break;
            default:
                // Any other view leaves the scroll position unchanged.
                return;
        }
        sv.scrollTo (0, top);
    }

}
