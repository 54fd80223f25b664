/*
 * Holds one list row, either a torrent entry or a category header marked by isCategory, with every
 * field kept as text plus an optional Bitmap. The constructor normalises input as it is stored:
 * file and info links go through getCleanLink, the category path through setCategoryLink's fixed
 * mapping, and the magnet link through getCleanMagnetLink. Most getters trim on read, so stored
 * text may keep its spaces. Any value that is cleaned or trimmed must be non-null, or the call
 * that touches it throws a NullPointerException.
 */
package com.calsatix.rutorclient;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TorrentLink implements Serializable {
    private String date;

    public String getDate() {
        return date.trim();
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFileLink() {
        return fileLink.trim();
    }

    /**
     * Unlike the constructor, this setter stores the value as given, without getCleanLink. The
     * same holds for setInfoLink.
     */
    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }

    public String getImageLink() {
        return imageLink.trim();
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    /**
     * Returned untrimmed, as stored after getCleanLink in the constructor.
     */
    public String getInfoLink() {
        return infoLink;
    }

    public void setInfoLink(String infoLink) {
        this.infoLink = infoLink;
    }

    public String getTitle() {
        return title.trim();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComments() {
        return comments.trim();
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCategoryLink() {
        return categoryLink.trim();
    }

    public void setCategoryLink(String categoryLink) {
        // Known paths are trimmed and mapped to a fixed browse path, e.g. " /anime" to
        // "/browse/0/10/0/0". Any other value, such as one already in browse form, is stored
        // unchanged and untrimmed, and getCategoryLink trims it on read.
        switch (categoryLink.trim()) {
            case "/kino":
                this.categoryLink = "/browse/0/1/0/0";
                break;
            case "/nashe_kino":
                this.categoryLink = "/browse/0/5/0/0";
                break;
            case "/nauchno_popularnoe":
                this.categoryLink = "/browse/0/12/0/0";
                break;
            case "/seriali":
                this.categoryLink = "/browse/0/4/0/0";
                break;
            case "/nashi_seriali":
                this.categoryLink = "/browse/0/16/0/0";
                break;
            case "/tv":
                this.categoryLink = "/browse/0/6/0/0";
                break;
            case "/multiki":
                this.categoryLink = "/browse/0/7/0/0";
                break;
            case "/anime":
                this.categoryLink = "/browse/0/10/0/0";
                break;
            case "/inostrannoe":
                this.categoryLink = "/browse/0/17/0/0";
                break;
            case "/audio":
                this.categoryLink = "/browse/0/2/0/0";
                break;
            case "/games":
                this.categoryLink = "/browse/0/8/0/0";
                break;
            case "/soft":
                this.categoryLink = "/browse/0/9/0/0";
                break;
            case "/sport":
                this.categoryLink = "/browse/0/13/0/0";
                break;
            case "/jumor":
                this.categoryLink = "/browse/0/15/0/0";
                break;
            case "/byt":
                this.categoryLink = "/browse/0/14/0/0";
                break;
            case "/knigi":
                this.categoryLink = "/browse/0/11/0/0";
                break;
            case "/other":
                this.categoryLink = "/browse/0/3/0/0";
                break;
            default:
                this.categoryLink = categoryLink;
                break;
        }
    }

    public String getCategoryName() {
        return categoryName.trim();
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getSize() {
        return size.trim();
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSeeders() {
        return seeders.trim();
    }

    public void setSeeders(String seeders) {
        this.seeders = seeders;
    }

    public String getPeers() {
        // Only the text after the last ';' is kept, untrimmed, when that ';' is not the first
        // character. For example, "a;12" gives "12", while ";12" or "12" fall to the trimmed whole
        // value.
        if (peers.lastIndexOf(";") > 0)
            return peers.substring(peers.lastIndexOf(";") + 1, peers.length());
        else
            return peers.trim();
    }

    public void setPeers(String peers) {
        this.peers = peers;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    /**
     * Returns the boxed flag as stored. The adapter unboxes it, so a null flag throws there.
     */
    public Boolean getCategory() {
        return isCategory;
    }

    public void setCategory(Boolean category) {
        isCategory = category;
    }

    public String getMagnetLink() {
        return magnetLink;
    }

    public void setMagnetLink(String magnetLink) {
        // Setting the magnet link applies the same cleaning as the constructor.
        this.magnetLink = this.getCleanMagnetLink(magnetLink);
    }

    private String fileLink;
    private String imageLink;
    private String infoLink;
    private String title;
    private String comments;
    private String categoryLink;
    private String categoryName;
    private String size;
    private String seeders;
    private String peers;
    private Bitmap imageBitmap;
    private Boolean isCategory;
    private String magnetLink;

    /**
     * Normalises a scraped href: URL-decodes it, then cuts everything before "/download" or
     * "/torrent" and drops "&amp;b=24". Blank input is returned as is; null throws.
     */
    public String getCleanLink(String link) {
        if (link.trim().isEmpty())
            return link;
        try {
            // Decoding runs only on API 19 (KITKAT) and up; on older releases the link keeps its
            // percent escapes. The UnsupportedEncodingException branch only logs, leaving link
            // undecoded.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                link = URLDecoder.decode(link, StandardCharsets.UTF_8.name());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A cut needs its marker at an index above 0, so a link that already starts with
        // "/download" is left as is. For example, "site/download/7" becomes "/download/7". The
        // "/torrent" cut then runs on the result.
        if (link.indexOf("/download") > 0)
            link = link.substring(link.indexOf("/download"));

        if (link.indexOf("/torrent") > 0)
            link = link.substring(link.indexOf("/torrent"));
        // Every occurrence of the literal "&amp;b=24" is removed. replaceAll reads it as a regex,
        // but it holds no special characters.
        if (link.indexOf("&amp;b=24") > 0)
            return link.replaceAll("&amp;b=24", "");
        return link;
    }

    public String getCleanMagnetLink(String link) {
        // Unlike getCleanLink, this first empty check is untrimmed, so a blank value is decoded
        // first and then returned by the trimmed check below.
        if (link.isEmpty())
            return link;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                link = URLDecoder.decode(link, StandardCharsets.UTF_8.name());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(link.trim().isEmpty())
            return link;

        // Text before "/magnet" is dropped and the slash removed, e.g. "x/magnet:?xt=1" becomes
        // "magnet:?xt=1". replaceAll also strips the slash from any later "/magnet".
        if(link.indexOf("/magnet") > 0)
            link = link.substring(link.indexOf("/magnet")).replaceAll("/magnet","magnet");
        if(link.indexOf("&amp;b=24") > 0)
            return link.replaceAll("&amp;b=24","");
        return link;
    }

    public TorrentLink(String date, String fileLink, String imageLink, String infoLink, String title, String comments, String categoryLink, String categoryName, String size, String seeders, String peers, Bitmap imageBitmap, Boolean isCategory, String magnetLink) {
        this.date = date;
        // File and info links are cleaned, categoryLink goes through the setter's mapping, and the
        // plain text fields are stored raw for their getters to trim.
        this.fileLink = this.getCleanLink(fileLink);
        this.imageLink = imageLink;
        this.infoLink = this.getCleanLink(infoLink);
        this.title = title;
        this.comments = comments;
        this.setCategoryLink(categoryLink);
        this.categoryName = categoryName;
        this.size = size;
        this.seeders = seeders;
        this.peers = peers;
        this.imageBitmap = imageBitmap;
        this.isCategory = isCategory;
        this.magnetLink = this.getCleanMagnetLink(magnetLink);
    }
}
