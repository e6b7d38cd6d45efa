/*
 * List cell that inflates place_select_cell and shows a place's name and address. Matches of the
 * search text in the name are coloured, and the Place passed to setData is kept for getData.
 */
package com.linecorp.moments.ui.recording.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.model.Place;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceSearchCell extends RelativeLayout {
    private TextView fText;
    private TextView fAddress;
    private Place fPlace;

    public PlaceSearchCell(Context context) {
        super(context);
        inflate(context, R.layout.place_select_cell, this);
        fText = (TextView)findViewById(R.id.place_name);
        fAddress = (TextView)findViewById(R.id.address);
    }

    public void setData(Place place, String highLightText) {
        fPlace = place;
        if (highLightText != null) {
            // Color every case-insensitive occurrence of the search text in the name
            SpannableString ss = new SpannableString(place.name);
            // Pattern.quote makes regex symbols in the search text match literally, and
            // CASE_INSENSITIVE lets "cafe" match "Cafe".
            Pattern p = Pattern.compile(Pattern.quote(highLightText), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(place.name);
            // Each match gets its own span. An empty search text yields only zero-length matches,
            // so nothing shows coloured.
            while(m.find()) {
                String match = m.group().toString();
                ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.blue_03)),
                        m.start(), m.end(), 0);
            }
            fText.setText(ss);
        } else {
            // A null highlight text shows the name plain.
            fText.setText(place.name);
        }
        fAddress.setText(place.address);
    }

    public Place getData() {
        return fPlace;
    }
}
