package net.melrotec.edugain.base;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;

import net.melrotec.edugain.meta.metadata.HomeLocator;

/**
 * The Class AuthenticationRequest, carried by the Web SSO exchange to a home site.
 */
public class AuthenticationRequest extends Request implements Serializable {

    /** The home site the request is sent to. */
    private String homeSite;

    /** The provider that asks for the authentication. */
    private URI providerId;

    /** The address the authentication response is posted to. */
    private URI shire;

    /** Home locators to find the home site with; null when none were given. */
    private ArrayList<HomeLocator> homeLocators;

    public String getHomeSite() {
        return homeSite;
    }

    public void setHomeSite(String homeSite) {
        this.homeSite = homeSite;
    }

    public URI getProviderId() {
        return providerId;
    }

    public void setProviderId(URI providerId) {
        this.providerId = providerId;
    }

    public URI getShire() {
        return shire;
    }

    public void setShire(URI shire) {
        this.shire = shire;
    }

    public ArrayList<HomeLocator> getHomeLocators() {
        return homeLocators;
    }

    public void setHomeLocators(ArrayList<HomeLocator> homeLocators) {
        this.homeLocators = homeLocators;
    }
}
