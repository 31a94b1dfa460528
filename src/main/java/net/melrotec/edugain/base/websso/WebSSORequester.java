package net.melrotec.edugain.base.websso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import net.melrotec.edugain.base.AuthenticationRequest;
import net.melrotec.edugain.base.BaseException;

/**
 * Class for sending authentication requests to home entities.
 */
public class WebSSORequester {

    Properties signingProperties;

    public WebSSORequester() 
    {
    }

    public WebSSORequester(Properties signingProps) 
    {
        signingProperties = signingProps;
    }

    public String getAuthenticationRequestURL( AuthenticationRequest request ) throws BaseException
    {
        String homeBEServletAddress = null;
        if( request.getHomeSite() != null ) {
            homeBEServletAddress = request.getHomeSite();
        } else {
            if( request.getHomeLocators() == null ) {
                throw new BaseException("WebSSORequester: no homeSite nor homeLocators within the request. "+
                                        "Please provide them within the request.");
            }
            // the address to send the request to is the home site: find it for the home locators
            // first (RESTClient.searchMetaData) and set it within the request
            throw new BaseException("WebSSORequester: no homeSite within the request. "+
                                    "Please find it for the homeLocators and set it within the request.");
        }

        try {
            String providerId = URLEncoder.encode( request.getProviderId().toString(), "UTF-8" );
            String shire = URLEncoder.encode( request.getShire().toString(), "UTF-8" );
            String target = URLEncoder.encode( request.getResource().toString(), "UTF-8" );
            long timestamp = (new Date()).getTime();

            String redirectTo = homeBEServletAddress
                      + "?providerId=" + providerId
                      + "&shire=" + shire
                      + "&target=" + target
                      + "&time=" + timestamp;
            return redirectTo;
        } catch (UnsupportedEncodingException ex) {
            throw new BaseException("WebSSORequester: unable to send redirection, character set not supported.");
        }
    }

    /**
     * Creates retirection URL according to the given arguments and fires 
     * HTTP response that redirects to the given URl
     * @param request
     * @param httpResponse
     * @throws BaseException
     */
    public void sendAuthenticationRequest( AuthenticationRequest request, HttpServletResponse httpResponse ) throws BaseException 
    {
        String homeBEServletAddress = null;
        if( request.getHomeSite() != null ) {
            homeBEServletAddress = request.getHomeSite();
        } else {
            if( request.getHomeLocators() == null ) {
                throw new BaseException("WebSSORequester: no homeSite nor homeLocators within the request. "+
                                        "Please provide them within the request.");
            }
            // the address to send the request to is the home site: find it for the home locators
            // first (RESTClient.searchMetaData) and set it within the request
            throw new BaseException("WebSSORequester: no homeSite within the request. "+
                                    "Please find it for the homeLocators and set it within the request.");
        }

        try {
            String providerId = URLEncoder.encode( request.getProviderId().toString(), "UTF-8" );
            String shire = URLEncoder.encode( request.getShire().toString(), "UTF-8" );
            String target = URLEncoder.encode( request.getResource().toString(), "UTF-8" );
            long timestamp = (new Date()).getTime();

            String redirectTo = homeBEServletAddress
                      + "?providerId=" + providerId
                      + "&shire=" + shire
                      + "&target=" + target
                      + "&time=" + timestamp;

            httpResponse.setContentType("text/html");
            httpResponse.sendRedirect( redirectTo );
        } catch (UnsupportedEncodingException ex) {
            throw new BaseException("WebSSORequester: unable to send redirection, character set not supported.");
        } catch (IOException ex) {
            throw new BaseException("WebSSORequester: unable to send redirection.");
        }

    }

}
