package com.obderex.dialog;

import com.obderex.view.ColorPickerView;

class ColorPickerDialog$1 implements ColorPickerView.OnColorSelectedListener
{
	final ColorPickerDialog dialog;
	
	ColorPickerDialog$1(ColorPickerDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void colorSelected(int color) {
		// Once a foreground colour has been picked, a background colour may follow, so the
		// background picker is enabled.
		dialog.getListener().colorSelected(color, dialog.getArguments().getInt("id"));
		dialog.enableBackgroundColor(true);
	}
	
}
