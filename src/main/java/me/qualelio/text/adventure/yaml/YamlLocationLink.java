/*
 * Holds the four parts of a two-way link parsed from YAML: each location's name and the direction
 * under which it links to the other. AssetLoader reads them to add one link on each side.
 */
package me.qualelio.text.adventure.yaml;

public class YamlLocationLink {
    private String formerName;
    /**
     * Direction key stored on the former location, leading to the latter.
     */
    private String formerLink;
    private String latterName;
    /**
     * Direction key stored on the latter location, leading back to the former.
     */
    private String latterLink;

    public String getFormerName() {
        return formerName;
    }

    public void setFormerName(String formerName) {
        this.formerName = formerName;
    }

    public String getFormerLink() {
        return formerLink;
    }

    public void setFormerLink(String formerLink) {
        this.formerLink = formerLink;
    }

    public String getLatterName() {
        return latterName;
    }

    public void setLatterName(String latterName) {
        this.latterName = latterName;
    }

    public String getLatterLink() {
        return latterLink;
    }

    public void setLatterLink(String latterLink) {
        this.latterLink = latterLink;
    }
}
