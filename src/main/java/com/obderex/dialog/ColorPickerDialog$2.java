package com.obderex.dialog;

import com.obderex.view.ColorPickerView;

class ColorPickerDialog$2 implements ColorPickerView.OnColorSelectedListener
{
	final ColorPickerDialog dialog;
	
	ColorPickerDialog$2(ColorPickerDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void colorSelected(int color) {
		// After a background colour the colour code is complete, so the background picker is
		// disabled again.
		dialog.getListener().backgroundColorSelected(color, dialog.getArguments().getInt("id"));
		dialog.enableBackgroundColor(false);
	}
	
}
