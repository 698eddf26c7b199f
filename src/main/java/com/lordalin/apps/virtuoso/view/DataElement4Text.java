/*
 * Horizontal row with an icon and four text views, inflated from data_element_4 and first filled
 * from the same DataElement attributes as the two-text row. Afterwards the setters change the
 * second, third and fourth texts, read as first value, second label and second value.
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

import com.lordalin.apps.virtuoso.R;

public class DataElement4Text extends LinearLayout {
	
	private ImageView icon;
	private TextView firstText; 
	private TextView secondText;
	private TextView thirdText; 
	private TextView fourthText;
	
	public DataElement4Text(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated children become this layout's own, so the lookups below search them.
		inflater.inflate(R.layout.data_element_4, this, true);

		icon = (ImageView)findViewById(R.id.image);
		firstText = (TextView)findViewById(R.id.text1);
		secondText = (TextView)findViewById(R.id.text2);
		thirdText = (TextView)findViewById(R.id.text3);
		fourthText = (TextView)findViewById(R.id.text4);
		
		// Only layout XML and the theme supply values. No default style is given.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.DataElement, 0, 0);
		try {
			// Absent attributes fall back to the empty drawable or empty string resource.
			Drawable image = a.getDrawable(R.styleable.DataElement_deIcon);
			icon.setImageDrawable(image != null ? image : ContextCompat.getDrawable(context, R.drawable.empty));

			String text = a.getString(R.styleable.DataElement_deText1);
			firstText.setText(text != null ? text : context.getString(R.string.empty));

			text = a.getString(R.styleable.DataElement_deText2);
			secondText.setText(text != null ? text : context.getString(R.string.empty));
			
			text = a.getString(R.styleable.DataElement_deText3);
			thirdText.setText(text != null ? text : context.getString(R.string.empty));
			
			text = a.getString(R.styleable.DataElement_deText4);
			fourthText.setText(text != null ? text : context.getString(R.string.empty));
		} finally {
			// Recycled in finally so the attribute array is released even on failure.
			a.recycle();
		}
	}

	/**
	 * Writes text2. Like the icon, text1 serves as the first label and has no setter here.
	 */
	public final void setFirstValue(String text) {
		secondText.setText(text);
	}
	
	/**
	 * Writes text3, the label paired with setSecondValue's text4.
	 */
	public final void setSecondLabel(String text) {
		thirdText.setText(text);
	}
	
	public final void setSecondValue(String text) {
		fourthText.setText(text);
	}
	
}
