/*
 * Search panel that takes a query, sort order and scope, turns them into "key=value" parameters
 * and hands them to the host activity through OnSearchItem. Past queries are kept in the "rutcli"
 * shared preferences as one ";"-joined string under "strHistory", newest first, and shown in a
 * side list where tapping an entry runs it again. onAttach supplies the context and callback;
 * onCreateView binds the views and then calls reloadHistory, since startSearch needs both the
 * views and the loaded history.
 */
package com.calsatix.rutorclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class SearchActivity extends Fragment {
    private Context context;
    private RadioButton rb_every_where;
    private RadioButton rb_current_cat;
    private Button buttonResetSearch;
    private Button buttonBottomSearch;
    private ArrayAdapter<String> adapter;
    private TextInputLayout searchSort;
    private ListView right_list;
    private TextInputEditText searchView;
    private AutoCompleteTextView searchSort_list;
    /**
     * History entries in display order, rebuilt by reloadHistory; startSearch reads it to write
     * the new history, and the list's click handler indexes it by position.
     */
    private ArrayList<String> _listParam;
    /**
     * The host activity itself; onAttach casts the context, so a host that does not implement
     * OnSearchItem fails there with ClassCastException.
     */
    private OnSearchItem onSearchItem;


    public static SearchActivity newInstance() {
        return new SearchActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        onSearchItem = (OnSearchItem) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        searchView = rootView.findViewById(R.id.textSearch);
        searchSort = rootView.findViewById(R.id.searchSort);
        searchSort_list = rootView.findViewById(R.id.searchSort_list);
        ArrayAdapter<CharSequence> aa1 = ArrayAdapter.createFromResource(context, R.array.sortMethod, R.layout.auto_complete_item);
        searchSort_list.setAdapter(aa1);
        // Passing false sets the text without filtering, so the dropdown still offers every sort
        // method; entry 0 is the default that clearSearch also restores.
        searchSort_list.setText(searchSort_list.getAdapter().getItem(0).toString(), false);

        TypedArray a = context.getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
        // The dropdown background comes from the current theme's popupBackground; the TypedArray
        // is recycled once the drawable is read.
        searchSort_list.setDropDownBackgroundDrawable(a.getDrawable(R.styleable.ViewStyle_android_popupBackground));
        a.recycle();

        right_list = rootView.findViewById(R.id.right_list_view);
        buttonResetSearch = rootView.findViewById(R.id.buttonResetSearch);
        buttonBottomSearch = rootView.findViewById(R.id.buttonBottomSearch);
        rb_every_where = rootView.findViewById(R.id.rb_every_where);
        rb_current_cat = rootView.findViewById(R.id.rb_current_cat);

        buttonBottomSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String str = searchView.getText().toString();
                startSearch(str);
            }
        });

        buttonResetSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String str = v.getText().toString();
                    startSearch(str);
                }
                return false;
            }
        });
        // Called last, after right_list and searchView are bound, because it uses both.
        reloadHistory();
        return rootView;
    }

    public void startSearch(String str) {
        // An empty query does nothing: no history write and no callback.
        if (!str.isEmpty()) {
            SharedPreferences sharedPref = getContext().getSharedPreferences("rutcli", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPref.edit();
            String strHistory = str;
            // The new query goes first and any earlier copy of it is skipped, so each query is
            // stored once; e.g. history [b, a] and query "a" store "a;b".
            for (int i = 0; i < _listParam.size(); i++) {
                if (!str.equals(_listParam.get(i)))
                    strHistory += ";" + _listParam.get(i);
            }
            ed.putString("strHistory", strHistory);
            ed.apply();

            ArrayList<String> param = new ArrayList<String>();

            param.add("type=search");
            // With the current-category button checked, no category parameter is added at all.
            if (rb_every_where.isChecked()) {
                param.add("category=0");
            }

            param.add("page=0");
            // The sort value is twice the index of the shown sort name; the third name (index 2)
            // gives sort=4.
            param.add("sort=" + 2 * getSortIndex(searchSort.getEditText().getText().toString()));
            param.add("search=" + str);
            onSearchItem.setSearch(param);
        }
    }

    public void clearSearch() {
        searchSort_list.setText(searchSort_list.getAdapter().getItem(0).toString(), false);
        rb_every_where.setChecked(true);
        rb_current_cat.setChecked(false);
        searchView.setText("");
    }

    public void reloadHistory() {
        SharedPreferences sharedPref = getContext().getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        String _strHistory = sharedPref.getString("strHistory", "");
        _listParam = new ArrayList<String>();
        // Without this check an empty saved string would split into one blank entry.
        if (!_strHistory.isEmpty()) {
            for (String entry : _strHistory.split(";")) {
                _listParam.add(entry);
            }
        }
        adapter = new SearchListAdapter(getContext(), _listParam);
        right_list.setAdapter(adapter);
        // A tapped history entry is searched again, which also moves it to the front of the stored
        // history.
        right_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startSearch(_listParam.get(position));
            }
        });
        right_list.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                for (int i = 0; i < right_list.getChildCount(); i++) {
                    // Same mapping as elsewhere: child index plus first visible position gives the
                    // adapter position to compare with the selection.
                    if (i + right_list.getFirstVisiblePosition() == right_list.getSelectedItemPosition()) {
                        right_list.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                    } else {
                        right_list.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                return false;
            }
        });
        searchView.setText("");
    }

    /**
     * Returns the position of sortStr in R.array.sortMethod, comparing trimmed text; empty text
     * gives 0 and a name not in the array gives the array's length.
     */
    int getSortIndex(String sortStr) {
        int index = 0;
        if (sortStr.isEmpty()) {
            return index;
        }

        String[] values = getResources().getStringArray(R.array.sortMethod);
        for (String value : values) {
            if (value.trim().equals(sortStr.trim())) {
                return index;
            }
            index++;
        }
        return index;
    }

}
