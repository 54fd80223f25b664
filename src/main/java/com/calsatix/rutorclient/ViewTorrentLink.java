/*
 * Shows the details of one torrent. onCreate takes a cookie and a TorrentLink from the launching
 * intent and downloads the torrent's info page. It scrapes that page with regular expressions into
 * an InfoMovie, which four tabs then display. Parsing also writes the size and date back into the
 * received TorrentLink and keeps the refreshed cookie. A star menu item marks the torrent as a
 * favourite; favourites are stored as a JSON array in the "rutcli" preferences and matched by info
 * link. onPostExecute reads the menu field, so onCreateOptionsMenu must have run before the load
 * finishes.
 */
package com.calsatix.rutorclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ViewTorrentLink extends AppCompatActivity {


    private Context context;
    private String cookie_connection = "";
    public String torrentHostName;
    private TorrentLink torrentLink;
    /**
     * Mirrors whether the star icon shows checked. onPostExecute sets it from the stored list, and
     * each tap on the star flips it.
     */
    private Boolean isFavourite = false;
    /**
     * Set in onCreateOptionsMenu. Item 0 is the star that the favourite code swaps and recolours.
     */
    private Menu menu;

    /**
     * Stays null when the downloaded page is blank, which onPostExecute reports with a toast.
     * Otherwise parseMovie replaces it with a new instance.
     */
    private  InfoMovie infoMovie;
    @Override
    protected void onCreate(Bundle savedInstanceState) {



        final SharedPreferences settings = this.getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        Boolean useLightTheme = settings.getBoolean("useLT", false);
        // The light theme is applied before super.onCreate and setContentView so the layout
        // inflates with it.
        if (useLightTheme) {
            this.setTheme(R.style.AppThemeLight);
        }

        super.onCreate(savedInstanceState);

        // Both extras are required: torrentLink is dereferenced at the start of the background
        // load to get the info link.
        this.cookie_connection = getIntent().getStringExtra("cookie");
        this.torrentLink = (TorrentLink) getIntent().getSerializableExtra("TorrentLink");

        setContentView(R.layout.activity_view_torrent_link);

        this.setTitle("");
        new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                LoadData loader = new LoadData();
                loader.Init(getApplicationContext(),cookie_connection,torrentLink.getInfoLink());
                String data1 = loader.getData();
                // The loader's cookie replaces the one passed in. It is later copied into
                // InfoMovie so the tabs reuse the updated session.
                cookie_connection = loader.getCookie();
                // A blank page skips parsing entirely, leaving infoMovie null for onPostExecute to
                // detect.
                if(data1.trim().isEmpty()) return;
                parseMovie(data1);

            }

            @Override
            public void onPostExecute()
            {
               // The title comes from the passed torrent, so it is shown even when no page data
               // was loaded.
               ViewTorrentLink.this.setTitle(torrentLink.getTitle().trim());
               ViewTorrentLink.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                if(infoMovie == null){
                    Toast.makeText(ViewTorrentLink.this,"Отсутствуют данные",Toast.LENGTH_SHORT).show();
                    return;
                }
                ViewPager viewPager = findViewById(R.id.viewpager);
                viewPager.setAdapter(new infoPageFragment(getSupportFragmentManager(), ViewTorrentLink.this,infoMovie));
                TabLayout tabLayout = findViewById(R.id.sliding_tabs);
                tabLayout.setupWithViewPager(viewPager);


                // The star starts unchecked and switches to checked at the first stored favourite
                // whose info link equals this torrent's. An empty store leaves it unchecked.
                ArrayList<TorrentLink> favoriteList = returnFavourityList();
                isFavourite = false;
                menu.getItem(0).setIcon(ContextCompat.getDrawable(ViewTorrentLink.this, R.drawable.star_unchecked));
                for (TorrentLink fl : favoriteList){
                    if(fl.getInfoLink().equals(torrentLink.getInfoLink()))
                    {
                        isFavourite = true;
                        menu.getItem(0).setIcon(ContextCompat.getDrawable(ViewTorrentLink.this, R.drawable.star_checked));
                        break;
                    }
                }

                // mutate gives this icon its own state, so the colour filter does not spread to
                // other drawables loaded from the same resource. recycle releases the TypedArray
                // once the colour is read.
                TypedArray a = ViewTorrentLink.this.getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
                Drawable drawable =  menu.getItem(0).getIcon();
                drawable.mutate();
                // colorAccent1 is used when the theme leaves the menu icon tint unset.
                drawable.setColorFilter(a.getColor(R.styleable.ViewStyle_menuIconTint, getResources().getColor(R.color.colorAccent1)), PorterDuff.Mode.SRC_ATOP);
                a.recycle();

            }

            // Builds a fresh InfoMovie from the fetched HTML. The comments and similar-torrent
            // rows are searched in the whole page; everything else only inside the details table.
            // If that table is absent the method returns early, leaving infoMovie non-null but
            // empty, so the tabs still open with no content.
            void parseMovie(String html){


               ArrayList<String> ArrayListScreenShotsLink = new ArrayList<>();
               ArrayList<String> ArrayListScreenShotsThumbLink = new ArrayList<>();
               ArrayList<String> ArrayListMovieInfo = new ArrayList<>();
               ArrayList<String> ArrayListCommentsMovie = new ArrayList<>();
               ArrayList<TorrentLink> ArrayListTorrentLink =  new ArrayList<>();

               infoMovie = new InfoMovie();

                Pattern p = Pattern.compile("<table id=\"details\">([\\s\\S]*?)<\\/table>");
                Matcher m = p.matcher(html);
                if(!m.find()) return;
                String table = m.group(1);

                ArrayListMovieInfo.clear();

                // The external rating line, when one is found, becomes the first entry of the info
                // list.
                String title = getKP(table);
                if(!title.isEmpty())
                    ArrayListMovieInfo.add(title);


                // Only the first image source in the table is used as the poster, because the loop
                // breaks after one pass.
                Pattern ImageLink  = Pattern.compile("<img src=\"([\\s\\S]*?)\"");
                Matcher ImageLinkMatcher = ImageLink.matcher(table);
                while (ImageLinkMatcher.find())
                {
                    title = ImageLinkMatcher.group(1);
                    try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        title = URLDecoder.decode(title, StandardCharsets.UTF_8.name());
                     } catch (UnsupportedEncodingException e) {
                         e.printStackTrace();
                    }
                    if(title.indexOf("http")>0)
                    title = title.substring(title.indexOf("http"));
                    infoMovie.setLinkPoster(title);
                    break;
                }





                ArrayListScreenShotsThumbLink.clear();
                // The screenshot section runs from its label to the first closing textarea or
                // header cell. Here its img sources give the thumbnails; the same section is
                // searched again below for anchor targets, which give the full-size links.
                p = Pattern.compile("Скриншоты([\\S\\s]*?)(<\\/textarea>|<td class=\"header\">)");
                m = p.matcher(table);
                 if(m.find())
                {
                    p = Pattern.compile("<img src=\"([\\s\\S]*?)\"");
                    m = p.matcher(m.group(1));
                    while (m.find())
                    {

                        title = m.group(1);
                        try {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                title = URLDecoder.decode(title, StandardCharsets.UTF_8.name());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if(title.indexOf("http")>0)
                            title = title.substring(title.indexOf("http"));
                        ArrayListScreenShotsThumbLink.add(title);

                    }

                }

                infoMovie.setScreenShotsThumb(ArrayListScreenShotsThumbLink);

                ArrayListScreenShotsLink.clear();

                // Same section as above, but anchors are read so each full-size link lines up with
                // the thumbnail list built from the images.
                p = Pattern.compile("Скриншоты([\\S\\s]*?)(<\\/textarea>|<td class=\"header\">)");
                m = p.matcher(table);


                if(m.find())
                {
                    p = Pattern.compile("<a href=\"([\\s\\S]*?)\"");
                    m = p.matcher(m.group(1));
                    while (m.find())
                    {

                        title = m.group(1);
                        try {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                title = URLDecoder.decode(title, StandardCharsets.UTF_8.name());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if(title.indexOf("http")>0)
                            title = title.substring(title.indexOf("http"));
                        ArrayListScreenShotsLink.add(title);

                    }

                }

                infoMovie.setScreenShotsList(ArrayListScreenShotsLink);

                title = "";
                // For example, "Название:</b> Foo<br" yields group 2 ":</b> Foo". After removing
                // the first colon and closing bold tags and trimming, it becomes "<b>Foo</b>".
                // With no match the name stays empty.
                p = Pattern.compile("(Название)([\\S\\s]*?)<br");
                m = p.matcher(table);
                if(m.find())
                {
                    title+=m.group(2);
                    title = title.replaceFirst(":","");
                    title = title.replaceAll("</b>","");
                    title = title.trim();
                    title = "<b>"+title+"</b>";
                }
                infoMovie.setNameMovie(title);

                title = "";
                p = Pattern.compile("(Оригинальное название)([\\S\\s]*?)<br");
                m = p.matcher(table);
                if(m.find())
                {
                    title+=m.group(2);
                    title = title.replaceFirst(":","");
                    title = title.replaceAll("</b>","");
                    title = title.trim();
                    title = "<b>"+title+"</b>";
                }

                infoMovie.setNameMovieOriginal(title);


                title = "";
                // Each listed label found adds one line with the label in bold and its value after
                // it. The loop keeps every occurrence in page order.
                p = Pattern.compile("(Год выхода|Категория|Режиссер|Страна|Студия|В ролях|Продолжительность|Перевод)([\\S\\s]*?)<br");
                m = p.matcher(table);
                while (m.find())
                {
                    String temptitle = "";
                    temptitle+=m.group(1).trim();
                    temptitle = "<b>"+temptitle+"</b> ";
                    temptitle += m.group(2).replaceFirst(":","").replaceAll("</b>","").trim();
                    ArrayListMovieInfo.add(temptitle+"<br/>");

                }


                // The genre value is built from the text between tags: every non-blank piece is
                // appended with a trailing space. If nothing is collected, an empty string is
                // still added to the list.
                p = Pattern.compile("(Жанр)([\\S\\s]*?)<br");
                m = p.matcher(table);
                if(m.find())
                {
                    String temptitle = "";
                    Pattern MyPattern;
                    Matcher  MyMatcher;
                    MyPattern = Pattern.compile(">([\\S\\s]*?)<");
                    MyMatcher = MyPattern.matcher(m.group(2));
                    while (MyMatcher.find())
                    {
                        if(!MyMatcher.group(1).trim().isEmpty())
                            temptitle+=MyMatcher.group(1).trim()+" ";
                    }
                    if(!temptitle.isEmpty())
                    {
                        temptitle = "<b>"+m.group(1).trim()+"</b> "+temptitle;
                        ArrayListMovieInfo.add(temptitle+"<br/>");
                    }
                    else
                    {
                        ArrayListMovieInfo.add(temptitle);
                    }
                }

                // For example, "<td class="header">Оценка</td><td>7.5 из" gives 7.5. A missing or
                // unparsable value leaves the rating at 0.
                Pattern MyPattern = Pattern.compile("<td class=\"header\">Оценка<\\/td><td>([\\S\\s]*?) из");
                Matcher MyMatcher = MyPattern.matcher(table);

                float rating = 0;
                if(MyMatcher.find())
                {
                    try {
                        rating = Float.valueOf(MyMatcher.group(1));
                    }catch (Exception e){}
                }

                infoMovie.setRating(rating);


                MyPattern = Pattern.compile("<td class=\"header\">Категория<[\\S\\s]*?\">([\\S\\s]*?)<\\/a>");
                MyMatcher = MyPattern.matcher(table);

                if(MyMatcher.find()){
                    title = "<b>Категория</b> "+MyMatcher.group(1)+"<br/>";
                    ArrayListMovieInfo.add(title);
                }


                // The size is also stored on torrentLink, which is the object saved when the
                // torrent is added to favourites.
                MyPattern = Pattern.compile("<td class=\"header\">Размер<\\/td><td>([\\S\\s]*?)<\\/td>");
                MyMatcher = MyPattern.matcher(table);

                if(MyMatcher.find())
                {
                    title = "<b>"+"Размер"+"</b> "+MyMatcher.group(1)+"<br/>";
                    torrentLink.setSize(MyMatcher.group(1));
                    ArrayListMovieInfo.add(title);
                }



                MyPattern = Pattern.compile("<td class=\"header\">Добавлен<\\/td><td>([\\S\\s]*?)<\\/td>");
                MyMatcher = MyPattern.matcher(table);

                if(MyMatcher.find())
                {
                    title = "<b>"+"Добавлен"+"</b> "+MyMatcher.group(1)+"<br/>";
                    torrentLink.setDate(MyMatcher.group(1));
                    ArrayListMovieInfo.add(title);


                }
                // Each pattern takes the whole match from its label to the next anchor tag, label
                // included. After stripping "<br />" and trimming, the text is added with "<b>" in
                // front. Every label present adds its own line.
                String[] revTitles = new String[]{
                  "О фильме[\\S\\s]*?>([\\S\\s]*?)<a"
                 ,"Описание[\\S\\s]*?>([\\S\\s]*?)<a"
                 , "О сериале[\\S\\s]*?>([\\S\\s]*?)<a"
                 , "Содержание[\\S\\s]*?>([\\S\\s]*?)<a"
                };

                for (int ixRevTitles = 0; ixRevTitles <revTitles.length ; ixRevTitles++) {
                    p = Pattern.compile(revTitles[ixRevTitles]);
                    m = p.matcher(table);
                    if(!m.find()) continue;
                    try{
                        title = m.group();
                    }catch (IllegalStateException e){
                        continue;
                    }
                    title = title.replaceAll("<br \\/>","");
                    title = title.trim();
                    if(!title.isEmpty())
                        ArrayListMovieInfo.add("<b>"+title);
                }

                infoMovie.setInfoMovieList(ArrayListMovieInfo);

                ArrayListCommentsMovie.clear();
                // Groups are the bold author cell, the following cell, and the comment text. Each
                // comment is wrapped in fixed font colours for display.
                p = Pattern.compile("class=\"c_h\"><td><b>([\\s\\S]*?)<\\/b><\\/td>[\\s\\S]*?<td>([\\s\\S]*?)<\\/td>[\\s\\S]*?class=\"c_t\"[\\s\\S]*?>([\\s\\S]*?)<\\/td>");
                m = p.matcher(html);
                while (m.find())
                {
                    ArrayListCommentsMovie.add("<font color=\"#F5FFFA\"><b>" + m.group(1)
                            + "</b></font> <font color=\"#FFA500\">" + m.group(2)
                            + "</font><br/><font color=\"#F5FFFA\">" + m.group(3) + "</font>");
                }
                infoMovie.setCommentsList(ArrayListCommentsMovie);

                // Per row, group 1 is the first cell, groups 2 to 4 are the first three link
                // targets, group 5 is the third link's text used as the name, and group 6 is the
                // rest of the row, scanned for size and peer counts. The class attribute matches
                // any run of the listed characters.
                p = Pattern.compile("<tr class=\"[gai|tum]+\"><td>([\\s\\S]*?)<\\/td>[\\s\\S]*?href=\"([\\s\\S]*?)\"[\\s\\S]*?<a href=\"([\\s\\S]*?)\"[\\s\\S]*?<a href=\"([\\s\\S]*?)\">([\\s\\S]*?)<\\/a>([\\s\\S]*?)<\\/tr>");
                m = p.matcher(html);
                String metaData = "";
                String Id = "";
                String href = "";
                String MagnetLink = "";
                String TorrentLnk = "";
                String name ="";
                String suids = "";
                String ldrs = "";
                String size = "";
                String date = "";

                ArrayListTorrentLink.clear();

                while (m.find())
                {

                    metaData = m.group(6);
                    Id = m.group(1);
                    href = m.group(2);
                    MagnetLink = m.group(3);
                    TorrentLnk = m.group(4);
                    name = m.group(5);


                    // Reset for every row so a row with missing metadata does not inherit the
                    // previous row's values.
                    ldrs = ""; suids=""; size=""; date = "";

                    // When alt="C" is present, size and peers are read after the second
                    // right-aligned cell, and the date comes from the first right-aligned cell.
                    Pattern metaPattern = Pattern.compile("alt=\"C\"");
                    Matcher metaMatcher = metaPattern.matcher(metaData);
                    if(metaMatcher.find())
                    {
                        metaPattern = Pattern.compile("[\\s\\S]*?<td align=\"right\">[\\s\\S]*?<td align=\"right\">([\\s\\S]*?)<[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>");
                        metaMatcher = metaPattern.matcher(metaData);
                        if (metaMatcher.find()) {
                            size = metaMatcher.group(1);
                            suids = metaMatcher.group(2);
                            ldrs = metaMatcher.group(3);
                        }

                        metaPattern = Pattern.compile("[\\s\\S]*?<td align=\"right\">([\\s\\S]*?)<");
                        metaMatcher = metaPattern.matcher(metaData);

                        if (metaMatcher.find())
                            date = metaMatcher.group(1);


                    }
                    else
                    {
                        // Without that marker, size comes from the first right-aligned cell and
                        // the date stays empty.
                        metaPattern = Pattern.compile("[\\s\\S]*?<td align=\"right\">([\\s\\S]*?)<[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>");
                        metaMatcher = metaPattern.matcher(metaData);
                        if(metaMatcher.find())
                        {
                            size = metaMatcher.group(1);
                            suids = metaMatcher.group(2);
                            ldrs = metaMatcher.group(3);
                        }
                    }

                    ArrayListTorrentLink.add(new TorrentLink(Id,href,"",TorrentLnk,name,date,"","",size,suids,ldrs,null,false,MagnetLink));

                }

                infoMovie.setTorrentLinkArrayList(ArrayListTorrentLink);

                // The magnet link and the refreshed cookie are taken from the page-level values,
                // not from the similar-torrent rows.
                infoMovie.setMagnetLink(torrentLink.getMagnetLink());
                infoMovie.setCookie_connection(cookie_connection);

            }


            // Returns an HTML rating line, or an empty string when no rating link, id or non-zero
            // score is found. The method makes a blocking network call, so it must only run inside
            // the background load.
            String getKP(String html)
            {
                Pattern MyPattern  = Pattern.compile("kinopoisk.ru([\\s\\S]*?)\"");
                Matcher MyMatcher = MyPattern.matcher(html);
                String title = "";
                String KP_Rating = "";

                if(MyMatcher.find())
                {
                    // Only the first link match is used. Upper-casing and removing "%2F" leave the
                    // first run of digits as the film id; for example, "/film/12345/" gives 12345.
                    title = MyMatcher.group(1).toUpperCase();
                    title = title.replaceAll("%2F","");
                    MyPattern = Pattern.compile("[0-9]+");
                    MyMatcher = MyPattern.matcher(title);
                    String ratingText = "";
                    String filmId = "";
                   if (MyMatcher.find())
                    {
                        filmId = MyMatcher.group();
                        try {

                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder()
                                    .url("https://rating.kinopoisk.ru/"+filmId+".xml")
                                    .build();
                            // execute waits for the reply. Only a 200 response is read, and any IO
                            // error leaves ratingText empty so no rating is added.
                            Response response = client.newCall(request).execute();

                            if(response.code() == 200)
                                ratingText = response.body().string();
                            response.close();

                        }
                        catch (MalformedURLException e) {e.printStackTrace();}
                        catch (IOException e) {e.printStackTrace();}

                    }

                     if(!ratingText.isEmpty()){

                        MyPattern = Pattern.compile("rating num_vote=([\\s\\S]*?)<");

                        MyMatcher = MyPattern.matcher(ratingText);
                        int i = 0;
                        while (MyMatcher.find()) {
                            //Получаем итоговое значение рейтинга
                            ratingText = MyMatcher.group(1);
                            ratingText = ratingText.replaceAll("\"","");
                            String[] vals = ratingText.split(">");
                            String score = vals[1];
                            // A zero score is skipped, but i still advances, so the second match
                            // always gets the second label.
                            if(Double.valueOf(score) != 0)
                                KP_Rating += (i==0?"#####Кинопоиск:":"#####IMDB:")+" <b>"+score.trim()+"</b> ("+vals[0]+") ";
                            i++;
                        }
                     }

                }

                title = KP_Rating;
                if(!title.trim().isEmpty())
                {
                    // Each "#####" marker becomes a line break in portrait and is dropped in
                    // landscape, so the two scores stack or share one line.
                    title = "<b>"+"Рейтинг"+"</b>"+"  "+title.replaceAll("#####",isPortraitOrientation()?"<br/>":"")+"<br/>";
                }

                return title;
            }

        }.execute();

    }

    /**
     * Any orientation value other than landscape or portrait also returns false.
     */
    private boolean isPortraitOrientation(){

        switch (this.getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:{
                return false;
            }
            case Configuration.ORIENTATION_PORTRAIT:{
              return true;
            }
        }
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for onPostExecute and the star toggle, which both address the star as item 0.
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.torrent_menu, menu);
        return true;
    }


    /**
     * Decodes the favourites JSON array from preferences. A missing or empty value yields an empty
     * list without calling Gson.
     */
    public ArrayList<TorrentLink> returnFavourityList(){

        final SharedPreferences settings = this.getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        String strFavouritites = settings.getString("strFavouritites", "");
        ArrayList<TorrentLink> arrayListFavouritites = new ArrayList<>();
        if(strFavouritites.isEmpty()) return arrayListFavouritites;

        Gson gson = new Gson();
        TorrentLink[] tls = gson.fromJson(strFavouritites, TorrentLink[].class);
        for (TorrentLink tl: tls)
        {
            arrayListFavouritites.add(tl);
        }
        return arrayListFavouritites;
    }

    /**
     * Removes the first stored entry with this torrent's info link, then adds the current torrent
     * when OPT is 1. So 0 deletes the favourite, and 1 replaces it or appends it at the end; any
     * other value also only deletes.
     */
    public void saveList(int OPT){
        ArrayList<TorrentLink> arrayListFavouritites = returnFavourityList();
        final SharedPreferences settings = this.getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        for (TorrentLink fl : arrayListFavouritites){
            if(fl.getInfoLink().equals(torrentLink.getInfoLink()))
            {
                arrayListFavouritites.remove(fl);
                break;
            }
        }


        if(OPT ==1)
            arrayListFavouritites.add(torrentLink);

        SharedPreferences.Editor editor = settings.edit();
        // apply writes the whole list back as one JSON string under the same key that
        // returnFavourityList reads.
        editor.putString("strFavouritites", new Gson().toJson(arrayListFavouritites));
        editor.apply();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        TypedArray a = ViewTorrentLink.this.getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
        Drawable drawable = null;

        switch (id)
        {
            // Home ends the activity the same way as Back, with result code 11 and an empty
            // intent.
            case android.R.id.home:{
                Intent returnIntent = new Intent();
                setResult(11, returnIntent);
                super.finish();
            }
            break;
            case R.id.action_favorities:{
                if(isFavourite){
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(ViewTorrentLink.this, R.drawable.star_unchecked));
                    isFavourite = false;
                    saveList(0);
                }else{
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(ViewTorrentLink.this, R.drawable.star_checked));
                    isFavourite = true;
                    saveList(1);
                }
                // Setting a new icon replaces the tinted drawable, so the tint has to be applied
                // again after each toggle.
                drawable =  menu.getItem(0).getIcon();
                drawable.mutate();
                drawable.setColorFilter(a.getColor(R.styleable.ViewStyle_menuIconTint, getResources().getColor(R.color.colorAccent1)), PorterDuff.Mode.SRC_ATOP);
            }break;
        }
        a.recycle();


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Back always returns result code 11 and finishes, the same as the Home button.
        Intent returnIntent = new Intent();
        setResult(11, returnIntent);
        super.finish();
    }
}
