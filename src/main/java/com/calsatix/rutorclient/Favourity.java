/*
 * Shows the saved favourite torrent links, read as a JSON array of TorrentLink from the "rutcli"
 * preferences under "strFavouritites", as coloured rows of date, title and size. Tapping a row or
 * pressing Enter on it opens ViewTorrentLink with the cookie and that link, using request code 11.
 * When that activity returns, the list is reloaded from preferences. The menu can clear the stored
 * list after a confirmation, or run CheckTorrentLink. That task fetches each favourite's page in
 * the background, overwrites title, magnet, size and date from the HTML, then writes the whole
 * list back and reloads. arrayListT and adapter share indexes, so a row position maps straight to
 * its TorrentLink.
 */
package com.calsatix.rutorclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Favourity extends AppCompatActivity {
    /**
     * Kept in step with adapter: entry n is the TorrentLink shown in row n. reloadAdapter rebuilds
     * it, and CheckTorrentLink changes its objects in place.
     */
    private ArrayList<TorrentLink> arrayListT;
    private ListView listViewFavourities;
    private ArrayAdapter<Spanned> adapter;
    /**
     * Cookie passed in the launching intent under "cookie". It is forwarded to ViewTorrentLink and
     * sent as the Cookie header on proxy-link requests.
     */
    private String cookie_connection = "";
    /**
     * Set when a key press opens a link and cleared when that activity returns, so further Enter
     * key events cannot start ViewTorrentLink a second time.
     */
    private Boolean keyClick = false;
    /**
     * Host from R.string.hostName, used to build direct page URLs in CheckTorrentLink.
     */
    public String torrentHostName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourity);
        cookie_connection = getIntent().getStringExtra("cookie");
        torrentHostName = getString(R.string.hostName);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.favourity);

        ListView listViewFavourities = findViewById(R.id.ListViewFavourities);
        // The adapter must exist before reloadAdapter runs, because that method clears and fills
        // it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        reloadAdapter();
        listViewFavourities.setAdapter(adapter);
        listViewFavourities.setLongClickable(true);
        listViewFavourities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                // Highlights the child that shows position (its index plus the first visible
                // position) and makes every other visible child transparent.
                for (int i = 0; i < listViewFavourities.getChildCount(); i++) {
                    if (position == i + listViewFavourities.getFirstVisiblePosition()) {
                        listViewFavourities.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                    } else {
                        listViewFavourities.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                TorrentLink torrentLink = arrayListT.get(position);
                Intent intent = new Intent(Favourity.this,ViewTorrentLink.class);
                intent.putExtra("cookie", cookie_connection);
                intent.putExtra("TorrentLink",torrentLink);
                // Request code 11 is the value onActivityResult checks before reloading the list.
                startActivityForResult(intent, 11);
            }
        });
        listViewFavourities.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int KeyCode, KeyEvent keyEvent) {
                // Acts only while a row is selected by keyboard or D-pad focus; getSelectedView is
                // null otherwise.
                if (((ListView) view).getSelectedView() != null) {
                    for (int i = 0; i < listViewFavourities.getChildCount(); i++) {
                        // The same highlight rule as a tap, keyed on the selected position instead
                        // of the clicked one.
                        if (i + listViewFavourities.getFirstVisiblePosition() == listViewFavourities.getSelectedItemPosition()) {
                            listViewFavourities.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                        } else {
                            listViewFavourities.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                    // Enter, numpad Enter and D-pad centre all open the selected row.
                    if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER){
                        // Key down and key up both reach this listener, so without the flag one
                        // press could open two activities. onActivityResult resets it.
                        if(!keyClick) {
                            keyClick = true;
                            TorrentLink torrentLink = arrayListT.get(listViewFavourities.getSelectedItemPosition());
                            Intent intent = new Intent(Favourity.this, ViewTorrentLink.class);
                            intent.putExtra("cookie", cookie_connection);
                            intent.putExtra("TorrentLink", torrentLink);
                            startActivityForResult(intent, 11);
                        }
                        // Kept from the ListView, whose own item click would open the row again.
                        return true;
                    }
                }
                // Returning false leaves the event to the ListView, so moving the selection with
                // the keys still works.
                return false;
            }
        });
    }
    /**
     * Rebuilds arrayListT and the adapter from preferences in the same order, keeping row
     * positions and list indexes aligned. An empty stored string leaves both empty.
     */
    public void reloadAdapter (){
        arrayListT = new ArrayList<>();
        adapter.clear();
        SharedPreferences prefSettings = getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        String strFavouritity = prefSettings.getString("strFavouritites", "");
        if (!strFavouritity.isEmpty()) {
            Gson gson = new Gson();
            // Gson turns the stored JSON array back into TorrentLink objects, in the format
            // written by gson.toJson in CheckTorrentLink.
            TorrentLink[] torrentLinks = gson.fromJson(strFavouritity, TorrentLink[].class);
            for (TorrentLink TL : torrentLinks) {
                arrayListT.add(TL);
                // Each row is HTML rendered by Html.fromHtml: the date in orange, the title in
                // near white and the size in bold light blue.
                String strTitle = "<font color=\"#FFA500\">" + TL.getDate() + "</font>  ";
                strTitle += "<font color=\"#F5FFFA\">" + TL.getTitle() + "</font> ";
                strTitle += "<font color=\"#87CEFA\"><b>" + TL.getSize() + "</b></font> ";
                adapter.add(Html.fromHtml(strTitle));
            }
        }
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from ViewTorrentLink (code 11) reloads the list; clearing keyClick lets
        // the Enter key open links again.
        if (requestCode == 11) {
            reloadAdapter();
            keyClick = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favority_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_check:
                // A new task is created each time, because an AsyncTask instance can run only
                // once.
                new CheckTorrentLink().execute();
                break;
            case R.id.action_clear:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Избранное");
                alertDialog.setMessage("Очистить избранное полностью?");

                // Confirming stores an empty string, which reloadAdapter treats as no favourites,
                // and empties arrayListT and the visible rows.
                alertDialog.setPositiveButton("Очистить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefSettings = getSharedPreferences("rutcli", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefSettings.edit();
                        editor.putString("strFavouritites", "");
                        editor.apply();
                        arrayListT.clear();
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
                alertDialog.setNegativeButton("Не очищать", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Back or a tap outside the dialog closes it without clearing.
                alertDialog.setCancelable(true);
                AlertDialog alert = alertDialog.create();
                alert.show();
                break;
            case android.R.id.home:
                // The home (up) arrow closes this screen instead of navigating to a parent
                // activity.
                super.finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back just finishes this activity.
        super.finish();
    }
    /**
     * Works over arrayListT. onPreExecute shows the dialog, doInBackground fetches and parses each
     * page on a worker thread and updates the TorrentLink objects in place, onProgressUpdate shows
     * the percentage, and onPostExecute saves the list as JSON and reloads the screen.
     */
    class CheckTorrentLink extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog = new ProgressDialog(Favourity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Загрузка ссылки...");
            // A maximum of 100 lets the percentages from publishProgress be used directly as
            // progress.
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            // Kept on screen until the refresh ends, so arrayListT is not replaced or emptied
            // while the loop walks it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            SharedPreferences prefSettings = getSharedPreferences("rutcli", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefSettings.edit();
            Gson gson = new Gson();
            // arrayListT now holds the refreshed objects. Entries whose request failed, or whose
            // page had no details table, keep their old values.
            String jsonString = gson.toJson(arrayListT);
            editor.putString("strFavouritites", jsonString);
            editor.apply();

            // Reloads from what was just saved, so the rows show the new title, size and date.
            reloadAdapter();
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the single percentage sent by publishProgress, for example 50 for the
            // third of four items.
            progressDialog.setMessage("Обновление избранного: " + values[0] + "%");
            progressDialog.setProgress(values[0]);
        }
        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences prefSettings = getSharedPreferences("rutcli", Context.MODE_PRIVATE);
            Boolean useProxy = prefSettings.getBoolean("useProxy",false);
            int serverMethod = prefSettings.getInt("serverMethod",0);
            String prefixHttps = prefSettings.getString("prefixHttps","");
            String hostWebLink = prefSettings.getString("hostWebLink","");
            String action = prefSettings.getString("action","");
            String actionPrefix = prefSettings.getString("actionPrefix","");
            String actionLink = prefSettings.getString("actionLink","");
            String openLink = prefSettings.getString("openLink","");
            String endLink = prefSettings.getString("endLink","");

            // Base of the proxy link: prefixHttps followed by hostWebLink from settings.
            String browserLink = prefixHttps + hostWebLink;

            int i = 0;
            HttpURLConnection urlConnectionGet = null;

            for (TorrentLink TL : arrayListT) {
                // Percentage before item i is handled, in integer math. With 4 favourites this
                // sends 0, 25, 50 and 75, and 100 is sent after the loop. An empty list never
                // enters the loop, so there is no division by zero.
                publishProgress(i * 100 / arrayListT.size());
                i++;
                // Stays empty when a request fails or returns anything but 200, which skips
                // parsing for this item.
                String strOut = "";
                // When useProxy is false the page is fetched through the link built from the
                // settings; otherwise it is fetched directly from torrentHostName.
                if (!useProxy) {

                    try {
                        URL urlGet = new URL(browserLink);

                        urlConnectionGet = (HttpURLConnection) urlGet.openConnection();

                        // The torrent page is requested through the web proxy link
                        String fullHttpLink = browserLink + (openLink + "http://") + TL.getInfoLink().replaceFirst("http://", "") + endLink;
                        urlGet = new URL(fullHttpLink);

                        urlConnectionGet = (HttpURLConnection) urlGet.openConnection();

                        urlConnectionGet.setRequestMethod("GET");
                        urlConnectionGet.setRequestProperty("Accept", "*/*");
                        // The Host header is hostWebLink, the proxy's host, not the torrent site.
                        urlConnectionGet.setRequestProperty("Host", hostWebLink);
                        urlConnectionGet.setRequestProperty("Connection", "close");
                        urlConnectionGet.setRequestProperty("Cache-Control","no-cache");
                        urlConnectionGet.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
                        urlConnectionGet.setRequestProperty("Cookie",cookie_connection);

                        // Ten second limits for connecting and reading. A timeout is an
                        // IOException, which leaves strOut empty.
                        urlConnectionGet.setReadTimeout(10000);
                        urlConnectionGet.setConnectTimeout(10000);

                        if (urlConnectionGet.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream in;
                            // Only gzip is decoded; any other encoding is read as it arrives.
                            if ("gzip".equals(urlConnectionGet.getContentEncoding())) {
                                in = new GZIPInputStream(urlConnectionGet.getInputStream());
                            } else {
                                in = urlConnectionGet.getInputStream();
                            }

                            ByteArrayOutputStream result = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int length;
                            // The whole body is collected in 1 KB chunks before it is decoded as
                            // UTF-8, so a multibyte character split across two chunks still
                            // decodes correctly.
                            while ((length = in.read(buffer)) != -1) {
                                result.write(buffer, 0, length);
                            }

                            strOut = result.toString("UTF-8");

                            in.close();
                        }

                    } catch (MalformedURLException e) {
                        // Failures are only logged, and the loop goes on with the next favourite.
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Disconnects after each item, because urlConnectionGet is reused on every
                        // pass of the loop.
                        if (urlConnectionGet != null) {
                            urlConnectionGet.disconnect();
                        }
                    }
                } else {
                    try {
                        // infoLink is appended right after the host, so here it is used as a path
                        // such as "/t/1".
                        String fullHttpLink = "http://" + torrentHostName + TL.getInfoLink();
                        URL urlGet = new URL(fullHttpLink);

                        urlConnectionGet = (HttpURLConnection) urlGet.openConnection();

                        urlConnectionGet.setRequestMethod("GET");
                        urlConnectionGet.setRequestProperty("Accept", "*/*");
                        // This direct request sends a desktop browser User-Agent and no cookie.
                        urlConnectionGet.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko");
                        urlConnectionGet.setRequestProperty("Connection", "close");
                        urlConnectionGet.setRequestProperty("Cache-Control","no-cache");


                        urlConnectionGet.setReadTimeout(10000);
                        urlConnectionGet.setConnectTimeout(10000);

                        if (urlConnectionGet.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream in;
                            if ("gzip".equals(urlConnectionGet.getContentEncoding())) {
                                in = new GZIPInputStream(urlConnectionGet.getInputStream());
                            } else {
                                in = urlConnectionGet.getInputStream();
                            }

                            ByteArrayOutputStream result = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = in.read(buffer)) != -1) {
                                result.write(buffer, 0, length);
                            }

                            strOut = result.toString("UTF-8");

                            in.close();
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (urlConnectionGet != null) {
                            urlConnectionGet.disconnect();
                        }
                    }
                }

                // A blank or failed response leaves this TorrentLink unchanged.
                if (!strOut.trim().isEmpty()) {
                    // Strip the web proxy's link wrapping
                    strOut = strOut.replaceAll("/browse.php\\?u=", "");
                    strOut = strOut.replaceAll("&amp;b=24", "");
                    // Non-greedy match of the first details table; [\s\S] lets the match span line
                    // breaks.
                    Pattern table = Pattern.compile("<table id=\"details\">([\\s\\S]*?)<\\/table>");

                    Matcher tableMatcher = table.matcher(strOut);
                    String strTableDetails = "";
                    if (tableMatcher.find()) {
                        strTableDetails = tableMatcher.group(1);
                    } else {
                        // A page without the details table is skipped entirely, so its title and
                        // magnet are not applied either.
                        continue;
                    }

                    // Title and magnet are searched across the whole page, while size and date are
                    // searched only inside the details table.
                    Pattern titlePattern = Pattern.compile("<h1>([\\s\\S]*?)<\\/h1>");
                    Matcher titleMatcher = titlePattern.matcher(strOut);
                    if (titleMatcher.find()) {
                        TL.setTitle(titleMatcher.group(1));
                    }
                    // Captures everything from the first "magnet" up to the closing quote of its
                    // href, and the "magnet" prefix is added back when it is stored.
                    Pattern magnetPattern = Pattern.compile("magnet([\\s\\S]*?)\"");
                    Matcher magnetMatcher = magnetPattern.matcher(strOut);
                    if (magnetMatcher.find()) {
                        TL.setMagnetLink("magnet" + magnetMatcher.group(1));
                    }

                    // Takes the cell after the header cell labelled Размер; the cell's raw inner
                    // HTML is stored as the size.
                    Pattern sizePattern = Pattern.compile("<td class=\"header\">Размер<\\/td><td>([\\S\\s]*?)<\\/td>");
                    Matcher sizeMatcher = sizePattern.matcher(strTableDetails);
                    if (sizeMatcher.find()) {
                        TL.setSize(sizeMatcher.group(1));
                    }

                    // The date cell follows the header labelled Добавлен and is matched the same
                    // way as the size.
                    Pattern datePattern = Pattern.compile("<td class=\"header\">Добавлен<\\/td><td>([\\S\\s]*?)<\\/td>");
                    Matcher dateMatcher = datePattern.matcher(strTableDetails);
                    if (dateMatcher.find()) {
                        TL.setDate(dateMatcher.group(1));
                    }
                }
            }
            // A final 100 is needed because the loop's last report is always below 100.
            publishProgress(100);

            if (urlConnectionGet != null) {
                urlConnectionGet.disconnect();
            }
            return null;
        }
    }
}
