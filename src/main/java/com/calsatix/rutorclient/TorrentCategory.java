/*
 * Builds a category entry from a display name and a raw path such as "/kino": the path gives both
 * a drawable-style image name and, through setLink, a fixed browse path. Unknown or empty paths
 * fall back to the "img_top" image and the "/browse/0/0/0/0" path.
 */
package com.calsatix.rutorclient;

public class TorrentCategory {
    private String name;
    private String img;
    private String link;


    /**
     * img must be non-null. An empty img gives "img_top". Otherwise every '/' is removed and
     * "img_" is prefixed, so "/kino" becomes "img_kino" and "/nashe_kino" becomes
     * "img_nashe_kino".
     */
    public TorrentCategory(String name, String img) {
        this.name = name;
        if (img.isEmpty())
            this.img = "img_top";
        else
            this.img = "img_" + img.replaceAll("/", "");
        // The raw path, not the built image name, is passed on, so both fields come from the same
        // input.
        this.setLink(img);
    }

    public String getName() {
        return this.name;
    }

    public String getImg() {
        return this.img;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return this.link;
    }

    public void setLink(String link) {
        // The input is trimmed before matching, so " /tv " still maps to "/browse/0/6/0/0". Any
        // path not listed, including an empty one, maps to "/browse/0/0/0/0", and a null argument
        // throws.
        switch (link.trim()) {
            case "/kino":
                this.link = "/browse/0/1/0/0";
                break;
            case "/nashe_kino":
                this.link = "/browse/0/5/0/0";
                break;
            case "/nauchno_popularnoe":
                this.link = "/browse/0/12/0/0";
                break;
            case "/seriali":
                this.link = "/browse/0/4/0/0";
                break;
            case "/nashi_seriali":
                this.link = "/browse/0/16/0/0";
                break;
            case "/tv":
                this.link = "/browse/0/6/0/0";
                break;
            case "/multiki":
                this.link = "/browse/0/7/0/0";
                break;
            case "/anime":
                this.link = "/browse/0/10/0/0";
                break;
            case "/inostrannoe":
                this.link = "/browse/0/17/0/0";
                break;
            case "/audio":
                this.link = "/browse/0/2/0/0";
                break;
            case "/games":
                this.link = "/browse/0/8/0/0";
                break;
            case "/soft":
                this.link = "/browse/0/9/0/0";
                break;
            case "/sport":
                this.link = "/browse/0/13/0/0";
                break;
            case "/jumor":
                this.link = "/browse/0/15/0/0";
                break;
            case "/byt":
                this.link = "/browse/0/14/0/0";
                break;
            case "/knigi":
                this.link = "/browse/0/11/0/0";
                break;
            case "/other":
                this.link = "/browse/0/3/0/0";
                break;
            default:
                this.link = "/browse/0/0/0/0";
                break;
        }
    }
}
