/*
 * Shows a movie's comments as a list of HTML-formatted rows and keeps one row shaded dark grey as
 * the current one. newInstance packs the page index and the InfoMovie into the arguments, onCreate
 * unpacks them, and onCreateView reads infoMovie. The fragment therefore has to be built through
 * newInstance, or the view step has no movie to list. Touch and key input both repaint the visible
 * rows so that only the chosen one is shaded.
 */
package com.calsatix.rutorclient;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public class CommentFragment extends Fragment {
    private int mPage;
    private InfoMovie infoMovie;
    /**
     * The movie travels in the arguments Bundle rather than through a constructor because
     * arguments survive when the fragment is recreated.
     */
    public static CommentFragment newInstance(int page, InfoMovie mv) {
        CommentFragment fragment = new CommentFragment();
        Bundle args = new Bundle();
        args.putInt("index", page);
        args.putSerializable("MV",mv);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            infoMovie = (InfoMovie) getArguments().getSerializable("MV");
            mPage = getArguments().getInt("index");
        }
    }
    /**
     * Only ORIENTATION_PORTRAIT gives true; landscape and any undefined orientation both give
     * false.
     */
    private boolean isPortraitOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        return false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments, container, false);

        final ListView listViewComm = view.findViewById(R.id.listViewComments);
        final ArrayAdapter<Spanned> adapter =  new ArrayAdapter<Spanned>(getActivity(), R.layout.list_item);
        // Each comment string is parsed as HTML, so tags inside it become styled text in the row.
        for (String s:infoMovie.getCommentsList()) {
            adapter.add(Html.fromHtml(s));
        }
        listViewComm.setAdapter(adapter);

        listViewComm.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Walks only the row views currently on screen, shading the one that shows the
                // clicked position (child index plus the first visible position) and clearing the others.
                for (int i=0;i<listViewComm.getChildCount();i++){
                    if(position == i + listViewComm.getFirstVisiblePosition()){
                        listViewComm.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                    }
                    else {
                        listViewComm.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });
        listViewComm.setOnKeyListener(new ListView.OnKeyListener(){
            @Override
            public boolean onKey(View parent, int keyCode, KeyEvent event) {
                // Repaints from the keyboard selection on every key event, so the key-up after a
                // move shades the newly selected row. Returning false leaves the event to the list,
                // so D-pad movement still happens.
                for (int i=0;i<listViewComm.getChildCount();i++){
                    if(i + listViewComm.getFirstVisiblePosition() == listViewComm.getSelectedItemPosition()){
                        listViewComm.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                    }
                    else {
                        listViewComm.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                return false;
            }
        });

        return view;
    }
}
