package com.calsatix.rutorclient;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The search history, one query a row.
 */
public class SearchListAdapter extends ArrayAdapter<String> {
    public SearchListAdapter(Context context, ArrayList<String> history) {
        super(context, R.layout.list_item, history);
    }
}
