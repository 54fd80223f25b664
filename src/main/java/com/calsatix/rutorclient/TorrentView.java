/*
 * Shows a scrollable list of torrent entries scraped from tracker HTML pages, grouped under
 * category header rows. Query paths of the form /type/page/category/0/sort[/search] are built by
 * getQuery from the name=value strings in arrayParam. setTorrentLink loads each path off the UI
 * thread through LoadData, and parseTorrent turns the page into TorrentLink items with regexes,
 * refreshing the shared session cookie and the category list along the way. Tapping a header row
 * switches category, scrolling to the end fetches the next page, swipe refresh reloads page 0, and
 * a long press hands a magnet link to another app. Each loaded path is stored in arrayHistoryParam
 * with its page reset to 0.
 */
package com.calsatix.rutorclient;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TorrentView extends Fragment
{
    /**
     * Created in onCreateView; most methods below use it, so they must not run before the view
     * exists.
     */
    private TorrentListAdapter torrentListAdapter;
    private RecyclerView recViewTorrentList;
    /**
     * Kept from onAttach because the background load and checkInternet use it rather than
     * getContext().
     */
    private Context context;
    private OnSearchItem onSearchItem;
    /**
     * Session cookie sent with every LoadData request and with each torrent opened in
     * ViewTorrentLink. It is replaced after each response and cleared when the page lacks the
     * expected content.
     */
    private String cookie_connection = "";
    /**
     * Rebuilt only when "/top" is parsed; category browse queries later search it for their header
     * row.
     */
    private ArrayList<TorrentCategory> categoryArrayList = new ArrayList<>();
    /**
     * Set when the scroll listener requests the next page. It is cleared only when a load returns
     * at least one item, so after an empty page scrolling requests nothing further.
     */
    boolean isLoading = false;

    /**
     * Each entry is one "name=value" string, such as "page=2". setParam keeps at most one entry
     * per name when entries are only added through it.
     */
    ArrayList<String> arrayParam = new ArrayList<>();// параметры запроса для обновления
    /**
     * Holds normalized query paths in load order; saveHistory never appends the same path twice in
     * a row.
     */
    ArrayList<String> arrayHistoryParam = new ArrayList<>();// параметры запроса для истории

    public static TorrentView newInstance()
    {
        return new TorrentView();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;

        // The host activity must implement OnSearchItem, otherwise this cast throws
        // ClassCastException on attach.
        onSearchItem = (OnSearchItem) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.torrent_view, container, false);

        SharedPreferences sharedPref = getContext().getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        // 99 is the default when no server has been chosen yet; the initial "/top" load at the end
        // of this method is skipped in that case.
        int serverMethod = sharedPref.getInt("serverMethod", 99); //сервер доступа

        recViewTorrentList = view.findViewById(R.id.recViewTorrentList);

        torrentListAdapter = new TorrentListAdapter(getActivity());
        recViewTorrentList.setAdapter(torrentListAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recViewTorrentList.setLayoutManager(layoutManager);


        torrentListAdapter.setOnTorrentListListener(new TorrentListAdapter.OnTorrentListListener()
        {
            @Override
            public void OnTorrentLinkClick(int position)
            {
                // Category rows and torrent rows take different paths here. A category row empties
                // the list and makes its link both the current category and the new search
                // parameters before loading. Any other row opens the detail screen with the
                // current cookie.
                recViewTorrentList.getLayoutManager().scrollToPosition(position);

                TorrentLink tl = torrentListAdapter.getTorrentLinkArrayList().get(position);

                if (tl.getCategory())
                {
                    torrentListAdapter.setTorrentLinkArrayList(new ArrayList<TorrentLink>());
                    torrentListAdapter.setCurrentCategory(tl.getCategoryLink());

                    String query = tl.getCategoryLink();

                    // A category link such as "/browse/0/5/0/0" is split into type, page, category
                    // and sort so that later paging and refresh rebuild the same category.
                    setQueryParam(query);//обновление параметров поиска

                    saveHistory(query);

                    setTorrentLink(query, true);
                }
                else
                {
                    Intent intent = new Intent(getActivity(), ViewTorrentLink.class);
                    intent.putExtra("cookie", cookie_connection);
                    intent.putExtra("TorrentLink", tl);
                    startActivityForResult(intent, 11);
                }
            }

            @Override
            public void OnTorrentLinkKeyEvent(int position)
            {
                // Keyboard selection behaves exactly like a tap, minus the scroll to the position.
                TorrentLink tl = torrentListAdapter.getTorrentLinkArrayList().get(position);

                if (tl.getCategory())
                {
                    torrentListAdapter.setTorrentLinkArrayList(new ArrayList<TorrentLink>());
                    torrentListAdapter.setCurrentCategory(tl.getCategoryLink());

                    String query = tl.getCategoryLink();

                    setQueryParam(query);//обновление параметров поиска

                    saveHistory(query);

                    setTorrentLink(query, true);
                }
                else
                {
                    Intent intent = new Intent(getActivity(), ViewTorrentLink.class);
                    intent.putExtra("cookie", cookie_connection);
                    intent.putExtra("TorrentLink", tl);
                    startActivityForResult(intent, 11);
                }
            }

            @Override
            public void OnTorrentLinkLongClick(int position)
            {
                SharedPreferences sharedPref = getContext().getSharedPreferences("rutcli", Context.MODE_PRIVATE);
                // "-" is the default meaning no preferred torrent app has been saved.
                String pn = sharedPref.getString("packageName", "-");

                TorrentLink tl = torrentListAdapter.getTorrentLinkArrayList().get(position);

                PackageManager packageManager = getContext().getPackageManager();
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(tl.getMagnetLink()));
                // First checks whether any installed activity can view the magnet URI. If none
                // can, the link is shared as plain text instead.
                List<ResolveInfo> resInfo = packageManager.queryIntentActivities(it, 0);
                if (resInfo.size() > 0)
                {

                    if (!pn.equals("-"))
                    {
                        String cn = "";
                        // Looks for the saved package among the resolving activities to get an
                        // explicit activity class name. If the package is no longer among them, cn
                        // stays empty and the error toast is shown.
                        for (ResolveInfo ri: resInfo)
                        {
                            if (ri.activityInfo.packageName.equals(pn))
                            {
                                cn = ri.activityInfo.name;
                                break;
                            }
                        }
                        if (!cn.isEmpty())
                        {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName(pn, cn));
                            Uri uri = Uri.parse(tl.getMagnetLink());
                            intent.setData(uri);
                            try
                            {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), "Ошибка отправки ссылки" , Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(getContext(), "Ошибка отправки ссылки" , Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tl.getMagnetLink()));
                        Uri uri = Uri.parse(tl.getMagnetLink());
                        intent.setData(uri);
                        try
                        {
                            // With no saved preference, the system chooser lets the user pick
                            // among the apps that accept the link.
                            startActivity(Intent.createChooser(intent, getString(R.string.sendMagnetLink)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                }
                else
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, tl.getMagnetLink());

                    try
                    {
                        startActivity(Intent.createChooser(intent, getString(R.string.sendMagnetLink)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }


            }
        });


        final SwipeRefreshLayout mSwRefresh = view.findViewById(R.id.swipe_refresh_layout);
        mSwRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {

                // The spinner is stopped right away; progress is reported only by the list
                // reloading.
                mSwRefresh.setRefreshing(false);

                // An empty parameter list means no category or search is active, so the refresh
                // reloads the top page.
                if(arrayParam.size() == 0)
                {

                    setTorrentLink("/top", true);
                    saveHistory("/top");
                }
                else
                {
                    // Refresh always restarts at page 0 of the current category or search, and the
                    // adapter's page counter is kept in step.
                    setParamText("page=0");//обновляем параметры поиска
                    torrentListAdapter.setCurrPage(0);

                    String query = getQuery();

                    setTorrentLink(query, true);

                    saveHistory(query);
                }
            }
        });


        recViewTorrentList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Layout passes and purely horizontal scrolls report dy == 0, so they are ignored.
                if (dy == 0) return;

                // The top page clears the current category in setTorrentLink, so it is never
                // paged.
                if (torrentListAdapter.getCurrentCategory().isEmpty()) return;

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (!isLoading)
                {
                    if (layoutManager != null)
                    {
                        // подгрузка следующей страницы при достижении конца списка
                        if (layoutManager.findLastCompletelyVisibleItemPosition() == torrentListAdapter.getItemCount() - 1)
                        {
                            torrentListAdapter.setCurrPage(torrentListAdapter.getCurrPage() + 1);
                            setParam("page=", "" + torrentListAdapter.getCurrPage());//обновляем параметры поиска

                            String query = getQuery();

                            setTorrentLink(query, false);

                            saveHistory(query);

                            isLoading = true;
                        }
                    }
                }

            }
        });

        // Only loads once a server has been chosen; otherwise the list stays empty and a prompt is
        // shown.
        if(serverMethod != 99)
        {
            setTorrentLink("/top", true);
            saveHistory("/top");
        }
        else
        {
            Toast.makeText(getActivity(), "Выберите сервер для доступа", Toast.LENGTH_SHORT).show();
        }


        return view;
    }

    /**
     * Matches by substring, so every entry containing param_name is overwritten with the new
     * value. A new entry is appended only when none matches. For example, setParam("page=", "3")
     * turns ["type=browse","page=0"] into ["type=browse","page=3"].
     */
    public void setParam(String param_name, String param)// установка параметра для запроса
    {

            Boolean paramExists = false;
            for (int i = 0; i < arrayParam.size(); i++)
            {
                if (arrayParam.get(i).indexOf(param_name) != -1)
                {
                    arrayParam.set(i, param_name + param);
                    paramExists = true;
                }
            }
            if (!paramExists) arrayParam.add(param_name + param);

    }

    /**
     * q must have text after "=". Splitting "page=" yields a single element, so reading vars[1]
     * would fail.
     */
    public void setParamText(String q)// установка параметра для запроса
    {

        String[] vars = q.split("=");
        setParam(vars[0] + "=",vars[1]);

    }

    /**
     * Matching entries are blanked rather than removed, so the list size stays the same. A blank
     * entry matches no name in getQuery, which then falls back to that parameter's default.
     */
    public void delParam(String param_name)
    {
        for (int i = 0; i < arrayParam.size(); i++)
        {
            if (arrayParam.get(i).indexOf(param_name) != -1)
            {
                arrayParam.set(i, "");
            }
        }
    }

    /**
     * With the list emptied, the next swipe refresh goes back to "/top".
     */
    public void clearParam()
    {
        torrentListAdapter.setCurrPage(0);
        arrayParam.clear();
    }

    /**
     * The path is split on "/" with an empty first element. "/browse/0/5/0/2" gives type browse,
     * page 0, category 5 and sort 2. When there is no search segment, the last element is the sort
     * value, so search gets "2"; getQuery then drops it because the type is browse.
     */
    public void setQueryParam(String q)// установка параметров для запроса по записи из истории
    {
        String []vars = q.split("/");
        setParam("type=", "" + vars[1]);
        setParam("page=", "" + vars[2]);
        setParam("category=", "" + vars[3]);
        setParam("sort=", "" + vars[5]);
        setParam("search=", "" + vars[vars.length - 1]);

    }

    public String getQuery()// сборка запроса из параметров
    {
        // Defaults are used for any parameter absent from arrayParam. Sort falls back to the
        // stored preference times two. If several entries hold the same name, the last one wins.
        String type = "0", page="0", category = "0", sort="" + getSortMethod(), search = "";
        for (String q: arrayParam)
        {
            if (q.indexOf("type=") != -1) type = q.replace("type=", "");
            if (q.indexOf("page=") != -1) page = q.replace("page=", "");
            if (q.indexOf("category=") != -1) category = q.replace("category=", "");
            if (q.indexOf("sort=") != -1) sort = q.replace("sort=", "");
            if (q.indexOf("search=") != -1) search = q.replace("search=", "");
        }

        // Marks a category as active so the scroll listener allows paging of searches and browses.
        if(torrentListAdapter.getCurrentCategory().trim().isEmpty()) torrentListAdapter.setCurrentCategory("1"); // вывод все категории поумолчанию

        if(type.equals("browse")) search = "";

        // Example: ["type=browse","page=2","category=5"] with sortMethod 1 gives
        // "/browse/2/5/0/2". A "search" type with search "abc" and nothing else set gives
        // "/search/0/0/0/2/abc".
        return "/" + type + "/" + page + "/" + category + "/0/" + sort + (!search.isEmpty() ? "/" + search : "");
    }

    
    public boolean checkInternet()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        // A connection still being set up counts as available, so a load may start and then fail
        // inside LoadData.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Normalizes the path before storing it: the page segment becomes 0 and the fourth segment is
     * written as 0. "/search/3/0/0/2/abc" is stored as "/search/0/0/0/2/abc". Any query other than
     * "/top" must have at least six segments, and "search" queries at least seven.
     */
    public void saveHistory(String q)
    {
        String history = q;
        if(!q.equals("/top"))
        {
            String []vars = q.split("/");

            history = "/" + vars[1] + "/0/" + vars[3] + "/0/" + vars[5];

            if(vars[1].equals("search")) history += "/" + vars[6];
        }


        // The empty statement means a path equal to the last stored one is dropped; an equal path
        // further back is still appended.
        if (arrayHistoryParam.size() != 0 && arrayHistoryParam.get(arrayHistoryParam.size() - 1).equals(history)) ;//не сохраняем 2 одинаковые строки в истории
        else arrayHistoryParam.add(history);
    }

    public ArrayList<String> getArrayHistoryParam()
    {

        // Returns the live list, so callers that change it change this fragment's history.
        return arrayHistoryParam;
    }

    public void setArrayHistoryParam(ArrayList<String> arrayHistoryParam)
    {
        this.arrayHistoryParam = arrayHistoryParam;
    }

    /**
     * Shows a toast and loads nothing when offline. isClear empties the list and resets the page
     * before the request, while paging passes false to append. For "/top", the current category is
     * cleared as well, which turns off scroll paging.
     */
    public void setTorrentLink(final String finalQuery, final Boolean isClear)
    {
        if(!checkInternet())
        {
            Toast.makeText(context, "Отсутствует соединение с интернетом", Toast.LENGTH_SHORT).show();
        }
        else
        {
            if(isClear)
            {
                torrentListAdapter.setTorrentLinkArrayList(new ArrayList<TorrentLink>());
                torrentListAdapter.setCurrPage(0);
            }
            if(finalQuery.equals("/top"))
            {
                torrentListAdapter.setCurrentCategory("");
                torrentListAdapter.setCurrPage(0);
            }

            new BackgroundTask(getActivity())
            {
                // Filled on the background thread and read in onPostExecute after doInBackground
                // finishes.
                ArrayList<TorrentLink> itemsArrayList = new ArrayList<>();
                @Override
                public void doInBackground()
                {

                    LoadData loadData = new LoadData();
                    loadData.Init(context, cookie_connection, finalQuery);


                    String s = loadData.getData();
                    // The cookie returned by this request replaces the stored one before parsing,
                    // and parseTorrent may clear it again.
                    cookie_connection = loadData.getCookie();

                    itemsArrayList = parseTorrent(s, finalQuery);

                }
                @Override
                public void onPostExecute()
                {
                    if (itemsArrayList.size() > 0)
                    {
                        // Only a non-empty result clears isLoading. An empty result shows the
                        // end-of-list toast and leaves paging blocked.
                        torrentListAdapter.addAll(itemsArrayList);
                        isLoading = false;
                    }
                    else Toast.makeText(getActivity(), getString(R.string.reachEndList), Toast.LENGTH_SHORT).show();

                    torrentListAdapter.myNotifyDataSetChanged();
                }
            }.execute();
        }

    }

    public ArrayList<TorrentLink> parseTorrent(String s, String query)
    {

        ArrayList<TorrentLink> torrentLinkArrayList = new ArrayList<>();

        // A response beginning with this fixed upper-case marker is treated as a non-listing page:
        // the cookie is dropped and an empty list is returned.
        if (s.trim().indexOf("RUTOR.ORG") == 0)
        {
            cookie_connection = "";
        }
        else
        {

            // Only the markup between the index block and the bottom banner comment is parsed.
            // Without both markers the cookie is cleared and nothing is returned.
            Matcher m = Pattern.compile("<div id=\"index\">([\\s\\S]*?)<!-- bottom banner -->").matcher(s);
            if (m.find())
            {
                s = m.group(1);
            }
            else
            {
                cookie_connection = "";
                return torrentLinkArrayList;
            }

            Pattern pCategory = Pattern.compile("<h2>([\\s\\S]*?)<\\/h2>([\\s\\S]*?)<\\/table>");
            Pattern pCat = Pattern.compile("Самые популярные торренты в категории <a href=([\\s\\S]*?)>([\\s\\S]*?)<\\/a>");
            // The row class uses a character class, so any run of the letters g, a, i, t, u, m or
            // "|" matches, which covers both alternating row styles. Groups 1 to 5 are the date
            // and three links plus the title; group 6 is the rest of the row, which holds size and
            // peer counts.
            Pattern pTorrent = Pattern.compile("<tr class=\"[gai|tum]+\"><td>([\\s\\S]*?)<\\/td>[\\s\\S]*?href=\"([\\s\\S]*?)\"[\\s\\S]*?<a href=\"([\\s\\S]*?)\"[\\s\\S]*?<a href=\"([\\s\\S]*?)\">([\\s\\S]*?)<\\/a>([\\s\\S]*?)<\\/tr>");
            Pattern pTorrentC = Pattern.compile("alt=\"C\"");
            // Rows with the alt="C" marker have one more right-aligned cell before the peer
            // counts, so this variant skips the first such cell. pTorrentStats reads from the
            // first one instead.
            Pattern pTorrentFullSize = Pattern.compile("[\\s\\S]*?<td align=\"right\">[\\s\\S]*?<td align=\"right\">([\\s\\S]*?)<[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>&nbsp;[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>");
            Pattern pTorrentStats = Pattern.compile("[\\s\\S]*?<td align=\"right\">([\\s\\S]*?)<[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>&nbsp;[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>");
            // варианты для обычного списка: после &nbsp без точки с запятой
            Pattern pTorrentFullSizeList = Pattern.compile("[\\s\\S]*?<td align=\"right\">[\\s\\S]*?<td align=\"right\">([\\s\\S]*?)<[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>&nbsp[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>");
            Pattern pTorrentStatsList = Pattern.compile("[\\s\\S]*?<td align=\"right\">([\\s\\S]*?)<[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>&nbsp[\\s\\S]*?nbsp;([\\s\\S]*?)<\\/span>");
            Pattern pTorrentSize = Pattern.compile("[\\s\\S]*?<td align=\"right\">([\\s\\S]*?)<");

            TorrentCategory category = null;
            //Топ/последние торренты
            if (query.equals("/top"))
            {
                // Each h2 heading with its table becomes one section: a header row followed by
                // that section's torrent rows.
                category = new TorrentCategory("Топ торренты за последние 24 часа", ""); ///top без категории - общий список
                categoryArrayList.clear();
                Matcher mCategory = pCategory.matcher(s);
                while (mCategory.find())
                {
                    // The 24-hour section reuses the general category with an empty link. Other
                    // sections take their name from the anchor text and their link from the
                    // encoded path after the site name.
                    if (mCategory.group(1).equals("Топ торренты за последние 24 часа"))
                    {

                        categoryArrayList.add(category);
                    }
                    else
                    {
                        Matcher mCat = pCat.matcher(mCategory.group(1));
                        if(mCat.find())
                        {
                            // The encoded path ends either at "&amp" or at the closing quote, so
                            // both forms are tried in that order.
                            Pattern pCatName = Pattern.compile("rutor.info" + "%2F([\\s\\S]*?)&amp");
                            Matcher mCatName = pCatName.matcher(mCat.group(1));

                            if(mCatName.find()) //название категории
                            {
                                category = new TorrentCategory(mCat.group(2), "/" + mCatName.group(1));
                                categoryArrayList.add(category);
                            }
                            else
                            {
                                Pattern pCatName2 = Pattern.compile("rutor.info" + "%2F([\\s\\S]*?)\"");
                                Matcher mCatName2 = pCatName2.matcher(mCat.group(1));
                                if(mCatName2.find())
                                {
                                    category = new TorrentCategory(mCat.group(2), "/" + mCatName2.group(1));
                                    categoryArrayList.add(category);
                                }
                            }
                        }
                    }

                    // If a heading matches neither form, category still holds the previous
                    // section's value, and this header repeats it.
                    String img = category.getImg();
                    String categoryName = category.getName();
                    String categoryLink = category.getLink();

                    torrentLinkArrayList.add(new TorrentLink("", "", img, categoryLink, categoryName,  "", categoryLink, categoryName, "", "", "", null, true, ""));

                    Matcher mTorrent = pTorrent.matcher(mCategory.group(2));
                    while (mTorrent.find())
                    {
                        String date = mTorrent.group(1); //дата
                        String dl_link = mTorrent.group(2); //магнит ссылка
                        String comment_link = mTorrent.group(3); //ссылка для комментариев
                        String linkLink = mTorrent.group(4); //ссылка
                        String linkName = mTorrent.group(5); //название
                        String linkSize = "";
                        String countSeeders = "";
                        String countLeech = "";
                        String downloaded = "";

                        Matcher mTorrentC = pTorrentC.matcher(mTorrent.group(6));
                        if (mTorrentC.find())
                        {
                            // The count pattern starts at the second right-aligned cell, while the
                            // size is read separately from the first one.
                            Matcher mTorrentFullSize = pTorrentFullSize.matcher(mTorrent.group(6));
                            mTorrentFullSize.find();

                            countSeeders = mTorrentFullSize.group(1); //seeders
                            countLeech = mTorrentFullSize.group(2); //leech
                            downloaded = mTorrentFullSize.group(3); //downloaded

                            Matcher mTorrentSize = pTorrentSize.matcher(mTorrent.group(6));
                            mTorrentSize.find();
                            linkSize = mTorrentSize.group(1); //size
                        }
                        else
                        {
                            // Rows without the marker leave linkSize empty, and only seeders,
                            // leechers and download counts are read.
                            Matcher mTorrentSize = pTorrentStats.matcher(mTorrent.group(6));
                            mTorrentSize.find();

                            countSeeders = mTorrentSize.group(1); //seeders
                            countLeech = mTorrentSize.group(2); //leech
                            downloaded = mTorrentSize.group(3); //downloaded
                        }

                        torrentLinkArrayList.add(new TorrentLink(date, dl_link, "", linkLink, linkName,  linkSize, categoryLink, categoryName, countSeeders, countLeech, downloaded, null, false, comment_link));
                    }
                }
            }
            else
            {
                // An empty query gets a single header pointing back to "/top".
                if(query.isEmpty())///browse/0/0/0/0 - вывод все категории
                {
                    category = new TorrentCategory("Торренты за последние 24 часа", "/top"); ///top без категории - общий список
                    String img = category.getImg();
                    String categoryName = category.getName();
                    String categoryLink = category.getLink();

                    torrentLinkArrayList.add(new TorrentLink("", "", img, categoryLink, categoryName,  "", categoryLink, categoryName, "", "", "", null, true, ""));
                }
                else if(query.indexOf("/search") == -1)///browse/0/0/0/0 - вывод по какой-то категории
                {
                    // Only the first four split elements are compared: the empty leading one, the
                    // type, and the next two segments. A query gets a header only when these equal
                    // a stored category link, and the first match wins.
                    for (int i = 0; i < categoryArrayList.size(); i++)
                    {
                        category = categoryArrayList.get(i);
                        // /browse/3/25/0/0 - запрос, который приходит
                        // /browse/0/0/8/0 - категория в списке

                        String []vars1 = query.split("/");     //получать все параметры
                        String []vars2 = category.getLink().split("/");     //получать все параметры
                        Boolean find_cat = true;
                        for(int k = 0; k < 4; k++)
                        {
                            if (!vars1[k].trim().equals(vars2[k].trim())) find_cat = false;
                        }
                        if(find_cat)
                        {
                            torrentLinkArrayList.add(new TorrentLink("", "", category.getImg(), category.getLink(), category.getName(),  "", category.getLink(), category.getName(), "", "", "", null, true, ""));
                            break;
                        }
                    }
                }
                else
                {
                    String [] vars = query.split("/");
                    int size = vars.length;
                    String search_query = "";
                    // The loop leaves search_query as the last path segment. For
                    // "/search/0/0/0/2/abc" that is "abc".
                    for(int i = 0; i < size; i++) search_query = vars[i]; //элемент последний
                    category = new TorrentCategory("Поиск: " + search_query, "/top");
                    // Appended pages of a search skip the header, so it appears once at the top of
                    // the list.
                    if (torrentListAdapter.getCurrPage() == 0) // При поиске вывод шапки только для первой страницы
                        torrentLinkArrayList.add(new TorrentLink("", "", "img_search", category.getLink(), category.getName(),  "", category.getLink(), category.getName(), "", "", "", null, true, ""));
                }

                Matcher mTorrent = pTorrent.matcher(s);
                while (mTorrent.find())
                {
                    String date = mTorrent.group(1); //дата
                    String dl_link = mTorrent.group(2); //магнит ссылка
                    String comment_link = mTorrent.group(3); //ссылка для комментариев
                    String linkLink = mTorrent.group(4); //ссылка
                    String linkName = mTorrent.group(5); //название
                    String linkSize = "";
                    String countSeeders = "";
                    String countLeech = "";
                    String downloaded = "";

                    Matcher mTorrentC = pTorrentC.matcher(mTorrent.group(6));
                    if (mTorrentC.find())
                    {
                        Matcher mTorrentFullSize = pTorrentFullSizeList.matcher(mTorrent.group(6));
                        mTorrentFullSize.find();

                        countSeeders = mTorrentFullSize.group(1); //seeders
                        countLeech = mTorrentFullSize.group(2); //leech
                        downloaded = mTorrentFullSize.group(3); //downloaded

                        Matcher mTorrentSize = pTorrentSize.matcher(mTorrent.group(6));
                        mTorrentSize.find();
                        linkSize = mTorrentSize.group(1); //size
                    }
                    else
                    {
                        Matcher mTorrentSize = pTorrentStatsList.matcher(mTorrent.group(6));
                        mTorrentSize.find();

                        countSeeders = mTorrentSize.group(1); //seeders
                        countLeech = mTorrentSize.group(2); //leech
                        downloaded = mTorrentSize.group(3); //downloaded

                    }
                    // Browse queries that matched no stored category fall back to the general
                    // 24-hour category for each row's category link and name.
                    if (category == null) category = new TorrentCategory("Торренты за последние 24 часа", "/top");
                    torrentLinkArrayList.add(new TorrentLink(date, dl_link, "", linkLink, linkName,  linkSize, category.getLink() , category.getName(), countSeeders, countLeech, downloaded, null, false, comment_link));
                }
            }

        }

        return torrentLinkArrayList;
    }

    public void setRefreshFont()
    {
        // Detaches the current row views and notifies the adapter, so every visible row is bound
        // again.
        recViewTorrentList.removeAllViews();
        torrentListAdapter.myNotifyDataSetChanged();
    }

    public String getCookieConnection()
    {
        return cookie_connection;
    }
    public void clearCookieConnection()
    {
        // The next LoadData request starts without a session cookie.
        this.cookie_connection = "";
    }

    /**
     * Replaces only the final character of the trimmed query with the sort code. "/browse/0/5/0/0"
     * with a stored sortMethod of 3 becomes "/browse/0/5/0/6".
     */
    public String getSortType(String q)// замена последнего символа запроса на способ сортировки
    {
        SharedPreferences sharedPref = getContext().getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        int sortMethod = sharedPref.getInt("sortMethod", 0) * 2; // сортировка

        String q2 = q.trim();
        return q2.substring( 0, q2.length() - 1 ) + sortMethod;
    }

    public int getSortMethod()
    {
        SharedPreferences sharedPref = getContext().getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        // The stored choice is doubled to get the sort code used in query paths, so 0, 1 and 2
        // become 0, 2 and 4.
        return sharedPref.getInt("sortMethod", 0) * 2; // сортировка
    }

}
