/*
 * Lists the saved favourite torrent links, and lets the user open one, refresh all of them from
 * their pages, or wipe the list. The favourites are stored as a JSON array of TorrentLink under
 * the "strFavouritites" key of the "rutcli" preferences. reloadAdapter rebuilds both arrayListT
 * and the adapter from that store, so row n of the list is always element n of arrayListT. Opening
 * an entry starts ViewTorrentLink with request code 11, and the return triggers a reload.
 * CheckTorrentLink fetches each entry's page in the background, updates the objects in place,
 * writes them back and reloads.
 */
package com.calsatix.rutorclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Favority extends AppCompatActivity {
    /**
     * Session cookie handed in by the caller and forwarded to every page load and to
     * ViewTorrentLink.
     */
    private String cookie_connection="";
    /**
     * Stops repeated Enter key events from opening an entry more than once. It is cleared only
     * when request 11 comes back.
     */
    private Boolean keyClick=false;
    private ListView listViewFavourities;
    private ArrayList<TorrentLink> arrayListT;
    private ArrayAdapter<Spanned> adapter;
    public String torrentHostName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so that the views
        // inflate with the light style.
        SharedPreferences sPref = getSharedPreferences("rutcli",Activity.MODE_PRIVATE);
        Boolean useLT=sPref.getBoolean("useLT", false);
        if(useLT == true)
        {
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourity);
        final Intent intent = getIntent();
        cookie_connection = intent.getStringExtra("cookie");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.favourity);
        final ListView listViewFavourities = findViewById(R.id.ListViewFavourities);
        adapter = new ArrayAdapter<Spanned>(this, R.layout.list_item);
        // Has to run after the adapter is created, because reloadAdapter clears and fills it.
        reloadAdapter();
        listViewFavourities.setAdapter(adapter);
        listViewFavourities.setLongClickable(true);

        listViewFavourities.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Gives the visible row that shows the clicked position the highlighted background
                // and every other visible row the default one; rows off screen are not touched.
                for (int i=0;i<listViewFavourities.getChildCount();i++){
                    if(position == i + listViewFavourities.getFirstVisiblePosition()){
                        listViewFavourities.getChildAt(i).setBackgroundResource(R.drawable.second_line_rv);
                    }
                    else {
                        listViewFavourities.getChildAt(i).setBackgroundResource(R.drawable.top_to_bottom);
                    }
                }

                // This lookup works because the adapter and arrayListT are filled in the same
                // order, so one position indexes both.
                TorrentLink torrentLink = arrayListT.get(position);
                Intent intent = new Intent(Favority.this,ViewTorrentLink.class);
                intent.putExtra("cookie",cookie_connection);
                intent.putExtra("TorrentLink",torrentLink);
                startActivityForResult(intent,11);

            }
        });
        listViewFavourities.setOnKeyListener(new ListView.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Nothing happens until the list has a selected row, which keeps
                // getSelectedItemPosition usable for the lookup below.
                if((((ListView)v).getSelectedView())!=null) {
                    for (int i=0;i<listViewFavourities.getChildCount();i++){
                        if(i + listViewFavourities.getFirstVisiblePosition() == listViewFavourities.getSelectedItemPosition()){
                            listViewFavourities.getChildAt(i).setBackgroundResource(R.drawable.second_line_rv);
                        }
                        else {
                            listViewFavourities.getChildAt(i).setBackgroundResource(R.drawable.top_to_bottom);
                        }
                    }
                    // Enter, numpad Enter and D-pad centre all open the selected entry and are kept
                    // from the list, whose own item click would open it a second time. Every other
                    // key returns false, so the list still receives it.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER||event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER||event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER){
                        if(keyClick == false) {
                            keyClick = true;
                            TorrentLink torrentLink = arrayListT.get(listViewFavourities.getSelectedItemPosition());
                            Intent intent = new Intent(Favority.this, ViewTorrentLink.class);
                            intent.putExtra("cookie", cookie_connection);
                            intent.putExtra("TorrentLink", torrentLink);
                            startActivityForResult(intent, 11);
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            }

        });
    }
    /**
     * Rebuilds the list from storage, not from memory. An empty stored string skips parsing and
     * leaves both lists empty. Links containing "/browse" are rewritten through getCleanLink, but
     * the cleaned form stays in memory until something saves arrayListT.
     */
    public void reloadAdapter()
    {
        arrayListT = new ArrayList<TorrentLink>();
        adapter.clear();
        SharedPreferences sPref = getSharedPreferences("rutcli", Activity.MODE_PRIVATE);
        String set = sPref.getString("strFavouritites","");
        if(!set.isEmpty()) {

            Gson gson = new Gson();
            TorrentLink[] tl = gson.fromJson(set, TorrentLink[].class);
            for (TorrentLink l : tl) {
                String str = "";

                if (l.getInfoLink().indexOf("/browse") != -1) {
                    l.setInfoLink(l.getCleanLink(l.getInfoLink()));
                }
                arrayListT.add(l);

                // Each row shows the date, the title and the size in bold, each wrapped in its own
                // font colour.
                str = "<font color=\"#FFA500\">" + l.getDate() + "</font>" + "  ";
                str += "<font color=\"#F5FFFA\">" + l.getTitle() + "</font>" + " ";
                str += "<font color=\"#87CEFA\"><b>" + l.getSize() + "</b></font>" + " ";

                adapter.add(Html.fromHtml(str));

            }
        }
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from ViewTorrentLink reloads the list and re-enables opening by key.
        if (requestCode == 11)
        {
            reloadAdapter();
            keyClick = false;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favority_menu, menu);
        // Every menu icon is tinted with a colour read from the theme's ViewStyle attributes,
        // falling back to colorAccent1. Each icon is mutated first so the filter does not spread
        // to other users of the same drawable.
        TypedArray typedArray = getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
        for (int idx = 0; idx < menu.size(); idx++) {
            Drawable drawable = menu.getItem(idx).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(typedArray.getColor(R.styleable.ViewStyle_menuIconTint, getResources().getColor(R.color.colorAccent1)), PorterDuff.Mode.SRC_ATOP);
            }
        }
        typedArray.recycle();
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                super.finish();
                break;
            case R.id.action_check:
                new CheckTorrentLink().execute();
                break;
            // Asks for confirmation first. Only the positive button empties the stored string and
            // both in-memory lists.
            case R.id.action_clear:
                AlertDialog.Builder adb= new AlertDialog.Builder(this);
                adb.setTitle("Избранное");
                adb.setMessage("Очистить избранное полностью?");
                adb.setPositiveButton("Очистить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sPref = getSharedPreferences("rutcli", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putString("strFavouritites","");
                        ed.apply();

                        arrayListT.clear();
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }});
                adb.setNegativeButton("Не очищать", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}});
                adb.setCancelable(true);
                adb.create().show();
                break;
            default:
                break;
        }
        // Every case, home included after finish, also passes the item on to the superclass.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Refreshes every favourite from its page. The dialog is shown before the work starts, the
     * loop runs off the main thread and reports percentages, and onPostExecute runs back on the
     * main thread to save the changed arrayListT and reload.
     */
    class CheckTorrentLink extends AsyncTask<Void,Integer,Void> {
        private ProgressDialog progressDialog = new ProgressDialog(Favority.this);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Загрузка ссылки...");
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            // Kept on screen until the refresh ends: with it gone the user could open or clear
            // favourites, replacing or emptying arrayListT while the loop walks it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(progressDialog.isShowing()) { progressDialog.dismiss(); }
            SharedPreferences sPref = getSharedPreferences("rutcli",Activity.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            Gson gson = new Gson();
            // arrayListT holds the same objects that doInBackground edited, so serialising it
            // stores the refreshed titles, magnet links, sizes and dates.
            ed.putString("strFavouritites",gson.toJson(arrayListT));
            ed.apply();
            reloadAdapter();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage("Обновление избранного: " + values[0] + "%");
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LoadData loadData = new LoadData();
            String html;
            int i=0;
            Matcher m;
            Pattern p = null;

            for(TorrentLink l:arrayListT)
            {
                // Progress is reported before each fetch: with 4 favourites it sends 0, 25, 50 and
                // 75, then 100 after the loop. With an empty list the loop body never runs, so the
                // division never sees a zero size.
                publishProgress ((i * 100) / arrayListT.size());
                i++;
                // Init has to come before getData. The same LoadData object is reused for every
                // link.
                loadData.Init(Favority.this,cookie_connection,l.getInfoLink());
                html = loadData.getData();

                // Entries whose page comes back blank are left unchanged.
                if(!html.trim().isEmpty())
                {
                    // Both fragments are removed everywhere in the page before any matching, so
                    // captured values never contain them.
                    html = html.replaceAll("/browse.php\\?u=","");
                    html = html.replaceAll("&amp;b=24","");

                    p = Pattern.compile("<table id=\"details\">([\\s\\S]*?)<\\/table>");

                    m = p.matcher(html);
                    // Nothing is updated unless the details table is found. The title and magnet
                    // link are then searched in the whole page, while size and date are searched
                    // only inside the table.
                    if(m.find())
                    {
                        String textTableTorrentInfo = m.group(1);

                        p = Pattern.compile("<h1>([\\s\\S]*?)<\\/h1>");

                        m = p.matcher(html);
                        if(m.find())
                        {
                            String name = m.group(1);
                            l.setTitle(name);
                        }
                        // Captures from the first "magnet" up to the closing quote of its href and
                        // puts the prefix back, because the group leaves it out.
                        p = Pattern.compile("magnet([\\s\\S]*?)\"");

                        m = p.matcher(html);
                        if(m.find())
                        {
                            String magnet = "magnet"+ m.group(1);

                            l.setMagnetLink(magnet);
                        }
                        // Size and date each take the cell that follows their header cell. A
                        // missing row leaves the old value in place.
                        p = Pattern.compile("<td class=\"header\">Размер<\\/td><td>([\\S\\s]*?)<\\/td>");

                        m = p.matcher(textTableTorrentInfo);
                        if(m.find())
                        {
                            String size = m.group(1);

                            l.setSize(size);
                        }
                        p = Pattern.compile("<td class=\"header\">Добавлен<\\/td><td>([\\S\\s]*?)<\\/td>");

                        m = p.matcher(textTableTorrentInfo);
                        if(m.find())
                        {
                            String date = m.group(1);
                            l.setDate(date);
                        }
                    }
                }
            }
            publishProgress (100);
            return null;
        }
    }
    /**
     * Back closes the screen directly.
     */
    @Override
    public void onBackPressed() {
        super.finish();
    }
}
