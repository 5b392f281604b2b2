package com.obderex.dialog;

/**
 * The id passed back is the "id" argument the dialog was created with.
 */
public interface ColorPickerDialog$OnItemSelectedListener {
	public void formatterSelected(int formatter, int id);
	public void colorSelected(int color, int id);
	public void backgroundColorSelected(int color, int id);
}
