/*
 * Shows the details page for one InfoMovie: newInstance puts a page index and the movie into the
 * argument Bundle, onCreate reads both back, and onCreateView builds the view from them. Only page
 * index 1 gets filled; any other index returns the bare inflated layout. For page 1, the play
 * button hands the magnet link to a torrent app, the copy button puts it on the clipboard, and the
 * texts, rating bar and Glide-loaded poster are filled from the movie. The "rutcli" shared
 * preferences supply the info text size and an optional preferred torrent package.
 */
package com.calsatix.rutorclient;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class InfoMovieFragment extends Fragment {
    /**
     * Deserialized from the arguments in onCreate; it stays null if the fragment was made without
     * arguments.
     */
    private InfoMovie infoMovie;
    /**
     * Only the value 1 makes onCreateView wire the buttons and fill the content.
     */
    private int mPage;

    /**
     * The keys "index" and "MV" must match the ones onCreate reads; keeping both in arguments lets
     * the framework restore them when it recreates the fragment.
     */
    public static InfoMovieFragment newInstance(int page, InfoMovie movie) {
        InfoMovieFragment fragment = new InfoMovieFragment();
        Bundle args = new Bundle();
        args.putInt("index", page);
        args.putSerializable("MV", movie);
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

    private boolean isPortraitOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SharedPreferences preferences = getContext().getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        // Falls back to 14 sp when the user has never chosen a size; it applies to both info text
        // views.
        int textSizeInfo = preferences.getInt("textSizeInfo", 14);

        View view = inflater.inflate(R.layout.fragment_info, container, false);
        if (mPage == 1) {
            Button playButton = view.findViewById(R.id.playButton);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences preferences = getContext().getSharedPreferences("rutcli", Context.MODE_PRIVATE);
                    // "-" is the default meaning no preferred app was saved, which sends the link
                    // to a system chooser instead.
                    final String packageTorrent = preferences.getString("packageName", "-");

                    // The query decides among three paths: the saved package if any installed
                    // activity can view the magnet URI, a chooser if handlers exist but none is
                    // saved, or a plain-text share if nothing can view it.
                    Intent listOfTorrentApps = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(infoMovie.getMagnetLink()));
                    List<ResolveInfo> activities = getContext().getPackageManager().queryIntentActivities(listOfTorrentApps, 0);
                    if (activities.size() > 0) {
                        if (!packageTorrent.equals("-")) {
                            String activityName = "";
                            // The loop keeps the activity name only for the saved package, so if
                            // that package is not installed or cannot open the link, activityName
                            // ends empty.
                            for (ResolveInfo app : activities) {
                                if (app.activityInfo.packageName.equals(packageTorrent)) {
                                    activityName = app.activityInfo.name;
                                    break;
                                }

                            }
                            // An empty activityName, or a launch that fails, shows the error toast.
                            if (!activityName.isEmpty()) {
                                final Intent intent = new Intent();
                                // An explicit component skips the chooser and opens the link
                                // straight in the saved app.
                                intent.setComponent(new ComponentName(packageTorrent, activityName));
                                intent.setData(Uri.parse(infoMovie.getMagnetLink()));
                                try {
                                    startActivity(intent);
                                } catch (android.content.ActivityNotFoundException ex) {
                                    ex.printStackTrace();
                                    Toast.makeText(getContext(), "Ошибка отправки ссылки", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(getContext(), "Ошибка отправки ссылки", Toast.LENGTH_SHORT).show();
                            }
                        } else {

                            // With no saved package, the chooser lets the user pick among the apps
                            // that accept the magnet URI.
                            Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(infoMovie.getMagnetLink()));
                            sendIntent.setData(Uri.parse(infoMovie.getMagnetLink()));
                            try {
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.sendMagnetLink)));
                            } catch (android.content.ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }

                    } else {
                        // No app views magnet URIs, so the link is offered as plain text to any
                        // app that accepts shared text.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, infoMovie.getMagnetLink());
                        try {
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.sendMagnetLink)));
                        } catch (android.content.ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

            Button copyButton = view.findViewById(R.id.copyButton);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    // Below API 11 only the older android.text clipboard exists; newer versions
                    // store a ClipData labelled "Magnet link".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setText(infoMovie.getMagnetLink());
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Magnet link", infoMovie.getMagnetLink());
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(getActivity(),
                            "Ссылка скопирована в буфер обмена",
                            Toast.LENGTH_SHORT).show();

                }
            });


            TextView infoPoster = view.findViewById(R.id.infoPoster);
            TextView infoFilm = view.findViewById(R.id.infoFilm);
            TextView infoMovieText = view.findViewById(R.id.textViewMovie);
            ImageView imageView = view.findViewById(R.id.imageView);

            TextView numRating = view.findViewById(R.id.numRating);
            RatingBar ratingBar = view.findViewById(R.id.ratingBar);
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            // Tints the third layer of the bar's layered drawable yellow; SRC_ATOP keeps that
            // layer's star shapes.
            stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
            String namemovie = infoMovie.getNameMovie();
            // A break goes in only after a non-empty name, so "<b>Film</b>" and "Film Original"
            // give "<b>Film</b><br/>Film Original", while an empty name shows just the original
            // title.
            if (!namemovie.isEmpty()) namemovie += "<br/>";
            namemovie += infoMovie.getNameMovieOriginal();
            infoMovieText.setText(Html.fromHtml(namemovie), TextView.BufferType.SPANNABLE);

            // A zero rating hides the bar; otherwise 7.4 is shown as "3.7 из 5", formatted in the
            // default locale, so the decimal separator may be a comma.
            if (infoMovie.getRating() == 0) {
                ratingBar.setVisibility(View.GONE);
            } else {
                ratingBar.setVisibility(View.VISIBLE);
                numRating.setText(String.format("%.1f из 5", infoMovie.getRating() / 2));
            }
            ratingBar.setRating(infoMovie.getRating() / 2);

            ArrayList<String> infoMovieList = infoMovie.getInfoMovieList();
            String infoList = "";
            // Landscape keeps this at the full size, so every item goes next to the poster and
            // infoFilm gets an empty string.
            int endOfLoop = infoMovieList.size();
            if (isPortraitOrientation()) {
                // Lengths count raw HTML, tags included: more than 300 characters gives 12 sp,
                // more than 200 gives 14 sp, more than 150 gives 16 sp, and shorter text keeps the
                // layout's size.
                if (namemovie.length() > 300) {
                    infoMovieText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                } else if (namemovie.length() > 200) {
                    infoMovieText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                } else if (namemovie.length() > 150) {
                    infoMovieText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
                // Items before the one that pushes the text past 120 characters go next to the poster;
                // if everything fits, all of them go below it
                endOfLoop = 0;
                for (int i = 0; i < infoMovieList.size(); i++) {
                    infoList = infoList + infoMovieList.get(i);
                    // Rendered lengths are compared, so tags do not count: with a 40-character
                    // title and items of 50 and 40 characters, the sum is 90 after item 0 and 130
                    // after item 1, so endOfLoop becomes 1.
                    if ((Html.fromHtml(namemovie).length() + Html.fromHtml(infoList).length()) > 120) {
                        endOfLoop = i;
                        break;
                    }
                }
                // Converts dp to pixels for the current density, so 180 dp is 360 px at density 2.
                playButton.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180.0F, getResources().getDisplayMetrics());
            } else {
                // Landscape gives the poster a fixed 200 by 300 dp box and a wider play button.
                imageView.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200.0F, getResources().getDisplayMetrics());
                imageView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0F, getResources().getDisplayMetrics());
                playButton.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220.0F, getResources().getDisplayMetrics());
            }
            // Reset because infoList still holds the partial string built while measuring.
            infoList = "";
            for (int i = 0; i < endOfLoop; i++) {
                infoList = infoList + infoMovieList.get(i);
            }
            infoPoster.setText(Html.fromHtml(infoList), TextView.BufferType.SPANNABLE);
            infoPoster.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInfo);

            infoList = "";
            // Starting at endOfLoop puts the remaining items below the poster without repeating
            // the ones already placed.
            for (int i = endOfLoop; i < infoMovieList.size(); i++) {
                infoList = infoList + infoMovieList.get(i);
            }
            infoFilm.setText(Html.fromHtml(infoList), TextView.BufferType.SPANNABLE);
            infoFilm.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInfo);

            // The placeholder shows while the poster loads and the error image replaces it if
            // loading fails; the URL is the decoded one from getLinkPoster.
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.placemark);
            requestOptions.error(R.drawable.error_img);
            Glide.with(this).setDefaultRequestOptions(requestOptions).load(infoMovie.getLinkPoster()).into(imageView);
        }
        return view;
    }
}
