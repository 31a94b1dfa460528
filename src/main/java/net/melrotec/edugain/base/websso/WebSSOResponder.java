/*
 * Sends an authentication response to a browser as an HTML page whose onload handler auto-submits
 * a hidden POST form to the given location. The form carries the response, serialized to SAML and
 * base64 encoded, and the target URI, while escapeAttribute makes both URIs fit inside the form's
 * quoted attributes.
 */
package net.melrotec.edugain.base.websso;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import net.melrotec.edugain.base.AuthenticationResponse;
import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Configurator;

import org.opensaml.SAMLException;

/**
 * Class for sending authentication responses to producers websites
 */
public class WebSSOResponder {

    Properties signingProperties = null;
    
    public WebSSOResponder() 
    {
        Configurator.getInstance();
    }

    public WebSSOResponder(Properties signingProps) 
    {
        signingProperties = signingProps;
    }

    public void sendAuthenticationResponse(AuthenticationResponse response, HttpServletResponse httpResponse, 
                                           URI location, URI target) throws BaseException
    {
        // The content type is set before getWriter is called, so the writer is created with it.
        httpResponse.setContentType("text/html");
        
        PrintWriter writer = null;
        try {
            writer = httpResponse.getWriter();
            // The SAML value goes in unescaped because the base64 alphabet has no quote, ampersand
            // or angle bracket.
            writer.println(
                  "<html><body onload='javascript:resp_form.submit()' >\n"
                    + "<form name='resp_form' method='post' action='"
                    + escapeAttribute(location.toString()) + "'>\n"
                    + "   <input name='SAMLResponse' type='hidden' value='"
                    + new String(response.toSAML().toBase64()) + "' />\n"
                    + "   <input name='TARGET' type='hidden' value='"
                    + escapeAttribute(target.toString()) + "' />\n"
                    + "</form></body></html>");
        } catch (IOException ex) {
            throw new BaseException("Unable to process request: IO Error when building the response");
        } catch (SAMLException ex) {
            throw new BaseException("Unable to process request: SAML Error when building the response");
        }

        // This point is reached only after a successful write, since both failures throw first.
        writer.close();
    }

    /**
     * Escapes a value for use inside a quoted HTML attribute.
     */
    private static String escapeAttribute(String value)
    {
        // Each special character grows into an entity, so the builder may expand, as "a&b" becomes
        // "a&amp;b".
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // The form writes its attributes in single quotes, so an unescaped apostrophe in a
                // URI would end the value early.
                case '\'': sb.append("&#39;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
