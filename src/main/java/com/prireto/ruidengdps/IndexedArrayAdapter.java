/*
 * Wraps an ArrayAdapter so each item it returns is its zero-based position, a dot and a space,
 * then the item's text; for example, position 2 holding "abc" gives "2. abc".
 */
package com.prireto.ruidengdps;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class IndexedArrayAdapter extends ArrayAdapter {

    public IndexedArrayAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @Override
    public Object getItem(int position) {
        return String.valueOf(position) + ". " + super.getItem(position);
    }

}
