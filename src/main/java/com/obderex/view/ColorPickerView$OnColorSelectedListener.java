package com.obderex.view;

public interface ColorPickerView$OnColorSelectedListener {
    /**
     * Called when a color is selected.
     * 
     * @param colorIndex The index (starting from 0) of the selected color.
     */
    void colorSelected(int colorIndex);
}
