/*
 * Holds one parsed torrent entry (titles, rating, poster link, description lines, screenshots,
 * comments, torrent links and magnet link) as a Serializable bean, so it can travel inside a
 * fragment argument Bundle. On API 19 and above, the poster link is URL-decoded each time it is
 * read. The magnet link is instead decoded once when it is stored, so the stored text is already
 * readable when getMagnetLink trims it and appends the display name as a "dn" parameter.
 */
package com.calsatix.rutorclient;

import android.net.Uri;
import android.os.Build;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class InfoMovie implements Serializable {
    /**
     * InfoMovieFragment halves this value for its five-star bar, so a stored 8.0 shows as 4.0.
     */
    private Float rating;
    /**
     * Starts empty rather than null, so getMagnetLink and the fragment's isEmpty check work before
     * a name is set; the value may carry "<b>" tags.
     */
    private String nameMovie = "";
    private String nameMovieOriginal;
    /**
     * Stored as given, possibly still percent-encoded; getLinkPoster decodes it on read.
     */
    private String linkPoster = "";
    private ArrayList<String> infoMovieList;
    private ArrayList<String> screenShotsList;
    private ArrayList<String> screenShotsThumb;
    private ArrayList<String> commentsList;
    private ArrayList<TorrentLink> torrentLinkArrayList;
    private String magnetLink = "";
    private String cookie_connection = "";

    public String getLinkPoster() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Decodes on every call and leaves the field unchanged, so "%2F" comes back as "/"
                // and "+" as a space; below API 19, or if the charset lookup throws, the raw
                // string is returned.
                return URLDecoder.decode(this.linkPoster, StandardCharsets.UTF_8.name());
            } else return linkPoster;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return linkPoster;
    }

    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public String getNameMovie() {
        return nameMovie;
    }

    public void setNameMovie(String nameMovie) {
        this.nameMovie = nameMovie;
    }

    public String getNameMovieOriginal() {
        return nameMovieOriginal;
    }

    public void setNameMovieOriginal(String nameMovieOriginal) {
        this.nameMovieOriginal = nameMovieOriginal;
    }

    public void setLinkPoster(String linkPoster) {
        this.linkPoster = linkPoster;
    }

    public ArrayList<String> getInfoMovieList() {
        return infoMovieList;
    }

    public void setInfoMovieList(ArrayList<String> infoMovieList) {
        this.infoMovieList = infoMovieList;
    }

    public ArrayList<String> getScreenShotsList() {
        return screenShotsList;
    }

    public void setScreenShotsList(ArrayList<String> screenShotsList) {
        this.screenShotsList = screenShotsList;
    }

    public ArrayList<String> getScreenShotsThumb() {
        return screenShotsThumb;
    }

    public void setScreenShotsThumb(ArrayList<String> screenShotsThumb) {
        this.screenShotsThumb = screenShotsThumb;
    }

    public ArrayList<String> getCommentsList() {
        return commentsList;
    }

    public void setCommentsList(ArrayList<String> commentsList) {
        this.commentsList = commentsList;
    }

    public ArrayList<TorrentLink> getTorrentLinkArrayList() {
        return torrentLinkArrayList;
    }

    public void setTorrentLinkArrayList(ArrayList<TorrentLink> torrentLinkArrayList) {
        this.torrentLinkArrayList = torrentLinkArrayList;
    }

    public String getMagnetLink() {
        // Strips the bold tags the display name may carry, so "<b>Film</b>" gives "&dn=Film"; the
        // name is URL-encoded, so "&", "#" and spaces stay inside it, and a null name would throw here.
        String namePlus = getNameMovie().replace("<b>", "").replace("</b>", "");
        return magnetLink.trim() + "&dn=" + Uri.encode(namePlus);
    }

    public void setMagnetLink(String magnetLink) {
        // Decoding happens once here, so "magnet%3A%3Fxt%3D..." is stored as "magnet:?xt=...";
        // below API 19 the argument is stored unchanged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                magnetLink = URLDecoder.decode(magnetLink, StandardCharsets.UTF_8.name());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.magnetLink = magnetLink;
    }

    public String getCookie_connection() {
        return cookie_connection;
    }

    public void setCookie_connection(String cookie_connection) {
        this.cookie_connection = cookie_connection;
    }

}
