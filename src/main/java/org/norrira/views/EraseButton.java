/*
 * Edits the linked address field: a click removes one character, a long press empties it;
 * setAddressWidget must be called before either.
 */
package org.norrira.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Deletes the character before the cursor of its address field; a long press clears the field.
 */
public class EraseButton extends ImageView implements View.OnClickListener, View.OnLongClickListener {
    private AddressText address;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View view) {
        int end = address.getSelectionStart();
        // With no cursor this gives -1, so deletion happens at the end. With 123 and the cursor
        // after 2, delete(1, 2) leaves 13.
        if (end < 0) {
            end = address.length();
        }
        if (end > 0) {
            address.getEditableText().delete(end - 1, end);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        address.getEditableText().clear();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
