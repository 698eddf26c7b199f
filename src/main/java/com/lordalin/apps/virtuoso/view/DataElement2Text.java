/*
 * Horizontal row that inflates an icon and two text views into itself and fills them from
 * DataElement layout attributes. Afterwards the setters replace the icon, the first text (title)
 * or the second text (value).
 */
package com.lordalin.apps.virtuoso.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.lordalin.apps.virtuoso.R;

public class DataElement2Text extends LinearLayout {
	
	private ImageView icon;
	private TextView firstText; 
	private TextView secondText;

	public DataElement2Text(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this layout makes the inflated views its children, so the findViewById
		// calls below find them.
		inflater.inflate(R.layout.data_element_2, this, true);

		icon = (ImageView)findViewById(R.id.image);
		firstText = (TextView) findViewById(R.id.text1);
		secondText = (TextView) findViewById(R.id.text2);
		
		// The default style arguments are 0, so only XML attributes and the theme supply values.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.DataElement, 0, 0);
		try {
			// A missing attribute falls back to the empty drawable or empty string resource, so no
			// view is left unset.
			Drawable image = a.getDrawable(R.styleable.DataElement_deIcon);
			icon.setImageDrawable(image != null ? image : ContextCompat.getDrawable(context, R.drawable.empty));

			String text = a.getString(R.styleable.DataElement_deText1);
			firstText.setText(text != null ? text : context.getString(R.string.empty));

			text = a.getString(R.styleable.DataElement_deText2);
			secondText.setText(text != null ? text : context.getString(R.string.empty));
		} finally {
			// The TypedArray must be recycled once read, even if a setter throws.
			a.recycle();
		}	
	}

	/**
	 * The context only resolves the drawable id. Any Context works, not just an activity.
	 */
	public final void setIcon(Context activity, int id) {
		icon.setImageDrawable(ContextCompat.getDrawable(activity, id));
	}
	
	public final void setTitle(String text) {
		firstText.setText(text);
	}
	
	/**
	 * Writes text2, the right-hand value beside the title.
	 */
	public final void setValue(String text) {
		secondText.setText(text);
	}
	
}
