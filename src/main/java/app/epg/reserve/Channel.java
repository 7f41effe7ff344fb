package app.epg.reserve;

/**
 * One channel of the programme guide: its name, number and logo URL as the listing gives them.
 */
public class Channel {

    private String name;
    private String number;
    private String logoUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setChannelNumber(String number) {
        this.number = number;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
