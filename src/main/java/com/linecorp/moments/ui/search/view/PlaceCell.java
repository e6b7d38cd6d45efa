/*
 * A search result row for a place: it shows the name and, if the layout has an address view, the
 * address, and getData returns the bound Place.
 */
package com.linecorp.moments.ui.search.view;

import android.content.Context;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.model.Place;

public class PlaceCell extends SearchCell {
    private Place fPlace;
    private TextView fText;
    private TextView fAddress;

    public PlaceCell(Context context) {
        super(context);
        inflate(context, R.layout.search_place_cell, this);

        fText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setData(Object data) {
        // Other data types are ignored, which leaves the previous place and text in place.
        if (data instanceof Place) {
            fPlace = (Place) data;
            fText.setText(fPlace.name);

            // Looked up on each bind; the null check lets layouts without an address view work.
            fAddress = (TextView) findViewById(R.id.text_place);
            if (fAddress != null) {
                fAddress.setText(fPlace.address);
            }

            setVisibility(VISIBLE);
        }
    }

    @Override
    public Object getData() {
        return fPlace;
    }

}
