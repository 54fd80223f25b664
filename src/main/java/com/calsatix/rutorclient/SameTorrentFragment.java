/*
 * Lists one movie's torrent links as colored rows and opens a link's details when a row is tapped.
 * newInstance stores the page index and the InfoMovie in the arguments bundle, and onCreate reads
 * them back. onCreateView builds one row per TorrentLink in list order, so a row's position is
 * also that link's index. The movie's connection cookie travels with the chosen link, and a key
 * listener paints the row selected by key navigation dark gray.
 */
package com.calsatix.rutorclient;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public class SameTorrentFragment extends Fragment {
    private int mPage;
    /**
     * Set only from the arguments in onCreate; onCreateView reads it without a null check, so it
     * depends on the arguments newInstance writes.
     */
    private InfoMovie infoMovie;

    /**
     * Keys "index" and "MV" must match the ones onCreate reads; the movie goes in as a
     * Serializable so it can live in the arguments bundle.
     */
    public static SameTorrentFragment newInstance(int page, InfoMovie movie) {
        SameTorrentFragment fragment = new SameTorrentFragment();
        Bundle args = new Bundle();
        args.putInt("index", page);
        args.putSerializable("MV", movie);
        fragment.setArguments(args);
        return fragment;
    }


    public SameTorrentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            infoMovie = (InfoMovie) getArguments().getSerializable("MV");
            mPage = getArguments().getInt("index");
        }
    }
    private boolean isPortraitOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return true;
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_same, container, false);

        final ListView listViewSameTorrent = rootView.findViewById(R.id.ListViewSameTorrent);

        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item);

        // Each row is HTML with a separate font color per field: date, title, seeders/peers in
        // parentheses, size and comments; e.g. 12 seeders and 3 peers show as "(12/3)".
        for ( TorrentLink torrentLink :  infoMovie.getTorrentLinkArrayList()) {
            String item = "";
            item += "<font color=\"#FFA500\">" + torrentLink.getDate() + "</font>" + "  ";
            item += "<font color=\"#F5FFFA\">" + torrentLink.getTitle() + "</font>" + " ";
            item += "(<font color=\"#228B22\"><b>" + torrentLink.getSeeders() + "</b></font>/";
            item += "<font color=\"#8B0000\"><b>" + torrentLink.getPeers() + "</b></font>)" + " ";
            item += "<font color=\"#87CEFA\"><b>" + torrentLink.getSize() + "</b></font>" + " ";
            item += "<font color=\"#F5FFFA\">" + torrentLink.getComments() + "</font>" + " ";
            // Html.fromHtml turns the markup into styled text, so the adapter holds spans rather
            // than raw tags.
            adapter.add(Html.fromHtml(item));
        }

        listViewSameTorrent.setAdapter(adapter);

        listViewSameTorrent.setLongClickable(true);
        listViewSameTorrent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < listViewSameTorrent.getChildCount(); i++) {
                    if (position == i) {
                        listViewSameTorrent.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                    } else {
                        listViewSameTorrent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });

        listViewSameTorrent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //Когда пользователь нажал на элемент списка
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent(getContext(), ViewTorrentLink.class);
                intent.putExtra("cookie", infoMovie.getCookie_connection());
                // Valid because rows were added in the same order as getTorrentLinkArrayList, so
                // position 0 is the first link.
                intent.putExtra("TorrentLink", infoMovie.getTorrentLinkArrayList().get(position));
                startActivity(intent);
            }
        });

        listViewSameTorrent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                for (int i = 0; i < listViewSameTorrent.getChildCount(); i++) {
                    // The ListView has child views only for visible rows, so child i is adapter
                    // position i plus getFirstVisiblePosition; e.g. first visible 5 and selected 7
                    // paint child 2.
                    if (i + listViewSameTorrent.getFirstVisiblePosition() == listViewSameTorrent.getSelectedItemPosition()) {
                        listViewSameTorrent.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                    } else {
                        listViewSameTorrent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                // Returning false leaves the key to the ListView, which moves its selection; the
                // listener fires on both key down and key up, so the up event repaints against the
                // moved selection.
                return false;
            }
        });

        return rootView;
    }

}
