/*
 * Settings screen that loads saved options from the "rutcli" shared preferences into its controls
 * and writes them back when the user leaves by the up arrow or back. Besides text-size sliders,
 * switches and a sort spinner, it lists the installed apps that accept magnet links and fetches a
 * server list over HTTP in a BackgroundTask; the server spinner is filled only when that fetch
 * finishes. saveData stores the chosen server as a JSON array of its eight strings and sets the
 * activity result before finishing.
 */
package com.calsatix.rutorclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    private Switch switchNetwork;
    private Switch switchTheme;
    private Spinner spinner;
    private Spinner spinnerServer;
    private Spinner spinnerApp;

    private MultiSpinner multiSpinner;

    private SeekBar seekBarListParagraph;
    private TextView _seekBarListParagraph;

    private SeekBar seekBarList;
    private TextView _seekBarList;

    private SeekBar seekBarInfo;
    private TextView _seekBarInfo;

    /**
     * Saved server index, applied to the spinner only in onPostExecute, once the fetched list
     * exists.
     */
    private int serverNo;
    /**
     * Saved category selection; the MultiSpinner callback replaces it, and saveData writes back
     * the loaded value if the user never changes it.
     */
    private String select_category;
    private String packageNameStr;
    private Boolean useLT;
    /**
     * Package names parallel to the app spinner's labels, ending with "-"; saveData indexes it
     * with the spinner's position.
     */
    private String[] packName;
    /**
     * One list of eight strings per fetched server, in the order prefixHttps, hostWebLink, action,
     * actionPrefix, actionLink, openLink, endLink, proxyType; filled on the background thread and
     * read by saveData.
     */
    private ArrayList<ArrayList<String>> arrayListServer;
    private ArrayList<String> serverArray;


    protected void onCreate(Bundle b) {
        // The light-theme flag is read before super.onCreate because setTheme has to come before
        // the views are created.
        SharedPreferences sharedPref = getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        useLT = sharedPref.getBoolean("useLT", false);
        if (useLT) setTheme(R.style.AppThemeLight);
        super.onCreate(b);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.SettingsList);

        _seekBarListParagraph = findViewById(R.id._seekBarListParagraph);
        _seekBarList = findViewById(R.id._seekBarList);
        _seekBarInfo = findViewById(R.id._seekBarInfo);
        switchNetwork = findViewById(R.id.switchNetwork);
        switchTheme = findViewById(R.id.switchTheme);
        multiSpinner = findViewById(R.id.multi_spinner);

        seekBarListParagraph = findViewById(R.id.seekBarListParagraph);
        // Listeners are attached before setProgress is called further down, so restoring a saved
        // size also updates its label.
        seekBarListParagraph.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _seekBarListParagraph.setText(getString(R.string.sizeTextParagraph) + ": " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarList = findViewById(R.id.seekBarList);
        seekBarList.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _seekBarList.setText(getString(R.string.sizeTextList) + ": " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarInfo = findViewById(R.id.seekBarInfo);
        seekBarInfo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _seekBarInfo.setText(getString(R.string.sizeTextInfo) + ": " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        spinner = findViewById(R.id.spinMethod);
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.sortMethod, R.layout.spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setPrompt("Выберите метод сортировки");

        spinnerServer = findViewById(R.id.serverMethod);
        spinnerServer.setPrompt("Выберите сервер");

        final String default_category = getResources().getString(R.string.default_category);
        select_category = sharedPref.getString("select_category", default_category);

        // Defaults when nothing is saved: 24 for paragraph text, 14 for list and info text.
        final int sizeTextPar = sharedPref.getInt("textSizeListParagraph", 24);
        final int sizeTextList = sharedPref.getInt("textSizeList", 14);
        final int sizeTextInfo = sharedPref.getInt("textSizeInfo", 14);

        final boolean isChecked = sharedPref.getBoolean("useProxy", false);

        final int sortMethod = sharedPref.getInt("sortMethod", 0);
        serverNo = sharedPref.getInt("serverMethod", 0);

        packageNameStr = sharedPref.getString("packageName", "-");

        useLT = sharedPref.getBoolean("useLT", false);

        seekBarListParagraph.setProgress(sizeTextPar);
        seekBarList.setProgress(sizeTextList);
        seekBarInfo.setProgress(sizeTextInfo);

        // Set explicitly because setProgress fires onProgressChanged only when the value differs
        // from the bar's current progress.
        _seekBarListParagraph.setText(getString(R.string.sizeTextParagraph) + ": " + sizeTextPar);
        _seekBarList.setText(getString(R.string.sizeTextList) + ": " + sizeTextList);
        _seekBarInfo.setText(getString(R.string.sizeTextInfo) + ": " + sizeTextInfo);

        switchNetwork.setChecked(isChecked);
        switchTheme.setChecked(useLT);
        spinner.setSelection(sortMethod);

        // The callback only updates select_category; nothing is stored until saveData.
        multiSpinner.setItems(getMenuParam(0), select_category, new MultiSpinner.MultiSpinnerListener() {
            @Override
            public void onItemsSelected(String ss_cat) {
                select_category = ss_cat;
            }
        });

        arrayListServer = new ArrayList<>();
        serverArray = new ArrayList<>();

        spinnerApp = findViewById(R.id.appMethod);
        String labelName = "";
        String packageName = "";
        Uri uri = Uri.parse("magnet:?xt=urn:sha1:YNCKHTQCWBTRNJIV4WNAE52SJUQCZO5C");
        PackageManager pm = getPackageManager();
        Intent magnetIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Asks the package manager which activities accept a view intent for a magnet URI; their
        // package names and labels are collected as two ";"-joined strings in the same order.
        List<ResolveInfo> activities = pm.queryIntentActivities(magnetIntent, 0);
        if (activities.size() > 0) {
            for (ResolveInfo info : activities) {
                try {
                    // The label is read first, so an app whose info lookup fails adds to neither
                    // list, and a ";" inside it cannot split it in two.
                    String label = (String) pm.getApplicationLabel(pm.getApplicationInfo(info.activityInfo.packageName, 0));
                    packageName += info.activityInfo.packageName + ";";
                    labelName += label.replace(";", ",") + ";";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // Both strings get one closing entry, the package value "-" paired with the last label, so
        // after splitting they have equal length; e.g. one handler app gives packName [p1, "-"]
        // and two labels.
        packageName += "-";
        labelName += "Спрашивать при запуске";

        final String[] inValues = labelName.split(";");
        packName = packageName.split(";");

        // num ends at packName.length when the saved package is no longer installed, one past the
        // last spinner entry; the last entry, "-", is selected then.
        int num = 0;
        for (String p : packName) {
            if (packageNameStr.equals(p)) {
                break;
            }
            num++;
        }

        ArrayAdapter<CharSequence> arrayAdapter2 = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item, inValues);
        arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerApp.setAdapter(arrayAdapter2);
        spinnerApp.setPrompt("Выберите программу");
        // E.g. with two apps and a saved "-", num is 2 and the third entry is selected.
        spinnerApp.setSelection(Math.min(num, packName.length - 1));

        // Network work runs in doInBackground and UI changes in onPostExecute; fields of the
        // anonymous task carry the result from one to the other.
        new BackgroundTask(this) {
            OkHttpClient client = new OkHttpClient();
            Request request;
            String responseText;
            Response response;
            int numberServers = 0;

            @Override
            public void doInBackground() {
                responseText = "";
                request = new Request.Builder().url("https://config.example/server_link.json").build();
                try {
                    response = client.newCall(request).execute();
                    // Only a 200 response is read; any other code or an IOException leaves
                    // responseText empty and the method returns, so numberServers stays 0 and the
                    // server spinner ends up empty.
                    if (response.code() == 200) responseText = response.body().string();
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (responseText.isEmpty()) return;

                try {
                    JSONArray jsonArray = new JSONArray(responseText);
                    numberServers = jsonArray.length();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A missing key makes getString throw, and the catch below ends parsing
                        // with the servers added so far.
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        ArrayList<String> arrayList = new ArrayList<String>();
                        arrayList.add(jsonObj.getString("prefixHttps"));
                        arrayList.add(jsonObj.getString("hostWebLink"));
                        arrayList.add(jsonObj.getString("action"));
                        arrayList.add(jsonObj.getString("actionPrefix"));
                        arrayList.add(jsonObj.getString("actionLink"));
                        arrayList.add(jsonObj.getString("openLink"));
                        arrayList.add(jsonObj.getString("endLink"));
                        arrayList.add(jsonObj.getString("proxyType"));

                        arrayListServer.add(arrayList);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                final List<String> servers = new ArrayList<>();
                // Labels are numbered from 1, e.g. three servers give "Сервер 1" to "Сервер 3",
                // while positions stay 0-based to match arrayListServer and the saved
                // serverMethod.
                for (int i = 1; i <= numberServers; i++) {
                    servers.add("Сервер " + i);
                }
                ArrayAdapter arrayAdapter3 = new ArrayAdapter<String>(SettingsActivity.this, R.layout.spinner_item, servers);
                arrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerServer.setAdapter(arrayAdapter3);
                arrayAdapter3.notifyDataSetChanged();
                spinnerServer.setSelection(serverNo);
            }
        }.execute();
    }

    /**
     * Copies the category names from R.array.category_name into a new list for the MultiSpinner.
     */
    private ArrayList<String> getMenuParam(int param) {
        String[] values = getResources().getStringArray(R.array.category_name);
        ArrayList<String> o = new ArrayList<>();
        for (String s : values) {
            o.add(s);
        }
        return o;
    }


    /**
     * Gathers every control's current value into one editor and applies it at once; apply updates
     * the in-memory preferences right away and writes to disk in the background.
     */
    public void saveData() {
        SharedPreferences sharedPref = getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        String oldlink = sharedPref.getString("serverLink", "");
        String currentLink = "";
        boolean serverTaken = true;
        try {
            // With no server list loaded, get() throws and the previous serverLink and server
            // index are kept.
            currentLink = new Gson().toJson(arrayListServer.get(spinnerServer.getSelectedItemPosition()));
        } catch (Exception e) {
            e.printStackTrace();
            currentLink = oldlink;
            serverTaken = false;
        }

        int sizeTextPar = seekBarListParagraph.getProgress();
        int sizeTextList = seekBarList.getProgress();
        int sizeTextInfo = seekBarInfo.getProgress();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("textSizeListParagraph", sizeTextPar);
        editor.putInt("textSizeList", sizeTextList);
        editor.putInt("textSizeInfo", sizeTextInfo);
        editor.putBoolean("useProxy", switchNetwork.isChecked());

        editor.putInt("sortMethod", spinner.getSelectedItemPosition());
        // serverMethod changes only when a server list was actually used, so the saved index and
        // link stay in step.
        if (serverTaken) editor.putInt("serverMethod", spinnerServer.getSelectedItemPosition());
        editor.putString("serverLink", currentLink);
        editor.putString("select_category", select_category);
        // The spinner's position indexes packName directly, since labels and packages were split
        // from strings built in the same order.
        editor.putString("packageName", packName[spinnerApp.getSelectedItemPosition()]);

        // Keeps whatever serverLink held before this save, next to the new value.
        editor.putString("old_serverLink", oldlink);

        editor.putBoolean("useLT", switchTheme.isChecked());
        editor.apply();
        // Set before finish on both exit paths, so the starting activity receives result code 9.
        setResult(9, new Intent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow saves and closes the same way back does.
        if (id == android.R.id.home) {
            saveData();
            super.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; finish is called directly after saving.
        saveData();
        super.finish();
    }
}
