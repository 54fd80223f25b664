package com.calsatix.rutorclient;

import java.util.ArrayList;

/**
 * Implemented by the activity hosting SearchActivity and TorrentView; receives the search
 * parameters as "name=value" strings.
 */
public interface OnSearchItem {
    void setSearch(ArrayList<String> param);
}
